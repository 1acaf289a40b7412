package com.obvavik.common.util;

import org.jspecify.annotations.Nullable;

/**
 * String utilities.
 */
public final class Strings {

  private Strings() {
  }

  /**
   * @return <code>true</code> if the string is <code>null</code> or empty
   */
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }
}

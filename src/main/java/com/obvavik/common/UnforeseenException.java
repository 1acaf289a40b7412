package com.obvavik.common;

/**
 * Wraps an exception that should never happen.
 */
public final class UnforeseenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UnforeseenException(Throwable cause) {
    super(cause);
  }
}

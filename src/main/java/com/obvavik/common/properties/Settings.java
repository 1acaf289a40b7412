package com.obvavik.common.properties;

import java.io.File;

/**
 * Settings of the running web application.
 */
public final class Settings {

  /**
   * The root folder of the web application, set by the Publisher servlet when it starts.
   */
  private static volatile File contextPath;

  private Settings() {
  }

  /**
   * @return the root folder of the web application
   */
  public static File getContextPath() {
    return contextPath;
  }

  public static void setContextPath(File root) {
    contextPath = root;
  }
}

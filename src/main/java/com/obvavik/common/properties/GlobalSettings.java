package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * The global settings, read once from <code>WEB-INF/publisher.properties</code> in the web application.
 */
public final class GlobalSettings {

  private static volatile @Nullable Properties settings;

  private GlobalSettings() {
  }

  /**
   * @return the value of the setting, or <code>null</code> if it is not set
   */
  public static @Nullable String get(String name) {
    Properties p = settings;
    if (p == null) {
      p = new Properties();
      File file = new File(Settings.getContextPath(), "WEB-INF/publisher.properties");
      try (Reader r = java.nio.file.Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
        p.load(r);
      } catch (IOException ex) {
        throw new UncheckedIOException("Unable to read the settings " + file, ex);
      }
      settings = p;
    }
    return p.getProperty(name);
  }

  /**
   * @return the host name of the website
   */
  public static @Nullable String getWebsiteAddress() {
    return get("webSiteAddress");
  }

  /**
   * @return the path before the web application's own paths, empty when it is at the root
   */
  public static String getSitePrefix() {
    String prefix = get("sitePrefix");
    return prefix == null ? "" : prefix;
  }
}

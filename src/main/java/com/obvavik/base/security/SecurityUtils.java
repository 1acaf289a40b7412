package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Checks who calls the services.
 */
public final class SecurityUtils {

  private SecurityUtils() {
  }

  /**
   * @return the IP address of the caller
   */
  public static String getRemoteIP(HttpServletRequest req) {
    return req.getRemoteAddr();
  }

  /**
   * @return <code>true</code> if the IP address is in the comma-separated setting <code>publisherIPs</code>
   */
  public static boolean checkPublisherIP(@Nullable String ip) {
    String allowed = GlobalSettings.get("publisherIPs");
    return ip != null && allowed != null && Arrays.stream(allowed.split(",")).map(String::trim).anyMatch(ip::equals);
  }
}

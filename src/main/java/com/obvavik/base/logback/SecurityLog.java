package com.obvavik.base.logback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log of security events, under its own logger name.
 */
public final class SecurityLog {

  private static final Logger LOGGER = LoggerFactory.getLogger("security");

  /**
   * The kinds of security event.
   */
  public enum EventType {
    AUTHENTICATION
  }

  private SecurityLog() {
  }

  public static void alert(EventType type, String message) {
    LOGGER.warn("[{}] {}", type, message);
  }
}

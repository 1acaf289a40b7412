package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a servlet request and its response to read parameters and answer errors.
 */
public final class HttpWebRequest {

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  /**
   * Whether an error was sent with the response.
   */
  private boolean error = false;

  public HttpWebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  /**
   * @return the parameter, or <code>null</code> if it is missing or empty
   */
  public @Nullable String getParameter(String name) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? null : value;
  }

  /**
   * @return the parameter, or the default value if it is missing or empty
   */
  public @Nullable String getParameter(String name, @Nullable String defaultValue) {
    String value = getParameter(name);
    return value == null ? defaultValue : value;
  }

  /**
   * Returns the parameter; when it is required and missing or empty, answers 400 and records the error.
   *
   * @throws IOException if the error cannot be sent
   */
  public @Nullable String getParameter(String name, boolean required) throws IOException {
    String value = getParameter(name);
    if (value == null && required) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "The parameter '" + name + "' is required");
    }
    return value;
  }

  /**
   * @return <code>true</code> if an error was sent
   */
  public boolean hasError() {
    return this.error;
  }

  /**
   * Answers with the error status and message, once.
   *
   * @throws IOException if the error cannot be sent
   */
  public void sendError(int status, String message) throws IOException {
    if (this.error) return;
    this.error = true;
    this.res.sendError(status, message);
  }

  public HttpServletRequest request() {
    return this.req;
  }
}

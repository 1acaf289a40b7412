package com.obvavik.base.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web utilities.
 */
public final class WebUtilities {

  private WebUtilities() {
  }

  /**
   * Checks whether a servlet was reached on a deprecated path rather than its current one.
   *
   * @param path the current path of the servlet
   *
   * @return <code>false</code> if the request came in on the path; otherwise <code>true</code>,
   *         after answering with a permanent redirect to that path
   * @throws IOException if the response cannot be sent
   */
  public static boolean checkDeprecatedServlet(HttpServletRequest req, HttpServletResponse res, String path) throws IOException {
    if (path.equals(req.getServletPath())) return false;
    res.setHeader("Location", req.getContextPath() + path);
    res.sendError(308, "This path is deprecated, use " + path);
    return true;
  }
}

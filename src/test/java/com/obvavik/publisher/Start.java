package com.obvavik.publisher;

import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Serves a web app folder with its WEB-INF/web.xml in Jetty 12's ee8 (javax.servlet) container.
 *
 * <p>Arguments: the web app folder (the exploded war, target/publisher-1.0-SNAPSHOT) and the port (8080).
 */
public final class Start {

  private Start() {
  }

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? args[0] : "src/main/webapp", args.length > 1 ? Integer.parseInt(args[1]) : 8080).join();
  }

  /**
   * Starts a server on localhost; port 0 picks a free one.
   */
  public static Server start(String webappFolder, int port) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(port);
    server.addConnector(connector);
    WebAppContext webapp = new WebAppContext();
    webapp.setContextPath("/");
    webapp.setWar(webappFolder);
    server.setHandler(webapp);
    server.start();
    return server;
  }
}

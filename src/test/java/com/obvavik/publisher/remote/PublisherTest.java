/*
 * Serves a copy of src/main/webapp from a temporary folder in Jetty on a free localhost port, and
 * drives the Publisher servlet at /api/publisher through form posts. Four template files are
 * written first, so the config lookups have something to find. The tests cover publishing with the
 * default script, downloading its working folder as a zip, peeking at every job, config lookup
 * through the group, global and default templates, and the answers to bad requests. The server and
 * folder are static and shared by all tests, which is why each test uses its own process ids.
 */
package com.obvavik.publisher.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.io.Files;
import com.obvavik.publisher.Start;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Publisher servlet as web.xml joins it, in Jetty, on a copy of src/main/webapp.
 */
class PublisherTest {

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * These are the common publish parameters; tests append ps-processId and ps-uriPath, and replace
   * psml, document or default to build failing requests.
   */
  private static final String PUBLISH = "action=publish&target=publish&ps-jsessionid=s1&source-projectname=default"
      + "&source-type=document&ps-uriExtension=psml&source-actiontype=publish&ps-host=h1&ps-uriScheme=http"
      + "&ps-uriHost=h1&ps-uriPort=80&ps-groupName=team/docs";

  @TempDir
  static Path webapp;

  private static Server server;

  private static String base;

  @BeforeAll
  static void start() throws Exception {
    FileUtils.copyDirectory(new File("src/main/webapp"), webapp.toFile());
    File templates = webapp.resolve("WEB-INF/config/template").toFile();
    // The files hold only "<config/>", since the lookup checks only that each one exists. They
    // give a publication config for global/report, a default/default fallback, a word export
    // config for user u1 under group, and a word export template for global/report.
    for (String path : new String[] {"global/publication/report/publication-config.xml",
        "default/publication/default/publication-config.xml", "group/word-export/user/u1/word-export-config.xml",
        "global/word-export/report/word-export-template.docx"})
      FileUtils.writeStringToFile(new File(templates, path), "<config/>", "UTF-8");
    server = Start.start(webapp.toString(), 0);
    // Port 0 lets Jetty pick the port, so the real one is read back from the connector.
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  static HttpResponse<String> post(String body) throws Exception {
    return CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/api/publisher"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  static HttpResponse<String> get(String path) throws Exception {
    return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  static String awaitCheck(String id) throws Exception {
    String xml = "";
    // Peeks at most 100 times 50 ms until the job reports Publishing Complete, then sends one
    // check and returns its answer.
    for (int i = 0; i < 100 && !xml.contains("Publishing Complete"); i++) {
      Thread.sleep(50);
      xml = post("action=peek&ps-processId=" + id).body();
    }
    return post("action=check&ps-processId=" + id).body();
  }

  @Test
  void publishRunsTheDefaultScriptAndItsWorkingFolderDownloads() throws Exception {
    HttpResponse<String> started = post(PUBLISH + "&ps-processId=d1&ps-uriPath=/docs/a.psml&download-working=true");
    assertTrue(started.body().startsWith("<check><publish id=\"d1\">"), started.body());
    String xml = awaitCheck("d1");
    assertTrue(xml.contains("<status>complete</status>"), xml);
    assertTrue(xml.contains("Publishing /docs/a.psml"), xml);
    // Once a check has seen the job complete, a second check must answer Not Running.
    assertTrue(post("action=check&ps-processId=d1").body().contains("Not Running"), "finished job is removed");

    // The link always names localhost:8080, whatever port the test server uses, so only its path
    // is kept and sent to base.
    Matcher link = Pattern.compile("<downloadWorkingLink>http://localhost:8080(/publish/session/[^<]+)</downloadWorkingLink>").matcher(xml);
    assertTrue(link.find(), xml);
    HttpResponse<InputStream> zip = CLIENT.send(HttpRequest.newBuilder(URI.create(base + link.group(1))).build(),
        HttpResponse.BodyHandlers.ofInputStream());
    assertEquals(200, zip.statusCode());
    try (ZipInputStream in = new ZipInputStream(zip.body())) {
      assertEquals("published.txt", in.getNextEntry().getName());
    }
    // A path that climbs out of the session folder toward the settings file must be refused with a
    // status of 400 or more.
    assertTrue(get("/publish/session/../../../publisher.properties").statusCode() >= 400);
  }

  @Test
  void peekWithoutIdsShowsEveryJob() throws Exception {
    post(PUBLISH + "&ps-processId=k1&ps-uriPath=/docs/k1.psml");
    post(PUBLISH + "&ps-processId=k2&ps-uriPath=/docs/k2.psml");
    String xml = get("/api/publisher?action=peek").body();
    assertTrue(xml.startsWith("<peeks>") && xml.contains("id=\"k1\"") && xml.contains("id=\"k2\""), xml);
  }

  @Test
  void configFilesAreFoundWithTheirFallbacks() throws Exception {
    post(PUBLISH + "&ps-processId=c1&ps-uriPath=/docs/c.psml&ps-groupTemplate=group&ps-globalTemplate=global"
        + "&ps-uriPublicationType=report&ps-userId=u1");
    String xml = awaitCheck("c1");
    // The group template has no publication config, so the global one for type report is expected,
    // given as its full real path.
    assertTrue(xml.contains("ps-uriPublicationConfig\" value=\"" + webapp.toRealPath().resolve("WEB-INF/config/template/global/publication/report/publication-config.xml")), xml);
    // The word export config is expected from group's folder for user u1, while the template is
    // expected from global's report folder.
    assertTrue(xml.matches(".*ps-uriWordExportConfig\" value=\"[^\"]*/group/word-export/user/u1/word-export-config.xml.*"), xml);
    assertTrue(xml.matches(".*ps-uriWordExportTemplate\" value=\"[^\"]*/global/word-export/report/word-export-template.docx.*"), xml);
    // The template none and the type x have no files, so the publication config must fall back to
    // default/publication/default.
    post(PUBLISH + "&ps-processId=c2&ps-uriPath=/docs/c2.psml&ps-groupTemplate=none&ps-uriPublicationType=x&ps-userId=u2");
    assertTrue(awaitCheck("c2").matches(".*ps-uriPublicationConfig\" value=\"[^\"]*/default/publication/default/publication-config.xml.*"));
  }

  @Test
  void requestErrors() throws Exception {
    // Publish is refused with 405 on GET; a missing action, or a missing target, gives 400.
    assertEquals(405, get("/api/publisher?action=publish").statusCode());
    assertEquals(400, post("target=publish").statusCode());
    assertEquals(400, post("action=publish&ps-jsessionid=s1").statusCode());
    assertTrue(post("action=publish&target=publish").body().contains("ps-jsessionid or ps-userToken is required"));
    // Only the extension psml is swapped for pdf, so the script path becomes the default project's
    // document/pdf folder, which has no build.xml.
    assertTrue(post(PUBLISH.replace("psml", "pdf")).body().contains("The publish script WEB-INF/template/default/document/pdf/publish/build.xml was not found"));
    assertTrue(post(PUBLISH.replace("document", "url")).body().contains("WEB-INF/template/default/url/default/publish/build.xml was not found"));
    // Only source-projectname holds the word default, so the project name becomes ../../.., and
    // the request must fail with 500.
    assertEquals(500, post(PUBLISH.replace("default", "../../..")).statusCode());
    assertFalse(SecurityUtils.checkPublisherIP("10.1.2.3"));
    // "a/../../b" resolves to a folder beside webapp, outside it, so descendantFile must throw.
    assertThrows(IOException.class, () -> Files.descendantFile(webapp.toFile(), "a/../../b"));
  }
}

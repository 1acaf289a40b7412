/*
 * Servlet entry point that lets a remote caller start, watch and stop publish builds on this
 * server. handle checks the caller's IP, rejects deprecated use and GET for state-changing
 * actions, then dispatches on the action parameter, buffering XML in a StringWriter that is sent
 * as application/xml at the end. publish picks a build.xml under the webapp's template folders
 * from request parameters, builds the Ant property map from request parameters plus computed
 * paths, URLs and config files, and hands both to PublishManager. check, peek and cancel ask
 * PublishManager for progress XML and wrap it. init must run first, because script lookup resolves
 * against webapp.
 */
package com.obvavik.publisher.remote;

import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpWebRequest;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.publisher.core.PublishManager;
import com.obvavik.publisher.exceptions.AlreadyRunningException;
import com.obvavik.publisher.utils.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Servlet for the Publisher.
 *
 * <p>This servlet is used to publish individual documents or an entire group from Page Seeder
 * using this server as a publishing engine.
 *
 * <p>The <code>action</code> parameter selects one of <code>check</code>, <code>peek</code>,
 * <code>publish</code> or <code>cancel</code>; <code>publish</code> and <code>cancel</code>
 * require POST.
 *
 * <h3><b>action=publish</b></h3>
 * <p>The parameter <code>target</code> is required, as well as either
 * <code>ps-jsessionid</code> or <code>ps-userToken</code>.
 *
 * <h3><b>action=cancel</b></h3>
 * <p>The cancel action is used to stop the pipeline and halt all running processes.
 *
 *
 */
public final class Publisher extends HttpServlet {

  /**
   * Private logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Publisher.class);

  /**
   * The extensive Serial UID.
   */
  private static final long serialVersionUID = 5612132203587891761L;

  /**
   * The root folder of the web application.
   */
  private @Nullable File webapp = null;

  @Override
  public void init(ServletConfig conf) throws ServletException {
    // Resolves the webapp root once; getPublishScriptNew and its error message build paths from
    // it.
    super.init(conf);
    String contextPath = getServletContext().getRealPath("/");
    if (!contextPath.endsWith(File.separator)) {
      contextPath += File.separatorChar;
    }
    this.webapp = new File(contextPath);
    Settings.setContextPath(this.webapp);
  }

  /**
   * Maps POST requests to the <code>handle</code> method for processing.
   *
   * @param req the servlet request.
   * @param res the servlet response.
   *
   * @throws IOException If thrown by the {@link #handle} method.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Only POST passes true, which is what lets the publish and cancel actions through.
    handle(req, res, true);
  }

  /**
   * Maps GET requests to the <code>handle</code> method for processing.
   *
   * @param req the servlet request.
   * @param res the servlet response.
   *
   * @throws IOException If thrown by the {@link #handle} method.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    handle(req, res, false);
  }

  /**
   * The main method, passes it to the appropriate method.
   *
   * <p> The required parameter 'action' determines which method to call.
   *
   * @param req        The servlet request.
   * @param res        The servlet response.
   * @param post       Whether the method used is a POST
   *
   * @throws IOException When the response cannot be written to.
   */
  private void handle(HttpServletRequest req, HttpServletResponse res, boolean post) throws IOException {

    // Setup the web request object
    HttpWebRequest wreq = new HttpWebRequest(req, res);

    // Check remote IP
    String remoteIP = SecurityUtils.getRemoteIP(req);

    // The IP check comes before anything else, so a forbidden caller gets only a 403, and the
    // alert is written to both the security log and the class logger.
    if (!SecurityUtils.checkPublisherIP(remoteIP)) {
      SecurityLog.alert(SecurityLog.EventType.AUTHENTICATION, "Attempt to access publisher from invalid IP address");
      LOGGER.warn("Attempt to access publisher from invalid IP address {}", remoteIP);
      wreq.sendError(HttpServletResponse.SC_FORBIDDEN, "Access forbidden");
      return;
    }

    // Has this servlet been deprecated?
    if (WebUtilities.checkDeprecatedServlet(req, res, "/api/publisher")) return;

    // Get the action to take
    String action = wreq.getParameter("action", true);
    // The action is read as required; when wreq records a problem, the method returns without
    // writing an XML body.
    if (wreq.hasError()) return;
    if (action == null) return;

    // publish and cancel start or stop builds, so over GET they are refused with 405 and an Allow
    // header naming POST; check and peek only read progress and work with either method.
    if (!post && ("publish".equals(action) || "cancel".equals(action))) {
      LOGGER.warn("Rejected publisher action '{}' sent with {} from {}", action, req.getMethod(), remoteIP);
      res.setHeader("Allow", "POST");
      wreq.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The '" + action + "' action requires POST");
      return;
    }

    // Set the output
    Writer sout = new StringWriter();
    try {
      if ("check".equals(action)) {
        // check reports one process when ps-processId is given; otherwise it asks with the raw
        // request properties, without the publish extras.
        String processID = wreq.getParameter("ps-processId");
        if (processID != null)
          progress(PublishManager.getInstance().getProgressMessage(processID, true), sout);
        else {
          progress(PublishManager.getInstance().getProgressMessage(buildProperties(req, false), true), sout);
        }
      } else if ("peek".equals(action)) {
        peek(req, sout);
      } else if ("publish".equals(action)) {
        publish(wreq, sout);
      } else if ("cancel".equals(action)) {
        cancel(req, sout);
      } else {
        // don't have any (or a valid) action, lets return an error for now
        String processID = String.valueOf(System.currentTimeMillis());
        String msg = "Invalid action parameter specified";
        ServletUtils.writeError(processID, "Invalid Action", msg, null, sout);
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
      }

    } catch (IOException e) {
      // Falls back to the exception class name when the message is null, so the text never ends in
      // "null".
      String msg = "An error occurred when running the action " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage());
      String processID = String.valueOf(System.currentTimeMillis());
      ServletUtils.writeError(processID, "Unknown Error", msg, buildProperties(req, false), e, sout);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);

    } finally {
      // Closing a StringWriter has no effect, so sout.toString() below still returns the buffered
      // XML.
      sout.close();
    }

    // Send the output to the client
    res.setContentType("application/xml; charset=UTF-8");
    // Content type and encoding are set before getWriter, so the writer encodes the XML as UTF-8.
    res.setCharacterEncoding("utf-8");
    PrintWriter out = res.getWriter();
    out.append(sout.toString());
    out.close();
  }

  /**
   * Action to request the publication of a ObvaVik document or group of document.
   *
   * <p>The resource type and the action define which script is run.
   *
   * @param wreq   the web request.
   * @param resout the writer to use to output the results
   *
   * @throws IOException for an unexpected exception.
   */
  private void publish(HttpWebRequest wreq, Writer resout) throws IOException {

    // Get the various parameters
    String target = wreq.getParameter("target", true);
    String processID = wreq.getParameter("ps-processId");
    String project = wreq.getParameter("source-projectname");
    String source = wreq.getParameter("source-type");
    // The upload extension is used only when ps-uriExtension is absent.
    String extension = wreq.getParameter("ps-uriExtension", wreq.getParameter("ps-uploadExtension"));
    String action = wreq.getParameter("source-actiontype");
    String doctype = wreq.getParameter("source-documenttype");
    String urltype = wreq.getParameter("source-urltype");
    String logLevel = wreq.getParameter("log-level");
    String jsessionid = wreq.getParameter("ps-jsessionid");
    String userToken = wreq.getParameter("ps-userToken");
    // Only the exact value "true" enables the working-folder zip; any other value, or none,
    // disables it.
    boolean downloadWorking = "true".equals(wreq.getParameter("download-working"));

    // Stop immediately if there was an error
    if (wreq.hasError()) return;

    // At least one session credential must be present; the error is written as XML in the body
    // while the HTTP status stays at its default.
    if (jsessionid == null && userToken == null) {
      ServletUtils.writeError(processID, "Parameter missing", "The parameter ps-jsessionid or ps-userToken is required", buildProperties(wreq.request(), false), resout);
      return;
    }

    // Search the publish script
    File publishScript = getPublishScriptNew(project, source, extension, doctype, urltype, action);

    // An upload request with no upload script falls back to an upload-preview script in the same
    // folder layout, if one exists.
    if (!publishScript.exists() && "upload".equals(action)) {
      // if there is no such script: try a script with the action 'upload-preview'.
      File previewScript = getPublishScriptNew(project, source, extension, doctype, urltype, "upload-preview");
      if (previewScript.exists()) {
        publishScript = previewScript;
      }
    }

    // If neither script exists, the error names the script path and no thread is started.
    if (!publishScript.exists()) {
      ServletUtils.writeError(processID, "Publish Script Not Found", "The publish script " + Files.path(this.webapp, publishScript) + " was not found", buildProperties(wreq.request(), false), resout);
      return;
    }

    // buildProperties runs with forPublish true here, adding working paths, the engine URL, the
    // session folder and config files; PublishManager throws AlreadyRunningException when it
    // refuses to start this process.
    try {
      // Start a Thread to process the script and record this information
      PublishManager.getInstance().publish(processID, publishScript, target, logLevel, downloadWorking, buildProperties(wreq.request(), true));

    } catch (AlreadyRunningException ex) {
      ServletUtils.alreadyRunning(processID, ex, buildProperties(wreq.request(), false), resout);
      return;
    }

    // The first progress XML is returned straight away, so the caller sees the starting state
    // without polling.
    progress(PublishManager.getInstance().getProgressMessage(processID, true), resout);
  }

  // publish data

  /**
   * Returns a map of properties for the publish script.
   *
   * <p>Parameters starting with <code>ps-</code>, <code>target</code> or <code>style-</code>
   * and the <code>source-type</code> parameter are copied to the map; <code>style-</code>
   * parameters get the <code>ps-</code> prefix.
   *
   * @param req        The request to use to build the properties.
   * @param forPublish Whether to add the properties needed to run a publish script
   *
   * @return the map of additional properties.
   * @throws IOException For any I/O error when applicable or if an invalid UTF-8 string is found
   */
  private Map<String, String> buildProperties(HttpServletRequest req, boolean forPublish) throws IOException {
    // Only the first value of each parameter is kept. For example, style-color=red becomes
    // ps-style-color=red, targetFormat is kept as is because only the prefix "target" is tested,
    // and source-projectname is dropped.
    Map<String, String> properties = new HashMap<>();
    Enumeration<String> pns = req.getParameterNames();
    while (pns.hasMoreElements()) {
      String name = pns.nextElement();
      if (name.startsWith("ps-") || name.startsWith("target") || name.startsWith("style-") || "source-type".equals(name)) {
        String value = req.getParameter(name);
        if (name.startsWith("style-"))
          properties.put("ps-" + name, value);
        else
          properties.put(name, value);
      }
    }
    // Without forPublish the map holds just the copied request parameters; check, cancel and the
    // error reports use this form.
    if (!forPublish) {
      return properties;
    }
    // ps-style-owner is used by custom scripts
    if (properties.containsKey("ps-groupTemplate"))
      properties.put("ps-style-owner", properties.get("ps-groupTemplate"));

    // ps-customFolder is used by generic scripts
    if (properties.containsKey("ps-globalTemplate"))
      properties.put("ps-customFolder", properties.get("ps-globalTemplate"));

    // Working folders live under WEB-INF/state/publish/working in the context path, at a subpath
    // given by buildWorkingFolder.
    File publishRoot = new File(Settings.getContextPath(), "/WEB-INF/state/publish");
    File workingRoot = new File(publishRoot, "working");
    // Canonical paths give the script absolute folders; ps-working is also the folder
    // PublishThread zips for a working download.
    properties.put("ps-working", Files.descendantFile(workingRoot, buildWorkingFolder(req)).getCanonicalPath());
    properties.put("ps-workingRoot", workingRoot.getCanonicalPath());
    properties.put("ps-webRoot", publishRoot.getCanonicalPath());
    properties.put("ps-engineUrl", GlobalSettings.get("webSiteScheme") + "://" + GlobalSettings.getWebsiteAddress() + ":" + GlobalSettings.get("webSitePort") + GlobalSettings.getSitePrefix() + "/publish");
    String jsessionid = properties.get("ps-jsessionid");
    String userToken = properties.get("ps-userToken");

    // A user token takes precedence over a session ID when both are sent; with neither, no
    // ps-sessionfolder is set.
    if (userToken != null) {
      properties.put("ps-sessionfolder", PublishManager.createSessionFolder(userToken));
    } else if (jsessionid != null) {
      properties.put("ps-sessionfolder", PublishManager.createSessionFolder(jsessionid));
    }
    String groupTemplate = properties.get("ps-groupTemplate");
    String pubType = properties.get("ps-uriPublicationType");
    String userId = properties.get("ps-userId");

    // Config lookups run only when group template, publication type and user ID are all non-empty,
    // and each resulting path is added only when a file was found.
    if (!Strings.isEmpty(groupTemplate) && !Strings.isEmpty(pubType) && !Strings.isEmpty(userId)) {
      String globalTemplate = properties.get("ps-globalTemplate");
      File pubConfig = getPublicationConfig(groupTemplate, globalTemplate, pubType);
      File wordExportConfig = getWordExportConfig(groupTemplate, globalTemplate, pubType, userId);
      File wordExportTemplate = getWordExportTemplate(groupTemplate, globalTemplate, pubType, userId);
      if (pubConfig != null) {
        properties.put("ps-uriPublicationConfig", pubConfig.getCanonicalPath());
      }
      if (wordExportConfig != null) {
        properties.put("ps-uriWordExportConfig", wordExportConfig.getCanonicalPath());
      }
      if (wordExportTemplate != null) {
        properties.put("ps-uriWordExportTemplate", wordExportTemplate.getCanonicalPath());
      }
    }

    return properties;
  }

  /**
   * Make up a folder path for the working location depending on the resource being published
   * @param req the servlet request
   * @return the relative path to the working folder for this request
   */
  private String buildWorkingFolder(HttpServletRequest req) {
    // Three layouts, tried in order. With ps-host h1, ps-uriPath /a/b and uri-type folder give
    // h1/a/b/ps-folder; ps-username jo and ps-uploadPath x give h1/ps-users/jo/x/ps-upload;
    // otherwise ps-groupFolder /g gives h1/g/ps-group.
    String uripath = req.getParameter("ps-uriPath");
    String uploadPath = req.getParameter("ps-uploadPath");
    boolean isFolder = "folder".equals(req.getParameter("uri-type"));

    // PS host ID used as first folder of the working path
    String pshost = req.getParameter("ps-host");
    // Without a host, the path starts directly with the resource path.
    if (pshost == null)
      pshost = "";

    String work;
    if (uripath != null) {
      work = pshost + uripath + (isFolder ? "/ps-folder" : "/ps-uri");
    } else if (uploadPath != null) {
      // A slash is inserted only when the upload path lacks a leading one, so x and /x yield the
      // same folder.
      work = pshost + "/ps-users/" + req.getParameter("ps-username") + (uploadPath.startsWith("/") ? "" : "/") + uploadPath + "/ps-upload";
    } else {
      String gpfolder = req.getParameter("ps-groupFolder");
      // A missing group folder leaves just the host followed by /ps-group.
      work = pshost + (gpfolder == null ? "" : gpfolder) + "/ps-group";
    }
    // put a filter on publish to prevent ../ being used to escape above with attacker defined paths
    return work.replace("..", "_");
  }


  // Peek, Cancel and Progress

  /**
   * Cancels one or several publish threads and writes their progress to the response stream.
   *
   * @param req   the servlet request.
   * @param out   the writer to the HTTP response.
   * @throws IOException For any I/O error when applicable
   */
  private void cancel(HttpServletRequest req, Writer out) throws IOException {
    // A single ps-processId cancels that process and returns its messages inside a cancel element;
    // without it, cancellation goes by the raw request properties and the result is wrapped as a
    // check.
    String processID = req.getParameter("ps-processId");
    PublishManager manager = PublishManager.getInstance();

    if (processID != null) {
      manager.cancel(processID);
      Map<String, StringBuffer> msgs = manager.peek(Collections.singleton(processID));
      XMLWriter xml = new XMLWriterImpl(out);
      xml.openElement("cancel");
      xml.writeXML(msgs.get(processID).toString());
      xml.closeElement();

    } else {
      Map<String, String> props = buildProperties(req, false);
      manager.cancel(props);
      progress(manager.getProgressMessage(props, true), out);
    }

  }

  /**
   * Finds a relevant publication config object for this group and publication type
   * If the group does not have a config, fall back to the global one, and if none available,
   * drop back to the default fallback publication config.
   * @param groupTemplate the url slug of the group type, used as firstChoice config location
   * @param globalTemplate the custom folder in groupTypes supplying the second location to check
   * @param type The publication type apropriate to this request, used to look up correct config
   * @return File handle for the path to the config for this publication (does not guarantee it is valid)
   */
  public @Nullable File getPublicationConfig(String groupTemplate, @Nullable String globalTemplate, String type) {
    // Lookup order is group template, then global template when it is non-empty, then the
    // default/default config; the result is null only if all of them miss.
    File config = PSMLFiles.findPublicationConfigFile(groupTemplate, type);
    if (config == null && !Strings.isEmpty(globalTemplate)) {
      config =PSMLFiles.findPublicationConfigFile(globalTemplate, type);
    }
    if (config == null) {
      config = PSMLFiles.findPublicationConfigFile("default", "default");
    }
    return config;
  }

  /**
   * Finds a relevant Word export config for this group, publication type and user.
   * If there is no config for the user, fall back to the group and global ones, and if none available,
   * drop back to the default Word export config.
   * @param groupTemplate the url slug of the group type, used as firstChoice config location
   * @param globalTemplate the custom folder in groupTypes supplying the second location to check
   * @param type The publication type apropriate to this request, used to look up correct config
   * @param userId the user doing the publication
   * @return File handle for the path to the config for this publication (does not guarantee it is valid)
   */
  public @Nullable File getWordExportConfig(String groupTemplate, @Nullable String globalTemplate, String type, String userId) {
    // Order: the user's config in the group template, then the group config for the type, then the
    // global template's config for the type, then default/default; both type lookups run only when
    // globalTemplate is non-empty.
    File config = PSMLFiles.findWordExportConfigFile(groupTemplate, null, userId);
    if (config == null && !Strings.isEmpty(globalTemplate)) {
      config = PSMLFiles.findWordExportConfigFile(groupTemplate, type, null);
    }
    if (config == null && !Strings.isEmpty(globalTemplate)) {
      config = PSMLFiles.findWordExportConfigFile(globalTemplate, type, null);
    }

    if (config == null) {
      config = PSMLFiles.findWordExportConfigFile("default", "default", null);
    }
    return config;
  }

  /**
   * Finds a relevant Word export template for this group, publication type and user.
   * If there is no template for the user, fall back to the group and global ones, and if none available,
   * drop back to the default Word export template.
   * @param groupTemplate the url slug of the group type, used as firstChoice config location
   * @param globalTemplate the custom folder in groupTypes supplying the second location to check
   * @param type The publication type apropriate to this request, used to look up correct config
   * @param userId the user doing the publication
   * @return File handle for the path to the template for this publication (does not guarantee it is valid)
   */
  public @Nullable File getWordExportTemplate(String groupTemplate, @Nullable String globalTemplate, String type, String userId) {
    // Same lookup order and conditions as getWordExportConfig, applied to template files.
    File config = PSMLFiles.findWordExportTemplateFile(groupTemplate, null, userId);
    if (config == null && !Strings.isEmpty(globalTemplate)) {
      config = PSMLFiles.findWordExportTemplateFile(groupTemplate, type, null);
    }
    if (config == null && !Strings.isEmpty(globalTemplate)) {
      config = PSMLFiles.findWordExportTemplateFile(globalTemplate, type, null);
    }
    if (config == null) {
      config = PSMLFiles.findWordExportTemplateFile("default", "default", null);
    }
    return config;

  }


  /**
   * Writes the progress of one or several threads to the response stream.
   *
   * @param req   the servlet request.
   * @param out   The writer to the HTTP response.
   * @throws IOException For any I/O error when applicable
   */
  private void peek(HttpServletRequest req, Writer out) throws IOException {
    // Several ps-processId values may be sent; when there are none, null rather than an empty list
    // is passed to PublishManager.peek.
    String[] processIDs = req.getParameterValues("ps-processId");
    Map<String, StringBuffer> msgs = PublishManager.getInstance().peek(processIDs == null || processIDs.length == 0 ? null : Arrays.asList(processIDs));
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("peeks", true);
    // Each process's XML is written as-is inside the single peeks element.
    for (StringBuffer value : msgs.values()) {
      xml.writeXML(value.toString());
    }
    xml.closeElement();
  }

  /**
   * Writes the progress of the pipeline to the response stream.
   *
   * @param sb  the progress messages.
   * @param out the writer to the HTTP response.
   * @throws IOException For any I/O error when applicable
   */
  private void progress(StringBuffer sb, Writer out) throws IOException {
    // The manager's XML is inserted as-is inside a check element.
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check");
    xml.writeXML(sb.toString());
    xml.closeElement();
  }

  /**
   * Return the path of the publish script.
   *
   * <p>The script is a <code>build.xml</code> file in a folder built from the project, source type,
   * extension, document type, URL type and action.
   *
   * @param project
   *            the project name
   * @param source
   *            the source type of the request
   * @param extension
   *            the extension type, only used for document types
   * @param doctype
   *            the document type
   * @param urltype
   *            the URL type
   * @param action
   *            the action type
   *
   * @return a file object which may or may not exist, never <code>null</code>.
   *
   */
  private File getPublishScriptNew(String project, String source, String extension, String doctype,
      String urltype, String action) throws IOException {
    // Project "default" uses WEB-INF/template; any other project uses WEB-INF/config/template.
    File templates = new File(this.webapp,
        "WEB-INF" + ("default".equals(project)? "" : File.separator + "config") + File.separator + "template");
    // Example for a document: project p, source document, extension PSML, no doctype or URL type,
    // and action publish give p/document/psml/publish/build.xml; with doctype report the source
    // folder is dropped, giving p/psml/report/publish/build.xml.
    String scriptPath;
    // Scheduled builds use project/schedule/build.xml and ignore the other parameters.
    if ("schedule".equals(source)) {
      // scheduled build: project/source/build.xml
      scriptPath = project + File.separator + source + File.separator + "build.xml";
    } else {
      // If no doctype is specified, use the source type as folder, otherwise use the doctype
      scriptPath = project + File.separator +
          (Strings.isEmpty(doctype) ? (source + File.separator) : "") +
          (!"url".equals(source) && "document".equals(source) && !Strings.isEmpty(extension) ? extension.toLowerCase() + File.separator : "") +
          (Strings.isEmpty(doctype) ? "" : doctype + File.separator) +
          (Strings.isEmpty(urltype)?(("url".equals(source))? "default" + File.separator : ""):(urltype + File.separator)) +
          action + File.separator + "build.xml";
    }
    return Files.descendantFile(templates, scriptPath);
  }
}

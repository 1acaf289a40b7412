/*
 * Runs publish jobs on a shared pool of platform threads and tracks them in a static
 * PublishThreadList, where each job can be found by its process id or by a key built from its
 * publish properties. publish refuses a second job for the same key while the first is unfinished,
 * and reports the running job's id, status and last message parsed from its XML messages; a
 * finished job under that key is replaced. The cancel, peek and getProgressMessage methods look
 * jobs up by id or key, and unknown jobs yield a fixed not-running XML document.
 * createSessionFolder is a standalone helper that turns a session id into a folder name.
 */
package com.obvavik.publisher.core;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.xml.Xml;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Publish Manager runs Ant publishing threads.
 *
 */
public final class PublishManager {

  /**
   * Created eagerly when the class loads; because the constructor is private, getInstance is the
   * way to reach it.
   */
  private static final PublishManager INSTANCE = new PublishManager();

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishManager.class);

  /**
   * Shared by every call on the manager. It also keeps finished jobs until publish reuses their
   * key or getProgressMessage removes them.
   */
  private static final PublishThreadList THREAD_LIST = new PublishThreadList();

  /**
   * Thread pool for the publish threads
   */
  private final ExecutorService threadPool;

  private PublishManager() {
    /** The priority of the publishing threads; 1 is the lowest priority and 10 the highest */
    int priority = Math.clamp(4, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY);
    // A cached pool creates threads on demand and reuses idle ones, naming them ps-publish-1,
    // ps-publish-2 and so on. Their priority is 4, between MIN_PRIORITY 1 and MAX_PRIORITY 10.
    this.threadPool = Executors.newCachedThreadPool(Thread.ofPlatform().name("ps-publish-", 1L)
        .priority(priority).factory());
  }

  /**
   * @return the singleton
   */
  public static PublishManager getInstance() {
    return INSTANCE;
  }

  /**
   * Publish the script with the given properties
   *
   *
   * @param id            The unique job id for this publish operation
   * @param script        The script to use to build the resource
   * @param target        The script target to use to build the resource (can be empty or null)
   * @param level         The log level
   * @param download      Whether to include download tasks in script
   * @param properties    The properties for the thread
   *
   * @throws IllegalArgumentException If the script is <code>null</code> or does not exist
   * @throws AlreadyRunningException  If a publish request for this source is already running
   */
  public synchronized void publish(String id, @Nullable File script, String target, String level, boolean download, Map<String, String> properties)
      throws AlreadyRunningException {

    // Check script
    if (script == null || !script.exists() || !script.isFile())
      throw new IllegalArgumentException("Invalid publish script");

    // Run Publish Thread
    String key = buildPublishKey(properties);

    // check that publishing this source has not already started
    if (THREAD_LIST.hasKey(key)) {
      // An unfinished job with this key blocks the request. Its messages are parsed so that the
      // exception can tell the caller which job holds the source.
      PublishThread thread = THREAD_LIST.getWithKey(key);
      if (thread != null && !thread.isFinished()) {
        String messages = thread.getMessages(true);

        // extract job id, messages and status
        MessagesParser handler = new MessagesParser();
        try {
          Xml.parse(handler, new StringReader(messages), false);
        } catch (BerliozException ex) {
          // Messages that cannot be parsed still block the request, but the exception then carries
          // no details.
          LOGGER.error("Failed to parse publish job messages: {}", ex.getMessage(), ex);
          // should not happen
          throw new AlreadyRunningException(null, null, null);
        }
        throw new AlreadyRunningException(handler.jobid, handler.status, handler.lastMessage);
      }
      // A finished job with the same key is dropped so the new job can be registered under that
      // key.
      THREAD_LIST.removeWithKey(key);
    }

    // Create new thread
    PublishThread publishThread = new PublishThread(id, script, target, properties);
    publishThread.setLogLevel(level);
    publishThread.setDownloadWorking(download);

    // The job is submitted before it is registered, so it may already be running when it appears
    // in the list.
    this.threadPool.execute(publishThread);
    THREAD_LIST.add(id, key, publishThread, getWorkingFolderRoot(properties));
  }

  private @Nullable String getWorkingFolderRoot(Map<String, String> properties) {
    String root = properties.get("ps-working");
    // Cuts the working path just after its ps-upload, ps-folder, ps-uri or ps-group segment; for
    // example, /tmp/ps-folder/abc/def becomes /tmp/ps-folder. A path without such a segment is
    // kept whole, and a missing property gives null.
    return root == null ? null : root.replaceAll("((/|\\\\)ps-(upload|folder|uri|group))(/|\\\\).*?$", "$1");
  }

  /**
   * Determine if the working folder is currently used by a publishing thread.
   *
   * @param folder The folder
   * @return <code>true</code> If a publishing thread is still using the working folder
   */
  public boolean isWorkingFolderInUse(File folder) {
    // Compares the absolute path with the roots that publish recorded through
    // getWorkingFolderRoot.
    return THREAD_LIST.hasWorkingFolder(folder.getAbsolutePath());
  }

  /**
   * Cancel a publishing thread
   *
   * @param processID the process to cancel
   */
  public void cancel(String processID) {
    PublishThread thread = THREAD_LIST.getWithID(processID);
    // An unknown id is ignored.
    if (thread != null) thread.cancel();
  }

  /**
   * Cancel a publishing thread
   *
   * @param properties the process to cancel
   */
  public void cancel(Map<String, String> properties) {
    // Uses the same key as publish, so properties naming the same source find the job even without
    // its id.
    PublishThread thread = THREAD_LIST.getWithKey(buildPublishKey(properties));
    if (thread != null) thread.cancel();
  }

  /**
   * Return the publish progress map for these publish thread IDs or all
   */
  public Map<String, StringBuffer> peek(@Nullable Collection<String> processIDs) {
    Map<String, StringBuffer> messageByThreadId = new HashMap<>();
    // A null or empty collection means every registered id. Each requested id gets an entry, with
    // the not-running document for unknown ids, and no job is removed here.
    Iterable<String> ids = (processIDs != null && !processIDs.isEmpty())? processIDs : THREAD_LIST.getIDs();
    for (String id : ids) {
      PublishThread thread = THREAD_LIST.getWithID(id);
      StringBuffer sb  = thread == null? notRunning(id) : new StringBuffer(thread.getMessages(true));
      messageByThreadId.put(id, sb);
    }
    return messageByThreadId;
  }

  /**
   * Gets progress for given process ID.
   *
   * @param processID Process ID
   * @param removeIfCompleted If true, removes tread from buffer if completed
   *
   * @return    The XML describing the progress of the publishing job (with the "not running" publish element if not found)
   */
  public StringBuffer getProgressMessage(String processID, boolean removeIfCompleted) {
    PublishThread thread = THREAD_LIST.getWithID(processID);
    if (thread == null) return notRunning(processID);
    // The finished state is read before the messages, and both before any removal, so a finished
    // job's final state is still returned once; later calls get the not-running document.
    boolean finished = thread.isFinished();
    String msg = thread.getMessages(false);
    if (removeIfCompleted && finished) {
      THREAD_LIST.removeWithID(processID);
    }
    return new StringBuffer(msg);
  }

  /**
   * Gets progress for given process ID.
   *
   * @param props             Publish properties
   * @param removeIfCompleted If true, removes tread from buffer if completed
   *
   * @return    The XML describing the progress of the publishing job (with the "not running" publish element if no match is found)
   */
  public StringBuffer getProgressMessage(Map<String, String> props, boolean removeIfCompleted) {
    String key = buildPublishKey(props);
    PublishThread thread = THREAD_LIST.getWithKey(key);
    // No process id is known here, so the not-running document has an empty id.
    if (thread == null) return notRunning("");
    if (removeIfCompleted && thread.isFinished()) {
      THREAD_LIST.removeWithKey(key);
    }
    // The thread reference is still held after removal, so its messages are returned on this call.
    return new StringBuffer(thread.getMessages(false));
  }

  /**
   * Return stringbuffer for not running
   */
  private static StringBuffer notRunning(String processID) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // Builds a publish element with an id, a title, status error and one error message, the same
    // shape that MessagesParser reads.
    xml.openElement("publish", true);
    xml.attribute("id", processID == null? "" : processID);
    xml.element("title", "Publishing Action Not Running");
    xml.element("status", "error");
    xml.openElement("message");
      xml.attribute("type", "error");
      xml.writeText("This publishing action is not currently running, this may be because the same object has been published again.");
    xml.closeElement();
    xml.closeElement();
    return new StringBuffer(xml.toString());
  }

  /**
   * Builds a unique key from properties
   *
   * <p>We check for any publish running using either
   * <ul>
   * <li>The URI, or,</li>
   * <li>The actual file being uploaded, or</li>
   * <li>The path on the server</li>
   * </ul>
   *
   * @param properties The properties to extract values from
   */
  private static String buildPublishKey(Map<String, String> properties) {
    String uriPath = properties.get("ps-uriPath");
    if (uriPath != null)
      return properties.get("ps-uriScheme")+"://"+properties.get("ps-uriHost")+":"+properties.get("ps-uriPort")+uriPath;
    // Upload keys include host, port, group and user, as in host:80/grp/.upload/user1/file.xml, so
    // the same path uploaded by two users gives two keys. Otherwise the key is the group folder
    // URL, with #target appended for schedule sources so different targets on one folder get
    // different keys.
    String uploadPath = properties.get("ps-uploadPath");
    // always use the user when uploading so that the existing online state is correctly checked
    if (uploadPath != null)
      return properties.get("ps-host")+":"+properties.get("ps-port")+"/"+properties.get("ps-groupName")+"/.upload/"+properties.get("ps-username")+uploadPath;
    // last case: use the path (for schedules)
    return "http://"+properties.get("ps-host")+":"+properties.get("ps-port")+properties.get("ps-groupFolder")+
        ("schedule".equals(properties.get("source-type")) ? "#"+properties.get("target") : "");
  }

  /**
   * Session files are stored in a temp folder named after the HTTP JSession.
   *
   * @param jsessionid The session ID.
   *
   * @return The corresponding version of the session id used in the file system.
   */
  public static String createSessionFolder(String jsessionid) {
    // Use a SHA-256 hash of the session ID
    try {
      // The same session id always gives the same folder name, and the raw id never appears in the
      // path.
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(jsessionid.getBytes(StandardCharsets.UTF_8));
      // The Base64 form of the 32-byte digest is 44 characters and ends in one '='.
      String hash = Base64.getEncoder().encodeToString(sha.digest());
      // replace special characters before it is used as folder name
      StringBuilder toreturn = new StringBuilder();
      String notAllowedInFolder = "/\\?%*:|<>$+=";
      int space = 0x20;
      int del = 0x7f;
      for (int i = 0; i < hash.length(); i++) {
        char c = hash.charAt(i);
        // Base64 output uses only letters, digits, '+', '/' and '=', so this drops '+', '/' and
        // the padding and leaves at most 43 characters. The control and non-ASCII checks remove
        // nothing from this alphabet.
        if (notAllowedInFolder.indexOf(c) == -1 && c > space && c < del) {
          toreturn.append(c);
        }
      }
      return toreturn.toString();
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide SHA-256, so this path is not expected to run.
      throw new IllegalStateException("Failed to create session folder", ex);
    }
  }

  /**
   * Handler used to parse result of publish request indicating we try to launch two times the same publish job for the same source.
   */
  private static final class MessagesParser extends DefaultHandler {

    /**
     * These are filled during parsing and read by publish once parsing ends; each stays null when
     * its element or attribute never appears.
     */
    private @Nullable String jobid   = null;
    private @Nullable String status  = null;
    private @Nullable String lastMessage = null;
    private @Nullable StringBuilder text = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Each status or message element starts a fresh buffer, so lastMessage ends up holding the
      // last message element's text.
      if ("status".equals(localName) || "message".equals(localName))
        this.text = new StringBuilder();
      else if ("publish".equals(localName)) {
        // The job id comes from the id attribute of the publish element.
        this.jobid = attributes.getValue("id");
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("status".equals(localName) && this.text != null)
        this.status = this.text.toString();
      else if ("message".equals(localName) && this.text != null)
        this.lastMessage = this.text.toString();
      // The buffer lives only from a status or message start tag to the next end tag.
      this.text = null;
    }
  }
}

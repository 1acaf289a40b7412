/*
 * Runs one Ant publish target on a worker thread and keeps its progress as a queue of
 * AntLogMessage objects that other threads poll as XML. The constructor copies the properties and
 * seeds an in-progress message. The setters must be called before run(), which reads the
 * properties and log level once when it configures the AntRunner. During the build an
 * AntMessageListener, given this object and the resolved level, and a CancelListener, which throws
 * once cancel() has set the flag, are attached. Afterwards the working folder may be zipped and a
 * terminal status is recorded, and getMessages writes the status, the parameters and the queued
 * messages, draining all but the last unless peeking.
 */
package com.obvavik.publisher.core;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.publisher.ant.AntLogMessage;
import com.obvavik.publisher.ant.AntLogMessage.MessageType;
import com.obvavik.publisher.ant.AntMessageListener;
import com.obvavik.publisher.ant.AntRunner;
import com.obvavik.publisher.exceptions.BuildCancelledException;
import com.obvavik.publisher.utils.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a publishing Ant script in a separate thread.
 *
 * <p>Each call to {@link #isFinished()} and {@link #getMessages(boolean)} returns XML
 * with all the information about the current state of running the publishing pipeline,
 * including all Ant messages written since the last output.
 *
 */
public final class PublishThread implements Runnable {

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishThread.class.getName());

  /**
   * The ID of the publication process.
   */
  private final String id;

  /**
   * The log level for this thread (-1 means that the log level is taken from general settings).
   */
  private int logLevel = -1;

  /**
   * Whether the working folder should be zipped and offered for download.
   */
  private boolean downloadWorking = false;

  /**
   * The Ant publish script.
   */
  private final File script;

  /**
   * All parameters needed to be passed into the Ant script, queries, etc.
   */
  private final Map<String, String> properties;

  /**
   * The target of the Ant script.
   */
  private final String target;

  /**
   * Error, warning or informative messages returned by the Ant script.
   */
  private final Collection<AntLogMessage> messages = new ConcurrentLinkedQueue<>();

  /**
   * Whether the publish thread was cancelled by an external process.
   *
   * <p>By default this value is <code>false</code>. When <code>true</code>, the
   * build listener will throw an exception to halt the Ant script.
   */
  private volatile boolean cancel = false;

  /**
   * Status of the publish thread, up to completion, failure or cancellation.
   */
  private volatile MessageType status;

  /**
   * Creates the thread calling an Ant Script.
   *
   * @param id         the ID of the current publication process
   * @param script     the Ant script to use for this process
   * @param target     the target of the Ant script
   * @param properties the properties to use for processing the script
   */
  public PublishThread(String id, File script, String target, Map<String, String> properties) {
    this.id = id;
    this.script = script;
    this.target = target;
    // Copied so that setDownloadWorking can add its property without altering the caller's map,
    // and so that later changes to that map do not reach the build.
    this.properties = new HashMap<>(properties);
    // INPROGRESS keeps isFinished false until run records a terminal status, and the seeded
    // message gives the first poll something to show before Ant logs anything.
    this.status = MessageType.INPROGRESS;
    this.messages.add(new AntLogMessage(MessageType.INPROGRESS, "Publish Job started", "0", "starting", false));
  }

  /**
   * Sets whether the working folder should be downloadable and the matching Ant property.
   * @param download - if this thread is to run a download-working
   */
  public void setDownloadWorking(boolean download) {
    this.downloadWorking = download;
    // Kept in the property map as "true" or "false"; it only reaches the script if set before run
    // passes the properties to the runner.
    this.properties.put("ps-workingDownload", download ? "true" : "false");
  }

  /**
   * Sets the logging level for the Ant thread.
   *
   * @param level
   *            the value as an <code>integer</code>.
   */
  public void setLogLevel(int level) {
    // No range check: any negative value makes getLogLevel fall back to the global setting.
    this.logLevel = level;
  }

  /**
   * Sets the logging level for the Ant thread.
   *
   * @param level
   *            the logging level as a <code>String</code>.
   */
  public void setLogLevel(@Nullable String level) {
    // Matching ignores case, so "WARN" gives Project.MSG_WARN; null resets to -1 (use the global
    // setting), and an unrecognised name leaves the previous level unchanged.
    if (level == null) {
      this.logLevel = -1;
    } else if ("info".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_INFO;
    } else if ("debug".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_DEBUG;
    } else if ("verbose".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_VERBOSE;
    } else if ("warn".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_WARN;
    } else if ("error".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_ERR;
    }
  }

  /**
   * Checks if this thread has finished running, either through completion, failure or
   * cancellation.
   * @return <code>true</code> if the Ant process has terminated or failed;
   *         <code>false</code> otherwise.
   */
  public boolean isFinished() {
    // Has it finished normally, failed or been cancelled?
    return MessageType.COMPLETE == this.status ||
           MessageType.CANCEL == this.status || MessageType.ERROR == this.status;
  }

  /**
   * Cancels the running Ant script
   */
  public void cancel() {
    // Only raises the flag; the build stops at the next Ant event CancelListener receives, and run
    // also checks the flag after runTarget returns.
    this.cancel = true;
  }

  /**
   * Checks whether the build thread was cancelled and should stop when it can.
   * @return <code>true</code> if the build must stop,
   *         <code>false</code> otherwise.
   */
  public boolean wasCancelled() {
    return this.cancel;
  }

  // Worker thread
  // ---------------------------------------------------------------------------------------------

  /**
   * Runs the script asynchronously in a separate thread.
   *
   * @see Runnable#run()
   */
  @Override
  public void run() {

    // A fresh runner for each run; both listeners are registered before the script is loaded and
    // run.
    AntRunner runner = new AntRunner();
    runner.addListener(new AntMessageListener(this, getLogLevel()));
    runner.addListener(new CancelListener(this));
    try {
      // Set the parameters and run the script
      runner.setProperties(this.properties, false);
      // An IOException from resolving the canonical path is caught below as a Throwable and
      // reported as a failure, or as a cancellation if the flag is already set.
      runner.init(this.script.getCanonicalPath(), null, null);
      // Blocks this worker thread until the target ends, fails or CancelListener throws.
      runner.runTarget(this.target);

      // Zipping happens before the status is written so the download link sits ahead of the
      // terminal message in the queue; when draining, getMessages keeps the last queued message,
      // which is then the final status.
      downloadWorking();
      // The flag may have been set after the last Ant event, when no listener could throw, so a
      // build that ran to its end is still reported as cancelled.
      if (this.cancel) {
        writeCancel();
      } else {
        writeComplete();
      }
    } catch (BuildCancelledException e) {
      // Raised by CancelListener from inside an Ant event callback.
      downloadWorking();
      writeCancel();

    } catch (Throwable e) {
      downloadWorking();
      if (this.cancel) {
        writeCancel();
      } else {
        writeFail("An error occurred while running the Ant script: " + e.getMessage());
      }
      LOGGER.warn("Publish script failed", e);
    } finally {
      // Runs on every path, including cancellation and failure.
      runner.destroy(); // Kill the runner (to help GC)
      runner = null; // Remove Ant runner (to help GC)
    }

  }

  /**
   * Returns the log level for the messages.
   *
   * @return one of the log level, using {@link Project#MSG_INFO} as default if no parameters is set.
   */
  private int getLogLevel() {
    // use the level set on this thread
    if (this.logLevel >= 0) return this.logLevel;
    // otherwise use berlioz property
    String level = GlobalSettings.get("logging.level");
    // Used only when no non-negative level was set on this thread; for example a "logging.level"
    // of "Verbose" maps to Project.MSG_VERBOSE.
    if (level != null) {
      if ("debug".equalsIgnoreCase(level))        return Project.MSG_DEBUG;
      else if ("verbose".equalsIgnoreCase(level)) return Project.MSG_VERBOSE;
      else if ("info".equalsIgnoreCase(level))    return Project.MSG_INFO;
      else if ("warn".equalsIgnoreCase(level))    return Project.MSG_WARN;
      else if ("error".equalsIgnoreCase(level))   return Project.MSG_ERR;
    }
    // A missing or unrecognised global level defaults to Project.MSG_INFO.
    return Project.MSG_INFO;
  }

  /**
   * Add a message to the list of current messages.
   *
   * @param message the message, cannot be <code>null</code>.
   */
  public void pushAntLogMessage(AntLogMessage message) {
    // Quit immediately for empty or write if complete already
    if (message.isEmpty() || isFinished()) return;

    // if this message replaces an existing in progress status, remove that one instead
    // this ensures the service will not return the status message more than once
    if (message.isType(MessageType.INPROGRESS)) {
      // Earlier INPROGRESS messages are gathered first and then removed in one removeAll call
      // before the new one is added, so a poll sees just the latest progress.
      List<AntLogMessage> toRemove = new ArrayList<>();
      for (AntLogMessage logMessage : this.messages) {
        if (logMessage.isType(MessageType.INPROGRESS)) {
          toRemove.add(logMessage);
        }
      }
      this.messages.removeAll(toRemove);
    }

    // Appended at the tail, so queue order is the order in which messages were accepted.
    this.messages.add(message);
  }

  // -----------------------------------------------------------------------------------------

  /**
   * Loads the working data for this group into a zip file and provides a link in the log.
   */
  private void downloadWorking() {
    // Does nothing unless a download was requested and ps-groupName is present.
    String groupname = properties.get("ps-groupName");
    if((downloadWorking && groupname != null)) {
      // ps-working is the canonical working folder path that Publisher.buildProperties adds for
      // publish requests.
      Path working = new File(properties.get("ps-working")).toPath();
      String sessionFolder = properties.get("ps-sessionfolder");
      // Slashes in the group name become underscores, so a group "team/docs" gives
      // "team_docs/ps-working.zip" inside the session folder.
      String sessionPath = groupname.replace("/", "_") + "/ps-working.zip";
      final File sessionRoot = new File(Settings.getContextPath(), "/WEB-INF/state/publish/session/" + sessionFolder);
      // FileUtils.openOutputStream creates missing parent folders, and try-with-resources closes
      // the archive even when walking the tree fails.
      try (final ZipOutputStream zout = new ZipOutputStream(FileUtils.openOutputStream(Files.descendantFile(sessionRoot, sessionPath)))) {
        // Only visitFile produces entries, so empty folders are left out; each entry name is
        // relative to the working folder, e.g. <working>/out/a.pdf becomes "out/a.pdf".
        java.nio.file.Files.walkFileTree(working, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file,
                                           BasicFileAttributes attrs) throws IOException {
            zout.putNextEntry(new ZipEntry(working.relativize(file).toString()));
            java.nio.file.Files.copy(file, zout);
            zout.closeEntry();
            return FileVisitResult.CONTINUE;
          }
        });
      } catch (IOException ex) {
        // A zip failure is reported as an ERROR message but does not change the status; run still
        // records the build's own outcome afterwards.
        this.messages.add(new AntLogMessage(MessageType.ERROR, "Unable to zip working folder: " + ex.getMessage()));
        return;
      }

      // The link combines ps-engineUrl, "/session/", the session folder and the zip path, matching
      // where the file was written under the session root.
      this.messages.add(new AntLogMessage(MessageType.INFO,
              "<downloadWorkingLink>" + properties.get("ps-engineUrl") + "/session/" + sessionFolder + "/" + sessionPath + "</downloadWorkingLink>",
          null, null, true));
    }
  }

  /**
   * Write the complete message to the list of results.
   */
  private void writeComplete() {
    // The status changes before the message is added, so pushAntLogMessage rejects late Ant
    // messages from here on.
    this.status = MessageType.COMPLETE;
    this.messages.add(new AntLogMessage(MessageType.COMPLETE, "Publishing Complete"));
  }

  /**
   * Write the cancel message to the list of results.
   */
  private void writeCancel() {
    // CANCEL also counts as finished for isFinished, so later Ant messages are dropped.
    this.status = MessageType.CANCEL;
    this.messages.add(new AntLogMessage(MessageType.CANCEL, "Publishing Cancelled"));
  }

  /**
   * Write the failure and cause to the list of results.
   *
   * @param error
   *            the error message, if any, which caused the publish to fail
   */
  private void writeFail(String error) {
    // Two messages are queued: the ERROR carries the cause and the FAIL marks the end; the status
    // is ERROR, which isFinished treats as finished.
    this.status = MessageType.ERROR;
    this.messages.add(new AntLogMessage(MessageType.ERROR, error));
    this.messages.add(new AntLogMessage(MessageType.FAIL, "Publishing Failed"));
  }

  /**
   * Writes the current messages to the XML writer.
   *
   * <p>Unless peeking, the written messages are discarded except for the last one.
   *
   * @param xml  The XML writer to decorate
   * @param peek <code>true</code> to keep the messages in the list after writing them
   *
   * @throws IOException if an error occurs while writing the messages to the XML writer
   */
  public void getMessages(XMLWriter xml, boolean peek) throws IOException {
    // The root element carries the process ID, the copied properties and the current status ahead
    // of the messages.
    xml.openElement("publish", true);
    xml.attribute("id", this.id);
    ServletUtils.writeParameters(this.properties, xml);
    xml.element("status", this.status.toString());
    // Add all messages in the queue
    synchronized (this.messages) {
      if (!this.messages.isEmpty()) {
        List<AntLogMessage> toRemove = new ArrayList<>();
        // Remove any which are ready to remove
        Iterator<AntLogMessage> msgs = this.messages.iterator();
        // Every queued message is written. For a queue A, B, C without peek, A and B are removed
        // and C stays, marked as logged, so the next poll still shows the newest message even if
        // nothing new arrived.
        while (msgs.hasNext()) {
          AntLogMessage msg = msgs.next();
          msg.toXML(xml);
          if (!peek) {
            // Make sure the last of the queue is not removed so we can see the
            // build was started without waiting for a message
            if (msgs.hasNext()) {
              toRemove.add(msg);
            } else {
              msg.setLogged(true);
            }
          }
        }
        // Remove used messages
        this.messages.removeAll(toRemove);
      }
    }
    xml.closeElement();
  }

  /**
   * Returns the messages as XML.
   *
   * @param peek <code>true</code> to keep the messages in the list after writing them
   *
   * @return a string as an XML fragment, will never return <code>null</code>.
   *
   * @throws UnforeseenException If an {@link IOException} was thrown when generating the XML.
   */
  public String getMessages(boolean peek) {
    XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      getMessages(xsw, peek);
    } catch (IOException ex) {
      LOGGER.error("Failed to write log messages as XML", ex);
      // The IOException becomes an unchecked UnforeseenException, so callers of this overload need
      // not handle it.
      throw new UnforeseenException(ex);
    }
    return xsw.toString();
  }

  // Ant listener
  // -----------------------------------------------------------------------------------------

  /**
   * Listens for Cancel events in an Ant script while it is running.
   *
   */
  private static final class CancelListener implements BuildListener {

    /**
     * The parent Publish Thread.
     */
    private final PublishThread parent;

    /**
     * Constructs a cancel messages listener for the specified publish thread.
     *
     * @param dad the parent publish thread to notify about messages.
     */
    public CancelListener(PublishThread dad) {
      // The listener only reads the parent's cancel flag; it never changes the parent's state.
      this.parent = dad;
    }

    /**
     * Build start and finish are not cancellation points; only message, target and task events
     * are.
     */
    @Override
    public void buildFinished(BuildEvent event) {
      // Nothing
    }

    @Override
    public void buildStarted(BuildEvent event) {
      // Nothing
    }

    @Override
    public void messageLogged(BuildEvent event) {
      // Throwing from the event callback stops the build; run catches BuildCancelledException and
      // records the cancelled status.
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

    @Override
    public void targetFinished(BuildEvent event) {
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

    @Override
    public void targetStarted(BuildEvent event) {
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

    @Override
    public void taskFinished(BuildEvent event) {
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

    @Override
    public void taskStarted(BuildEvent event) {
      // Checking at task start, task end and each logged message means a cancel requested mid-task
      // takes effect at that task's next logged message or its end.
      if (this.parent.wasCancelled())
        throw new BuildCancelledException();
    }

  }
}

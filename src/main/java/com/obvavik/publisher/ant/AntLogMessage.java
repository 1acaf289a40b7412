/*
 * Turns Ant build events, or values given directly, into log messages whose text can be inserted
 * as XML, and writes each one as a message element. The event constructor strips a leading XML
 * declaration, recognises progress elements and numeric echo output as progress, and prefixes
 * plain text with its task name. Text reaching toXML has been escaped, has passed isWellFormed, or
 * contains neither '<' nor '&'. Debug text goes through cleanEscape, which hides what follows a
 * likely sensitive word. The logged flag is the only mutable state; callers set it after
 * construction and toXML reports it.
 */
package com.obvavik.publisher.ant;

import com.obvavik.publisher.utils.XMLTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Represents a message to be logged by the AntLogger
 *
 */
public final class AntLogMessage {

  /**
   * the type of Ant Message
   * <pre>
   * target-start   - Beginning of target
   * target-end     - End of target
   * info           - Generic information message
   * warn           - Warning message
   * debug          - Debug message
   * error          - Ant task level error
   * fail           - Ant build level failure
   * in-progress    - Ant task progress message
   * </pre>
   */
  public enum MessageType {
    /**
     * Each constant's toString gives the value that toXML writes to the type attribute, and
     * getPriority maps it back to an Ant log level. For example, ERROR and FAIL both report
     * Project.MSG_ERR, while TARGETSTART, INPROGRESS, COMPLETE and CANCEL report MSG_INFO.
     */
    TARGETSTART {
      @Override
      public String toString() { return "target-start"; }
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    TARGETEND {
      @Override
      public String toString() { return "target-end";}
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    INFO {
      @Override
      public String toString() { return "info";}
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    WARN {
      @Override
      public String toString() { return "warn";}
      @Override
      public int getPriority() { return Project.MSG_WARN; }
    },
    DEBUG {
      @Override
      public String toString() { return "debug";}
      @Override
      public int getPriority() { return Project.MSG_DEBUG; }
    },
    INPROGRESS {
      @Override
      public String toString() { return "in-progress";}
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    COMPLETE {
      @Override
      public String toString() { return "complete";}
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    ERROR {
      @Override
      public String toString() { return "error";}
      @Override
      public int getPriority() { return Project.MSG_ERR; }
    },
    FAIL {
      @Override
      public String toString() { return "fail";}
      @Override
      public int getPriority() { return Project.MSG_ERR; }
    },
    CANCEL {
      @Override
      public String toString() { return "cancel";}
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    };

    // Return the corresponding Ant log level
    public abstract int getPriority();
  }

  /**
   * Regular expression pattern to detect likely sensitive info in debug messages.
   */
  private static final Pattern SENSITIVE = Pattern.compile("token|secret|password|session", Pattern.CASE_INSENSITIVE);

  /**
   * The Ant target that generated this message
   */
  private final @Nullable String target;

  /**
   * The Ant task that generated this message
   */
  private final @Nullable String task;

  /**
   * Details about this message, can be XML
   */
  private final @Nullable String msg;

  /**
   * The type of message
   */
  private final @Nullable MessageType type;

  /**
   * Progress, where available
   */
  private final @Nullable String progress;

  /**
   * Empty message
   */
  private final boolean empty;

  /**
   * When the message as already been logged
   */
  private boolean logged = false;

  /**
   * Contruct a message from a BuildEvent
   */
  public AntLogMessage(BuildEvent event) {
    // A null target or task leaves the field null, so toXML omits the matching attribute.
    this.target = event.getTarget() == null? null : event.getTarget().getName();
    this.task   = event.getTask() == null? null : event.getTask().getTaskName();
    String message = event.getMessage() == null? "" : event.getMessage().trim();
    // Drops everything up to and including the first '>' so that a leading XML declaration is
    // removed. Inside the wrapping element that isWellFormed adds, such a declaration would make
    // the parse fail.
    if (message.startsWith("<?xml")) { // make sure no processing instruction
      message = message.substring(message.indexOf('>') + 1).trim();
    }
    // Emptiness is judged here, before progress parsing may replace the text. An event holding
    // only a progress element is therefore not empty, even when it has no text attribute.
    this.empty = message.isEmpty();
    MessageType theType = toMessageType(event);
    String theProgress = null;
    // progress message
    Matcher m = Pattern.compile("^\b*<progress (.*?)/>").matcher(message);
    // For <progress percent="50" text="Copying"/>, the progress becomes "50", the text becomes
    // "Copying" and the type becomes INPROGRESS whatever the event priority. A missing text
    // attribute leaves an empty message.
    if (m.find()) {
      Matcher m1 = Pattern.compile("percent=\"(.*?)\"").matcher(m.group(1));
      Matcher m2 = Pattern.compile("text=\"(.*?)\"").matcher(m.group(1));
      theProgress = m1.find()? m1.group(1) : null;
      message     = m2.find()? m2.group(1) : "";
      theType     = MessageType.INPROGRESS;

    // Standard ant echo or echoxml tasks
    } else if ("echo".equals(this.task) || "echoxml".equals(this.task)) {
      try {
        // An echo of "042" becomes progress "42" through the integer round trip, and the numeric
        // text stays as the message. Any non-integer text falls through to INFO.
        theProgress = String.valueOf(Integer.parseInt(message));
        theType = MessageType.INPROGRESS;
      } catch(NumberFormatException ex) {
        theType = MessageType.INFO;
        // Plain echo output is escaped here, while echoxml output is left for the well-formedness
        // check below.
        message = "echo".equals(this.task) ? cleanEscape(message, theType) : message;
      }

    // not XML, so escape and add task if
    } else if (!message.startsWith("<")) {
      // Text not starting with '<' is escaped, with the task name prefixed as in "copy: Copying 3
      // files", unless the task is absent or named progress.
      message = task != null && !"progress".equals(task) ?
          cleanEscape(task + ": " + message, theType) : cleanEscape(message, theType);
    }

    // Remaining text that may hold markup or entities is kept only if it parses as XML; otherwise
    // it is escaped.
    if (message.indexOf('<') >= 0 || message.indexOf('&') >= 0)
      if (!isWellFormed(message)) {
        message = cleanEscape(message, theType);
      }

    this.type     = theType;
    this.progress = theProgress;
    // An empty result is stored as null, so toXML writes no content.
    this.msg      = message.isEmpty()? null : message;
  }

  /**
   * Construct a message from known parameters
   */
  public AntLogMessage(MessageType type,
                       @Nullable String message, @Nullable String progress,
                       @Nullable String target,  @Nullable String task) {
    this.type   = type;
    this.empty  = message != null &&message.isEmpty();
    // A null message is stored as an empty string. Any other text is always escaped, so markup
    // passed here appears as text.
    this.msg    = message == null? "" : cleanEscape(message, type);
    this.progress = progress;
    this.target = target;
    this.task   = task;
  }

  /**
   * Construct a message from known parameters
   * @param xml: if true will check if the message is well formed and will escape text otherwise
   * @param message: string message
   * @param type: type of message
   * @param progress: current total progress
   * @param target: current target
   */
  public AntLogMessage(MessageType type,
                       @Nullable String message, @Nullable String progress,
                       @Nullable String target, boolean xml) {
    this.type   = type;
    if (message == null) {
      this.empty = true;
      this.msg = "";
    } else {
      this.empty  = message.isEmpty();
      // With xml true, text that parses is kept as markup; otherwise, or when parsing fails, it is
      // escaped like plain text.
      this.msg    = xml && isWellFormed(message)? message : cleanEscape(message, type);
    }
    this.progress = progress;
    this.target = target;
    this.task   = null;
  }

  /**
   * Construct simple message
   */
  public AntLogMessage(MessageType type, String message) {
    // Delegates with xml false, so the message is always escaped and the task is null.
    this(type, message, null, null, false);
  }

  /**
   * @return <code>true</code> when message is empty
   */
  public boolean isEmpty() {
    return this.empty;
  }

  public void setLogged(boolean log) {
    this.logged = log;
  }

  public boolean isType(MessageType t) {
    // Always false when the type is absent, even if t is null.
    return this.type != null && this.type == t;
  }

  public @Nullable MessageType getType() {
    return this.type;
  }

  /**
   * Appends this message as XML to the XMLWriter
   *
   * @param xml the XMLWriter
   *
   * @throws IOException If thrown by the writer
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("message");
      // The logged flag is always written and reflects the last setLogged call.
      xml.attribute("logged", logged? "true" : "false");
      if (type     != null) xml.attribute("type", type.toString());
      if (target   != null) xml.attribute("target", target);
      if (task     != null) xml.attribute("task", task);
      if (progress != null) xml.attribute("progress", progress);
      // The message is inserted as raw XML and relies on the escaping or validation done in the
      // constructors.
      if (msg      != null) xml.writeXML(msg);
    xml.closeElement();
  }

  @Override
  public String toString() {
    return "[" + task + "]: " + msg + " (" + target + ")";
  }

  /**
   * Check if the contents of the string
   *
   * @param content the text to check
   * @return <code> true </code> if the content is well formed XML
   */
  static boolean isWellFormed(String content) {
    // Test content is well formed
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      // Any DOCTYPE makes parsing fail, so content containing one is reported as not well formed
      // and then escaped.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

      // Wrapping lets plain text and several sibling elements pass, for example "a<b/>c<d/>". An
      // unclosed tag or a bare '&' still fails.
      String wrapped = "<message>" + content + "</message>";
      factory.newSAXParser().parse(new InputSource(new StringReader(wrapped)),
          new DefaultHandler());

      return true;
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      // Any parse or setup failure reports false, and callers then fall back to escaping.
      return false;
    }
  }

  /**
   * Escapes special XML characters in a string.
   * Also hides the rest of any DEBUG message logged after anything that is suspected of sensitivity.
   *
   * @param s the string to escape
   * @param t the message type
   *
   * @return the escaped string
   */
  static String cleanEscape(String s, @Nullable MessageType t) {
    String cleaned = s;
    // For DEBUG text "password is abc", the match ends at index 8 and the next space is at 8, so
    // the text becomes "password [content hidden]". With no space after the match, the text is
    // kept whole. Other types are only escaped.
    if (t == MessageType.DEBUG) {
      Matcher m = SENSITIVE.matcher(s);
      if (m.find()) {
        int space = s.indexOf(' ', m.end());
        if (space >= 0) {
          cleaned = s.substring(0,space+1)+"[content hidden]";
        }
      }
    }
    return XMLTools.escape(cleaned);
  }

  /**
   * Turn the Ant message priority into a message type
   */
  private MessageType toMessageType(BuildEvent event) {
    // Only error, warning and debug priorities get their own type; verbose and every other
    // priority become INFO.
    switch (event.getPriority()) {
      case Project.MSG_ERR:    return MessageType.ERROR;
      case Project.MSG_WARN:   return MessageType.WARN;
      case Project.MSG_DEBUG:  return MessageType.DEBUG;
      default:                 return MessageType.INFO;
    }
  }
}

package com.obvavik.publisher.utils;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Writes the XML of the publisher's answers.
 */
public final class ServletUtils {

  private ServletUtils() {
  }

  /**
   * Writes the parameters, sorted by name, as <code>&lt;parameters&gt;&lt;parameter name="" value=""/&gt;...</code>.
   */
  public static void writeParameters(Map<String, String> parameters, XMLWriter xml) throws IOException {
    xml.openElement("parameters", true);
    for (Map.Entry<String, String> p : new TreeMap<>(parameters).entrySet()) {
      xml.openElement("parameter");
      xml.attribute("name", p.getKey());
      xml.attribute("value", p.getValue() == null ? "" : p.getValue());
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Writes a publish element with the error, the same shape as for a job that is not running.
   */
  public static void writeError(@Nullable String id, String title, String message,
      @Nullable Map<String, String> parameters, Writer out) throws IOException {
    writeError(id, title, message, parameters, null, out);
  }

  /**
   * Writes a publish element with the error and the exception that caused it.
   */
  public static void writeError(@Nullable String id, String title, String message,
      @Nullable Map<String, String> parameters, @Nullable Exception ex, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("publish", true);
    xml.attribute("id", id == null ? "" : id);
    if (parameters != null) writeParameters(parameters, xml);
    xml.element("title", title);
    xml.element("status", "error");
    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText(message);
    xml.closeElement();
    if (ex != null) xml.element("exception", ex.toString());
    xml.closeElement();
  }

  /**
   * Writes the refusal of a publish job because another job is already publishing the same source.
   */
  public static void alreadyRunning(@Nullable String id, AlreadyRunningException ex,
      Map<String, String> parameters, Writer out) throws IOException {
    writeError(id, "Publishing Already Running", ex.getMessage(), parameters, out);
  }
}

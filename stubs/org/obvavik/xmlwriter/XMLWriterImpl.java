/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves:
 * only the members this project calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An XML writer on a {@link Writer}.
 */
public class XMLWriterImpl implements XMLWriter {

  private final Writer out;

  private final Deque<String> open = new ArrayDeque<>();

  /** Whether the start tag of the last opened element is still waiting for its '>'. */
  private boolean inStartTag = false;

  public XMLWriterImpl(Writer out) {
    this.out = out;
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    endStartTag();
    this.out.write('<' + name);
    this.open.push(name);
    this.inStartTag = true;
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    if (!this.inStartTag) throw new IllegalStateException("Attribute '" + name + "' must follow an open element");
    this.out.write(' ' + name + "=\"" + escape(value, true) + '"');
  }

  @Override
  public void element(String name, String text) throws IOException {
    openElement(name, false);
    writeText(text);
    closeElement();
  }

  @Override
  public void writeText(String text) throws IOException {
    endStartTag();
    this.out.write(escape(text, false));
  }

  @Override
  public void writeXML(String xml) throws IOException {
    endStartTag();
    this.out.write(xml);
  }

  @Override
  public void closeElement() throws IOException {
    String name = this.open.pop();
    if (this.inStartTag) {
      this.out.write("/>");
      this.inStartTag = false;
    } else {
      this.out.write("</" + name + '>');
    }
  }

  private void endStartTag() throws IOException {
    if (this.inStartTag) {
      this.out.write('>');
      this.inStartTag = false;
    }
  }

  private static String escape(String s, boolean attribute) {
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}

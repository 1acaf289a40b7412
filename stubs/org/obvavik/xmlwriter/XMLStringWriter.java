/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves:
 * only the members this project calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * An XML writer to a string: the same calls without checked exceptions; toString gives the XML.
 */
public final class XMLStringWriter extends XMLWriterImpl {

  private final StringWriter buffer;

  public XMLStringWriter(XML.NamespaceAware namespaces) {
    this(new StringWriter());
  }

  private XMLStringWriter(StringWriter buffer) {
    super(buffer);
    this.buffer = buffer;
  }

  @Override
  public void openElement(String name) {
    try { super.openElement(name); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    try { super.openElement(name, hasChildren); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void attribute(String name, String value) {
    try { super.attribute(name, value); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void element(String name, String text) {
    try { super.element(name, text); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void writeText(String text) {
    try { super.writeText(text); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void writeXML(String xml) {
    try { super.writeXML(xml); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public void closeElement() {
    try { super.closeElement(); } catch (IOException ex) { throw new UncheckedIOException(ex); }
  }

  @Override
  public String toString() {
    return this.buffer.toString();
  }
}

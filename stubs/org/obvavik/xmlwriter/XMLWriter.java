/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves:
 * only the members this project calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes XML one element, attribute or text at a time.
 */
public interface XMLWriter {

  /** Opens an element; attributes may follow until content is written. */
  void openElement(String name) throws IOException;

  /** Opens an element; the flag only says whether it will hold child elements. */
  void openElement(String name, boolean hasChildren) throws IOException;

  /** Adds an attribute to the element just opened; the value is escaped. */
  void attribute(String name, String value) throws IOException;

  /** Writes an element holding the given text, escaped. */
  void element(String name, String text) throws IOException;

  /** Writes text, escaped. */
  void writeText(String text) throws IOException;

  /** Writes XML as is. */
  void writeXML(String xml) throws IOException;

  /** Closes the last opened element. */
  void closeElement() throws IOException;
}

/*
 * Stand-in for the maker's Berlioz library (org.obvavik.berlioz), which no registry serves:
 * only the members this project calls.
 */
package org.obvavik.berlioz.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.berlioz.BerliozException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML utilities.
 */
public final class Xml {

  private Xml() {
  }

  /**
   * Parses the XML from the reader with the JDK's namespace-aware SAX parser.
   *
   * @throws BerliozException if the XML cannot be read or parsed
   */
  public static void parse(DefaultHandler handler, Reader reader, boolean validate) throws BerliozException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(validate);
      factory.newSAXParser().parse(new InputSource(reader), handler);
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new BerliozException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }
}

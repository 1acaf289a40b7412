/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves:
 * only the members this project calls.
 */
package org.obvavik.xmlwriter;

/**
 * XML constants.
 */
public final class XML {

  private XML() {
  }

  /**
   * Whether a writer handles namespaces.
   */
  public enum NamespaceAware {
    Yes, No
  }
}

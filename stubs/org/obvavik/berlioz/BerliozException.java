/*
 * Stand-in for the maker's Berlioz library (org.obvavik.berlioz), which no registry serves:
 * only the members this project calls.
 */
package org.obvavik.berlioz;

/**
 * A checked exception of the Berlioz library.
 */
public class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  public BerliozException(String message, Throwable cause) {
    super(message, cause);
  }
}

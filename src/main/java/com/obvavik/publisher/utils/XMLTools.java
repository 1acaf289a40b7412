package com.obvavik.publisher.utils;

/**
 * XML utilities.
 */
public final class XMLTools {

  private XMLTools() {
  }

  /**
   * Escapes the characters that cannot stand as such in XML text or attribute values.
   */
  public static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}

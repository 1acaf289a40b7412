package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;

/**
 * File utilities.
 */
public final class Files {

  private Files() {
  }

  /**
   * Returns the file at the given path under the root, refusing any path that leaves the root.
   *
   * @param root the root folder
   * @param path the path relative to the root, usually built from request parameters
   *
   * @return the canonical file, which may not exist
   * @throws IOException if the path does not stay under the root
   */
  public static File descendantFile(File root, String path) throws IOException {
    File canonicalRoot = root.getCanonicalFile();
    File file = new File(canonicalRoot, path).getCanonicalFile();
    if (!file.toPath().startsWith(canonicalRoot.toPath()) || file.equals(canonicalRoot))
      throw new IOException("The path " + path + " is not under " + root.getName());
    return file;
  }

  /**
   * @return the path of the file relative to the root, with '/' between folders
   * @throws IOException if a canonical path cannot be resolved
   */
  public static String path(File root, File file) throws IOException {
    return root.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString().replace(File.separatorChar, '/');
  }
}

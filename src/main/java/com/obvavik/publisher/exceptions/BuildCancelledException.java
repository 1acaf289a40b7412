package com.obvavik.publisher.exceptions;

import org.apache.tools.ant.BuildException;

/**
 * Thrown inside a running Ant build to stop it once its publish job is cancelled.
 */
public final class BuildCancelledException extends BuildException {

  private static final long serialVersionUID = 1L;

  public BuildCancelledException() {
    super("Build cancelled");
  }
}

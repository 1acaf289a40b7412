package com.obvavik.publisher.ant;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.jspecify.annotations.Nullable;

/**
 * Loads an Ant build file and runs its targets.
 *
 * <p>Listeners and properties are given first, then {@link #init} loads the build file and
 * {@link #runTarget} runs a target.
 */
public final class AntRunner {

  private final List<BuildListener> listeners = new ArrayList<>();

  private final Map<String, String> properties = new HashMap<>();

  /**
   * Whether the properties are set as user properties, which the build cannot change.
   */
  private boolean userProperties = false;

  private @Nullable Project project = null;

  public void addListener(BuildListener listener) {
    this.listeners.add(listener);
  }

  /**
   * Sets the properties given to the build; the build file's own properties do not override them.
   *
   * @param userProperties whether they are set as user properties, also passed to sub-builds
   */
  public void setProperties(Map<String, String> properties, boolean userProperties) {
    this.properties.putAll(properties);
    this.userProperties = userProperties;
  }

  /**
   * Loads the build file.
   *
   * @param buildFile the path of the build file
   * @param out       where a default logger writes the build's output, if any
   * @param err       where a default logger writes the build's errors, if any
   */
  public void init(String buildFile, @Nullable PrintStream out, @Nullable PrintStream err) {
    Project p = new Project();
    this.listeners.forEach(p::addBuildListener);
    if (out != null) {
      DefaultLogger logger = new DefaultLogger();
      logger.setMessageOutputLevel(Project.MSG_INFO);
      logger.setOutputPrintStream(out);
      logger.setErrorPrintStream(err != null ? err : out);
      p.addBuildListener(logger);
    }
    p.init();
    this.properties.forEach((name, value) -> {
      if (this.userProperties) p.setUserProperty(name, value);
      else p.setProperty(name, value);
    });
    p.setUserProperty("ant.file", buildFile);
    this.project = p;
    ProjectHelper.configureProject(p, new File(buildFile));
  }

  /**
   * Runs the target, or the project's default target when it is empty or <code>null</code>.
   */
  public void runTarget(@Nullable String target) {
    Project p = this.project;
    if (p == null) throw new IllegalStateException("The runner must be initialised first");
    Throwable error = null;
    p.fireBuildStarted();
    try {
      p.executeTarget(target == null || target.isEmpty() ? p.getDefaultTarget() : target);
    } catch (RuntimeException | Error ex) {
      error = ex;
      throw ex;
    } finally {
      p.fireBuildFinished(error);
    }
  }

  /**
   * Releases the project.
   */
  public void destroy() {
    this.project = null;
    this.listeners.clear();
    this.properties.clear();
  }
}

package com.obvavik.publisher.ant;

import com.obvavik.publisher.ant.AntLogMessage.MessageType;
import com.obvavik.publisher.core.PublishThread;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * Hands the messages of an Ant build, at or under a log level, to its publish thread.
 */
public final class AntMessageListener implements BuildListener {

  private final PublishThread thread;

  /**
   * The Ant log level, such as {@link org.apache.tools.ant.Project#MSG_INFO}.
   */
  private final int level;

  public AntMessageListener(PublishThread thread, int level) {
    this.thread = thread;
    this.level = level;
  }

  @Override
  public void messageLogged(BuildEvent event) {
    if (event.getPriority() <= this.level) this.thread.pushAntLogMessage(new AntLogMessage(event));
  }

  @Override
  public void targetStarted(BuildEvent event) {
    target(MessageType.TARGETSTART, event);
  }

  @Override
  public void targetFinished(BuildEvent event) {
    target(MessageType.TARGETEND, event);
  }

  private void target(MessageType type, BuildEvent event) {
    if (type.getPriority() <= this.level)
      this.thread.pushAntLogMessage(new AntLogMessage(type, null, null, event.getTarget().getName(), null));
  }

  @Override
  public void buildStarted(BuildEvent event) {
    // Nothing
  }

  @Override
  public void buildFinished(BuildEvent event) {
    // Nothing: the publish thread writes the final status
  }

  @Override
  public void taskStarted(BuildEvent event) {
    // Nothing
  }

  @Override
  public void taskFinished(BuildEvent event) {
    // Nothing
  }
}

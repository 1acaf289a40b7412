package com.obvavik.publisher.exceptions;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a publish job is asked for a source that an unfinished job is already publishing.
 */
public final class AlreadyRunningException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The id, status and last message of the running job, when known.
   */
  private final @Nullable String jobId;
  private final @Nullable String status;
  private final @Nullable String lastMessage;

  public AlreadyRunningException(@Nullable String jobId, @Nullable String status, @Nullable String lastMessage) {
    super("This source is already being published by job " + jobId + " (status " + status + "): " + lastMessage);
    this.jobId = jobId;
    this.status = status;
    this.lastMessage = lastMessage;
  }

  public @Nullable String getJobId() {
    return this.jobId;
  }

  public @Nullable String getStatus() {
    return this.status;
  }

  public @Nullable String getLastMessage() {
    return this.lastMessage;
  }
}

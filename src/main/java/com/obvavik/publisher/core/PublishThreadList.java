package com.obvavik.publisher.core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The publish threads, found by their process id or by the key of their source; each also keeps
 * the root of its working folder. Every method is synchronized for concurrent requests.
 */
final class PublishThreadList {

  private record Entry(@Nullable String id, String key, PublishThread thread, @Nullable String workingRoot) {}

  private final Map<String, Entry> byId = new LinkedHashMap<>();

  private final Map<String, Entry> byKey = new HashMap<>();

  /**
   * Adds the thread, in place of any thread with the same id or key.
   */
  public synchronized void add(@Nullable String id, String key, PublishThread thread, @Nullable String workingRoot) {
    Entry entry = new Entry(id, key, thread, workingRoot);
    Entry old = this.byId.put(id, entry);
    if (old != null) this.byKey.remove(old.key(), old);
    old = this.byKey.put(key, entry);
    if (old != null) this.byId.remove(old.id(), old);
  }

  public synchronized boolean hasKey(String key) {
    return this.byKey.containsKey(key);
  }

  public synchronized @Nullable PublishThread getWithKey(String key) {
    Entry entry = this.byKey.get(key);
    return entry == null ? null : entry.thread();
  }

  public synchronized @Nullable PublishThread getWithID(@Nullable String id) {
    Entry entry = this.byId.get(id);
    return entry == null ? null : entry.thread();
  }

  public synchronized void removeWithKey(String key) {
    Entry entry = this.byKey.remove(key);
    if (entry != null) this.byId.remove(entry.id(), entry);
  }

  public synchronized void removeWithID(@Nullable String id) {
    Entry entry = this.byId.remove(id);
    if (entry != null) this.byKey.remove(entry.key(), entry);
  }

  /**
   * @return a copy of the process ids, in the order they were added
   */
  public synchronized List<String> getIDs() {
    return new ArrayList<>(this.byId.keySet());
  }

  /**
   * @return <code>true</code> if an unfinished thread has this path as the root of its working folder
   */
  public synchronized boolean hasWorkingFolder(String path) {
    return this.byId.values().stream().anyMatch(e -> !e.thread().isFinished()
        && e.workingRoot() != null && new File(e.workingRoot()).getAbsolutePath().equals(path));
  }
}

/*
 * Runs an Ant build file through PublishThread on its own platform thread, much as PublishManager
 * does. Each test then reads the XML from getMessages(true) and checks the final status: complete,
 * error or cancel. It also checks which messages appear at the chosen log level.
 */
package com.obvavik.publisher.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Ant builds through PublishThread, as PublishManager does.
 */
class PublishThreadTest {

  /**
   * ok, the default target, echoes "hello world" through the ps-name property passed in start,
   * plus a verbose echo. bad fails with "broken". slow echoes "started" and then sleeps 10 s.
   */
  private static final String BUILD = "<project default='ok'>"
      + "<target name='ok'><echo>hello ${ps-name}</echo><echo level='verbose'>detail</echo></target>"
      + "<target name='bad'><fail message='broken'/></target>"
      + "<target name='slow'><echo>started</echo>" + "<sleep milliseconds='200'/>".repeat(50) + "</target>"
      + "</project>";

  @TempDir
  Path dir;

  static String await(PublishThread thread) throws InterruptedException {
    // Waits at most 200 times 50 ms, about 10 s; the messages are returned even if the thread has
    // not finished, so a failing assertion shows them.
    for (int i = 0; i < 200 && !thread.isFinished(); i++) Thread.sleep(50);
    return thread.getMessages(true);
  }

  private PublishThread start(String target, String level) throws Exception {
    // Every call rewrites the same build.xml and uses the id t1.
    File script = Files.writeString(this.dir.resolve("build.xml"), BUILD).toFile();
    PublishThread thread = new PublishThread("t1", script, target, Map.of("ps-name", "world"));
    thread.setLogLevel(level);
    Thread.ofPlatform().start(thread);
    return thread;
  }

  @Test
  void buildCompletesWithItsMessagesAtTheLogLevel() throws Exception {
    // The empty target runs the default target ok; at info the verbose "detail" echo must not
    // appear, but at verbose it must.
    String xml = await(start("", "info"));
    assertTrue(xml.contains("<status>complete</status>"), xml);
    assertTrue(xml.contains("type=\"target-start\" target=\"ok\""), xml);
    assertTrue(xml.contains("task=\"echo\">hello world</message>"), xml);
    assertTrue(xml.contains("type=\"target-end\" target=\"ok\""), xml);
    assertFalse(xml.contains("detail"), xml);
    assertTrue(await(start("ok", "verbose")).contains(">detail</message>"));
  }

  @Test
  void failingTargetFails() throws Exception {
    String xml = await(start("bad", "info"));
    assertTrue(xml.contains("<status>error</status>"), xml);
    assertTrue(xml.contains("type=\"fail\">Publishing Failed"), xml);
    assertTrue(xml.contains("broken"), xml);
  }

  @Test
  void cancelStopsARunningBuild() throws Exception {
    PublishThread thread = start("slow", "info");
    // Waits for "started" so the cancel lands during the sleeps and not before the build has
    // begun.
    for (int i = 0; i < 100 && !thread.getMessages(true).contains("started"); i++) Thread.sleep(50);
    long begin = System.currentTimeMillis();
    thread.cancel();
    String xml = await(thread);
    assertTrue(xml.contains("<status>cancel</status>"), xml);
    // Two seconds is far under the 10 s of sleeps, so passing shows the build was stopped inside
    // its target.
    assertTrue(System.currentTimeMillis() - begin < 2000, "cancelled build ran on");
  }
}

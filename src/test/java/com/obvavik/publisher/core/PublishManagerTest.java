/*
 * Checks that PublishManager finds jobs by their source, given here as a map of ps- parameters.
 * While one job runs, a second publish of the same source must throw AlreadyRunningException, and
 * cancelling by source must stop the first job. When eight threads publish one source at the same
 * moment, exactly one may start. The manager is one shared instance, so each test cancels its jobs
 * by source before it ends.
 */
package com.obvavik.publisher.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs found by their source through PublishManager.
 */
class PublishManagerTest {

  private static final Map<String, String> SOURCE = Map.of("ps-host", "h", "ps-port", "80", "ps-groupFolder", "/g/slow");

  @TempDir
  Path dir;

  /**
   * The single target sleeps 200 ms fifty times, about 10 s, so a job is still running while the
   * test asserts; the file goes in this test's own temporary folder.
   */
  private File slowScript() throws Exception {
    return Files.writeString(this.dir.resolve("build.xml"),
        "<project default='slow'><target name='slow'>" + "<sleep milliseconds='200'/>".repeat(50) + "</target></project>").toFile();
  }

  @Test
  void sameSourceIsRefusedWhileRunningThenCancelledBySource() throws Exception {
    File script = slowScript();
    PublishManager manager = PublishManager.getInstance();
    manager.publish("m1", script, "", "info", false, SOURCE);
    // Same SOURCE under a new id m2, so the call must be refused, and the exception message must
    // name the running job m1.
    AlreadyRunningException ex = assertThrows(AlreadyRunningException.class,
        () -> manager.publish("m2", script, "", "info", false, SOURCE));
    assertTrue(ex.getMessage().contains("job m1"), ex.getMessage());
    assertTrue(manager.peek(null).get("m1").toString().contains("id=\"m1\""));

    manager.cancel(SOURCE);
    // Polls at most 100 times 50 ms, about 5 s, until peek reports m1 as cancelled.
    for (int i = 0; i < 100 && !manager.peek(null).get("m1").toString().contains("<status>cancel</status>"); i++) Thread.sleep(50);
    assertTrue(manager.getProgressMessage(SOURCE, true).toString().contains("<status>cancel</status>"));
    // Asked by source, the job still reports cancel; asked by its id m1, it is expected to answer
    // Not Running.
    assertTrue(manager.getProgressMessage("m1", true).toString().contains("Not Running"));
  }

  @Test
  void concurrentPublishesOfOneSourceStartOneJob() throws Exception {
    File script = slowScript();
    ExecutorService pool = Executors.newFixedThreadPool(8);
    for (int round = 0; round < 20; round++) {
      // Each round uses its own group folder, so a job left from an earlier round cannot refuse
      // this round's calls.
      Map<String, String> source = Map.of("ps-host", "h", "ps-port", "80", "ps-groupFolder", "/g/race" + round);
      // With eight parties and eight pool threads, every call waits here and all eight then
      // publish at once.
      CyclicBarrier barrier = new CyclicBarrier(8);
      List<Callable<Boolean>> calls = new ArrayList<>();
      for (int i = 0; i < 8; i++) {
        String id = "r" + round + "-" + i;
        calls.add(() -> {
          barrier.await();
          try {
            PublishManager.getInstance().publish(id, script, "", "info", false, source);
            return true;
          } catch (AlreadyRunningException ex) {
            return false;
          }
        });
      }
      int started = 0;
      for (Future<Boolean> call : pool.invokeAll(calls)) if (call.get()) started++;
      // The job is cancelled before the assertion, so it stops even when the round fails.
      PublishManager.getInstance().cancel(source);
      assertEquals(1, started, "round " + round);
    }
    pool.shutdown();
  }
}

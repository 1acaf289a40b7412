package com.obvavik.publisher.core;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs found by their source through PublishManager.
 */
class PublishManagerTest {

  private static final Map<String, String> SOURCE = Map.of("ps-host", "h", "ps-port", "80", "ps-groupFolder", "/g/slow");

  @TempDir
  Path dir;

  @Test
  void sameSourceIsRefusedWhileRunningThenCancelledBySource() throws Exception {
    File script = Files.writeString(this.dir.resolve("build.xml"),
        "<project default='slow'><target name='slow'>" + "<sleep milliseconds='200'/>".repeat(50) + "</target></project>").toFile();
    PublishManager manager = PublishManager.getInstance();
    manager.publish("m1", script, "", "info", false, SOURCE);
    AlreadyRunningException ex = assertThrows(AlreadyRunningException.class,
        () -> manager.publish("m2", script, "", "info", false, SOURCE));
    assertTrue(ex.getMessage().contains("job m1"), ex.getMessage());
    assertTrue(manager.peek(null).get("m1").toString().contains("id=\"m1\""));

    manager.cancel(SOURCE);
    for (int i = 0; i < 100 && !manager.peek(null).get("m1").toString().contains("<status>cancel</status>"); i++) Thread.sleep(50);
    assertTrue(manager.getProgressMessage(SOURCE, true).toString().contains("<status>cancel</status>"));
    assertTrue(manager.getProgressMessage("m1", true).toString().contains("Not Running"));
  }
}

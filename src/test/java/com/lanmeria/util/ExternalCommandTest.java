/*
 * Runs shell commands through ExternalCommand and checks how execute reports each outcome: a plain
 * return on success, and otherwise an ExternalCommandException that carries the command's error
 * output, keeps the IOException of a program that can't start, or says no command was set.
 */
package com.lanmeria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalCommandTest {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /**
   * Returns the exception execute throws and fails the test if it returns normally; the return
   * after fail is never reached.
   */
  private static ExternalCommandException failure(ExternalCommand command) {
    try {
      command.execute();
    } catch (ExternalCommandException e) {
      return e;
    }
    fail("the command should fail");
    return null;
  }

  @Test
  public void successfulCommandReturns() throws Exception {
    new ExternalCommand("true").execute();
  }

  @Test
  public void failingCommandGivesItsErrorOutput() {
    String message = failure(new ExternalCommand("ls /no-such-folder")).getMessage();
    assertTrue(message, message.contains("/no-such-folder"));
  }

  @Test(timeout = 20000)
  public void commandWithMoreErrorOutputThanAPipeHoldsFinishes() throws Exception {
    File script = _folder.newFile("noisy.sh");
    // Writes 200000 'e' characters to the error stream, 'done' to standard output, then exits 3;
    // the 200004-character message ending in 'done' shows all the error output is kept, and the
    // timeout catches a run that blocks on a full pipe.
    Files.write(script.toPath(), "head -c 200000 /dev/zero | tr '\\0' e >&2\necho done\nexit 3\n".getBytes());
    String message = failure(new ExternalCommand("sh " + script.getPath())).getMessage();
    assertTrue(message.endsWith("done"));
    assertEquals(200000 + "done".length(), message.length());
  }

  @Test
  public void commandThatCannotStartKeepsTheCause() {
    // The program can't be started, so the trace of the exception must include the IOException as
    // its cause.
    ExternalCommandException e = failure(new ExternalCommand("/no-such-program"));
    assertTrue(e.stackTraceAsString().contains("java.io.IOException"));
  }

  @Test
  public void commandMustBeSet() {
    assertEquals("Command String is not set", failure(new ExternalCommand()).getMessage());
  }
}

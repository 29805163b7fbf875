package com.lanmeria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExternalCommandTest {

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

  @Test
  public void commandThatCannotStartKeepsTheCause() {
    ExternalCommandException e = failure(new ExternalCommand("/no-such-program"));
    assertTrue(e.stackTraceAsString().contains("java.io.IOException"));
  }

  @Test
  public void commandMustBeSet() {
    assertEquals("Command String is not set", failure(new ExternalCommand()).getMessage());
  }
}

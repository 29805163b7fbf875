/*
 * Checks that a FileTransporter built on a file name receives that name as a File, and that send
 * takes a File but refuses any other object.
 */
package com.lanmeria.messaging.bif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class FileTransporterTest {

  @Test
  public void receivesItsFileAndSendsOnlyFiles() throws Exception {
    FileTransporter transporter = new FileTransporter("out.dat");
    assertEquals(new File("out.dat"), transporter.receive());
    transporter.send(new File("in.dat"));
    try {
      // A String is refused even when it names a file, and the exact message is asserted.
      transporter.send("in.dat");
      fail("a String is not a File");
    } catch (TransporterException e) {
      assertEquals("Object is not of type File", e.getMessage());
    }
  }
}

/*
 * Checks that ChainedException.stackTraceAsString prints the parent's trace first, then a 'Caused
 * Exception:' marker, then the outer exception's own trace.
 */
package com.lanmeria.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChainedExceptionTest {

  @Test
  public void parentTraceComesAheadOfItsOwn() {
    String trace = new ChainedException("outer", new IllegalStateException("inner")).stackTraceAsString();
    int parent = trace.indexOf("IllegalStateException: inner");
    int caused = trace.indexOf("Caused Exception:");
    int own = trace.indexOf("ChainedException: outer");
    // The whole trace is the failure message.
    assertTrue(trace, parent >= 0 && parent < caused && caused < own);
  }
}

package com.lanmeria.util;

import java.io.CharArrayWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An exception that can carry a parent exception whose stack trace is
 * printed ahead of its own.
 */
public class ChainedException extends Exception {

  //---------------------------------------------------------------------------
  // NEWLINE
  //---------------------------------------------------------------------------
  private static final String NEWLINE = System.getProperty("line.separator");

  //---------------------------------------------------------------------------
  // _reason
  //---------------------------------------------------------------------------
  private String _reason;

  /**
   * Default Constructor for ChainedException
   */
  public ChainedException() {
    super();
  }
  
  /**
   * String Constructor for ChainedException.
   */
  public ChainedException(String reason) {
    super();
    // The reason is kept here, not passed to super, so getMessage and getLocalizedMessage both
    // return it, or null when no reason is given.
    _reason = reason;
  }
  
  /**
   * Exception Constructor for ChainedException.
   */
  public ChainedException(Exception parent) {
    super();
    // The parent is not registered as the Throwable cause, so getCause() stays null and the parent
    // appears only through printParentStackTrace.
    _parent = parent;
  }
  
  /**
   * String and Exception Constructor for ChainedException.
   */
  public ChainedException(String reason, Exception parent) {
    super();
    _reason = reason;
    _parent = parent;
  }

  /**
   * Overrides Throwable getMessage().
   */
  public String getMessage() { return _reason; }
 
  /**
   * Overrides Throwable getLocalizedMessage().
   */
  public String getLocalizedMessage() { return _reason; }

  //--------------------------------------------------------------------------
  // _parent
  //--------------------------------------------------------------------------
  private Exception _parent;

  /**
   * Overrides Throwable printStackTrace().
   */  
  public void printStackTrace() {
    // Holding the stream's lock keeps the parent trace and this trace together when other threads
    // print to the same stream.
    synchronized (System.err) {
      printParentStackTrace(System.err);
      super.printStackTrace(System.err);
    }
  }

  /**
   * Overrides Throwable printStackTrace(PrintStream ps).
   */  
  public void printStackTrace(PrintStream ps) {
    synchronized (ps) {
      printParentStackTrace(ps);
      super.printStackTrace(ps);
    }
  }

  /**
   * Overrides Throwable printStackTrace(PrintWriter pw).
   */  
  public void printStackTrace(PrintWriter pw) {
    synchronized (pw) {
      printParentStackTrace(pw);
      super.printStackTrace(pw);
    }
  }

  /**
   * Returns the stack trace as a String.
   */
  public String stackTraceAsString() {
    CharArrayWriter cw = new CharArrayWriter();
    // The trace, with any parent trace ahead of it, is written into memory so it can be returned
    // as one String.
    printStackTrace(new PrintWriter(cw));
    return cw.toString();
  }
  
  /** 
   * Print Parent's Stack Trace to specified PrintStream.
   */
  private void printParentStackTrace(PrintStream ps) {
    // With no parent this still prints one empty line ahead of this exception's own trace.
    ps.println(getParentStackTrace());
  }
  
  /**
   * Print Parent's Stack Trace to specified PrintWriter.
   */
  private void printParentStackTrace(PrintWriter pw) {
    pw.println(getParentStackTrace());
  }
  
  /**
   * Returns a String representation of the Parent's StackTrace using a 
   * Character Array Writer
   */
  private String getParentStackTrace() {
    StringBuffer sb = new StringBuffer();
    if (_parent != null) {
      CharArrayWriter cw = new CharArrayWriter();
      PrintWriter pw = new PrintWriter(cw);
      // If the parent is itself a ChainedException, its own parent is printed before it, so the
      // oldest exception ends up at the top.
      _parent.printStackTrace(pw);
      sb.append(cw.toString())
        .append(NEWLINE);
      sb.append("Caused Exception:")
        .append(NEWLINE);
    }
    return sb.toString();
  }
    
  
  /**
   * Accesses the exception reason.
   */
  protected String getReason() { return _reason; }
}

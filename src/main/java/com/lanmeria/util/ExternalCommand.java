package com.lanmeria.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *
 * A class for generic execution of external commands.
 * <p/>
 *
 * Exceptions returned by this class will supply the command compound exception
 * as the message if the command returns a non-zero exit status - else, the
 * java exception message is passed.
 */

public class ExternalCommand {

  //-------------------------------------------------------------------------
  // _commandString
  //-------------------------------------------------------------------------
  private String _commandString = null;

  //-------------------------------------------------------------------------
  // Constructor
  //-------------------------------------------------------------------------

  /**
   * Constructor
   */
  public ExternalCommand() { }

  /**
   * Constructor - sets the externalcommand
   * @param commandString - The command to execute
   */
  public ExternalCommand(String commandString) {
    this._commandString = commandString;
  }

  /**
   * Retrieves the commandString.
   * @return - The commandString
   */
  public final String getCommandString() { return _commandString; }

  /**
   * Sets the commandString.
   * @param commandString - The commandString to set
   */
  public final void setCommandString(String commandString) {
    this._commandString = commandString;
  }

  /**
   * Executes the command and waits for it to finish.
   *
   * @throws ExternalCommandException on error condition
   */
  public void execute() throws ExternalCommandException {
    final Runtime rt = java.lang.Runtime.getRuntime();
    if (_commandString == null)
      throw new ExternalCommandException("Command String is not set");
    
    try {
      // exec(String) splits the command on whitespace without a shell, so quotes do not group
      // arguments and pipes or redirections arrive as plain arguments.
      final Process p = rt.exec(_commandString);
      try(BufferedReader outReader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        try(BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
          //---------------------------------------------------------------
          // Collect the command's output and error messages
          //---------------------------------------------------------------
          StringBuffer outbuf = new StringBuffer();
          String ln;
          // Standard error is read on its own thread while standard output is read here, so a
          // command that fills one pipe cannot block while the other is waited on.
          StringBuffer errbuf = new StringBuffer();
          IOException[] errFailure = new IOException[1];
          Thread errThread = new Thread(() -> {
            try {
              String errLn;
              while ((errLn = errReader.readLine ()) != null) {
                errbuf.append(errLn);
              }
            } catch (IOException e) {
              errFailure[0] = e;
            }
          });
          errThread.start();
          while ((ln = outReader.readLine()) != null) {
            // readLine drops line terminators, so collected lines run together with no separator.
            outbuf.append(ln);
          }
          errThread.join();
          if (errFailure[0] != null)
            throw errFailure[0];
          
          // Output from a command that exits with status 0 is discarded.
          int exitStatus = p.waitFor();
          if (exitStatus != 0) {
            // The error text comes first, then the output text: error "bad arg" and output "usage"
            // give "bad argusage".
            String message = errbuf.append(outbuf).toString();
            throw new ExternalCommandException(message);
          }
        }
      }
    }
    catch (IOException | InterruptedException ioe) {
      // A failure to start the command or an interrupted wait keeps the Java message and passes
      // the original exception as parent.
      throw new ExternalCommandException(ioe.getMessage(), ioe);
    } 
  }
}

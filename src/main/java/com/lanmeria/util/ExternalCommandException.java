package com.lanmeria.util;

/**
 * ExternalCommand exception
 */
public class ExternalCommandException extends ChainedException {
  public ExternalCommandException(String reason) {
    super(reason);
  }

  /**
   * Keeps the exception that stopped the command from starting or finishing as the parent.
   */
  public ExternalCommandException(String reason, Exception parent) {
    super(reason, parent);
  }
}

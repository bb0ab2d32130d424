/*
 * A RemoteServerException that carries a message but sets no error code. The no-argument
 * constructor passes a null message.
 */
package com.elrador.exceptions;

public class FileNotAvailableException  extends RemoteServerException {
  private static final long serialVersionUID = 1L;
  public FileNotAvailableException(String message) {
    super(message);
  }
  
  public FileNotAvailableException() {
    this(null);
  }
}

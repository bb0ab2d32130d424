/*
 * An IOException that pairs a message with an integer error code, fixed when the exception is
 * built. Subclasses either pass their own code or fall back to CODE_NOT_SET, which starts at zero.
 * errorCode() reads the code back, so callers can branch on it without checking the subclass.
 */
package com.elrador.exceptions;

import java.io.IOException;

public class RemoteServerException extends IOException {
  private static final long serialVersionUID = 1L;
  private final int errorCode;
  
  public static int CODE_NOT_SET = 0;
  
  public RemoteServerException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }
  
  public RemoteServerException(String message) {
    this(message, CODE_NOT_SET);
  }
  
  public RemoteServerException() {
    this(null, CODE_NOT_SET);
  }
  
  public int errorCode() {
    return errorCode; 
  }
}

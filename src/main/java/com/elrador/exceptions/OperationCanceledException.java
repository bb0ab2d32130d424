/*
 * A RemoteServerException that carries a message and leaves its error code at CODE_NOT_SET.
 */
package com.elrador.exceptions;

public class OperationCanceledException extends RemoteServerException {  
  private static final long serialVersionUID = -4933773543439591659L;
  public OperationCanceledException(String message) {
    super(message);
  }
}

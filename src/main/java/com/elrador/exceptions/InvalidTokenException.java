/*
 * A RemoteServerException whose error code is always 403, with a message from the caller.
 */
package com.elrador.exceptions;

public class InvalidTokenException extends RemoteServerException {
  private static final long serialVersionUID = 6760398794242565612L;

  public InvalidTokenException(String message) {
    super(message, 403);
  }
}

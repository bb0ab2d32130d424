/*
 * A checked exception that carries only a message. It is the base type for MediaNoSpaceException.
 */
package com.elrador.exceptions;

public class MediaException extends Exception {
  private static final long serialVersionUID = -820712822952754937L;

  public MediaException(String message) {
    super(message);
  }
}

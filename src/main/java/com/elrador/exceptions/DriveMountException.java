/*
 * An IOException subtype that carries only a message. The no-argument constructor passes a null
 * message.
 */
package com.elrador.exceptions;

import java.io.IOException;

public class DriveMountException extends IOException {
  private static final long serialVersionUID = 1L;
  public DriveMountException(String message) {
    super(message);
  }

  public DriveMountException() {
    this(null);
  }
}

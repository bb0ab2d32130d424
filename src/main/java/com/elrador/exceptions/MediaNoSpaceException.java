/*
 * A MediaException subtype that adds nothing beyond passing its message up.
 */
package com.elrador.exceptions;

public class MediaNoSpaceException extends MediaException {
  private static final long serialVersionUID = 592792330674211382L;

  public MediaNoSpaceException(String message) {
    super(message);
  }
}

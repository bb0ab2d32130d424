/*
 * An IOException subtype that carries only a message. It is not a RemoteServerException, so it has
 * no error code.
 */
package com.elrador.exceptions;

import java.io.IOException;

public class ServerTimeoutException extends IOException {  
  private static final long serialVersionUID = 4491111481548671218L;
  public ServerTimeoutException(String message) {
    super(message);
  }
}

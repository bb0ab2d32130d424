/*
 * A RemoteServerException whose error code is always 507, with a message from the caller.
 */
package com.elrador.exceptions;

public class QuotaException extends RemoteServerException {
  private static final long serialVersionUID = 7627600908354284407L;
  public QuotaException(String message) {
    super(message, 507);
  }
}

/*
 * A checked exception that carries a message. Without arguments it uses an empty, non-null
 * message.
 */
package com.elrador.exceptions;

public class UserException extends Exception {
  private static final long serialVersionUID = 73167635146997622L;
  public UserException(String message) {
    super(message);
  }
  
  public UserException() {
    super("");
  }
}

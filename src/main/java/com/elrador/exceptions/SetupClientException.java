/*
 * A checked exception, not an IOException, that carries only a message.
 */
package com.elrador.exceptions;

public class SetupClientException extends Exception {
  private static final long serialVersionUID = 1251902851509528245L;

  public SetupClientException(String message) {
    super(message);
  }
}

/*
 * A checked exception that carries a message. Without arguments it passes an empty message, so
 * getMessage() does not return null.
 */
package com.elrador.exceptions;

public class SettingsValidationException extends Exception {
  private static final long serialVersionUID = -755027550598366430L;
  public SettingsValidationException(String message) {
    super(message);
  }
  
  public SettingsValidationException() {
    super("");
  }
}

/*
 * A checked exception that carries a message. The no-argument form passes an empty message, so
 * getMessage() does not return null.
 */
package com.elrador.exceptions;

public class SettingsApplyFailedException extends Exception {
  private static final long serialVersionUID = 5056806022977053796L;
  public SettingsApplyFailedException(String message) {
    super(message);
  }
  
  public SettingsApplyFailedException() {
    super("");
  }
}

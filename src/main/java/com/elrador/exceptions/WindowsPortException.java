/*
 * A checked exception, outside the IOException types here, that carries only a message.
 */
package com.elrador.exceptions;

public class WindowsPortException extends Exception {
  private static final long serialVersionUID = -1072781532773672349L;
  
  public WindowsPortException(String message) {
    super(message);
  }
}

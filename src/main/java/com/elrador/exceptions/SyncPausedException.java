/*
 * A checked exception that can be built with or without a message. The no-argument form leaves the
 * message null.
 */
package com.elrador.exceptions;

public class SyncPausedException extends Exception {
  private static final long serialVersionUID = -6179120779796424699L;
  public SyncPausedException() {
    super();
  }
  
  public SyncPausedException(String message) {
    super(message);
  }
}

/*
 * Callback that Application.dispatchEvent calls for every broadcast application Event.
 */
package com.elrador.app;

public interface EventListener {
    public void onApplicationEvent(Application.Event event);
}

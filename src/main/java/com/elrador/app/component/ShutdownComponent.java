package com.elrador.app.component;

/**
 * A part of the application that Application shuts down, in the order it was added.
 */
public interface ShutdownComponent {
    /**
     * A thrown ComponentException is logged, and the remaining components still shut down.
     */
    public void shutdown() throws ComponentException;
}

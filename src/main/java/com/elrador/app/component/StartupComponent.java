package com.elrador.app.component;

/**
 * A part of the application that Application starts, in the order it was added.
 */
public interface StartupComponent {
    /**
     * A thrown ComponentException is logged and the next component starts. A ShutdownRequest ends
     * the program.
     */
    public void startup() throws ComponentException;
}

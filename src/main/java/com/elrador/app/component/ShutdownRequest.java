package com.elrador.app.component;

/**
 * Thrown by a starting component that asks the application to shut down.
 */
public class ShutdownRequest extends ComponentException {
    private static final long serialVersionUID = 1L;

    /**
     * Application logs the message and shuts the program down.
     */
    public ShutdownRequest(String message) {
        super(message);
    }
}

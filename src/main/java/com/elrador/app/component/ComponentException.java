package com.elrador.app.component;

/**
 * Thrown by a component that failed to start up or shut down.
 */
public class ComponentException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Application logs it and goes on with the next component.
     */
    public ComponentException(String message) {
        super(message);
    }

    public ComponentException(Throwable cause) {
        super(cause);
    }
}

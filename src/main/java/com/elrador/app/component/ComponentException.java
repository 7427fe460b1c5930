package com.elrador.app.component;

/** A component failed to start or to shut down. */
public class ComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    public ComponentException(String message) {
        super(message);
    }

    public ComponentException(Throwable t) {
        super(t);
    }

    public ComponentException(String message, Throwable t) {
        super(message, t);
    }
}

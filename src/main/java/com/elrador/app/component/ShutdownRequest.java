package com.elrador.app.component;

/** Thrown by a starting component to ask Application to shut down instead of going on. */
public class ShutdownRequest extends ComponentException {

    private static final long serialVersionUID = 1L;

    public ShutdownRequest(String message) {
        super(message);
    }
}

/*
 * Checked exception type that carries an optional message and cause through the four standard
 * Exception constructors.
 */
package com.elrador.exceptions;

public class TranscodeException extends Exception {

    private static final long serialVersionUID = -5753919440394222171L;

    public TranscodeException() {
        super();
    }

    public TranscodeException(String message) {
        super(message);
    }

    public TranscodeException(Throwable t) {
        super(t);
    }

    public TranscodeException(String message, Throwable t) {
        super(message, t);
    }
}

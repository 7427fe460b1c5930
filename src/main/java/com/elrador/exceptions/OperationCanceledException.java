package com.elrador.exceptions;

import java.io.IOException;

/**
 * An upload or transfer was paused or cancelled.
 */
public class OperationCanceledException extends IOException {

    private static final long serialVersionUID = 1L;

    public OperationCanceledException(String message) {
        super(message);
    }
}

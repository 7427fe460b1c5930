package com.elrador.exceptions;

import java.io.IOException;

/**
 * The drive could not be mounted.
 */
public class DriveMountException extends IOException {

    private static final long serialVersionUID = 1L;

    public DriveMountException(String message) {
        super(message);
    }
}

package com.elrador.exceptions;

import java.io.IOException;

/**
 * The remote service could not be reached or answered with an error.
 */
public class RemoteServerException extends IOException {

    private static final long serialVersionUID = 1L;

    public RemoteServerException() {
        super();
    }

    public RemoteServerException(String message) {
        super(message);
    }
}

/*
 * A RemoteServerException for an offline service, so handlers of remote failures also catch it.
 */
package com.elrador.exceptions;

/**
 * The remote service is offline.
 */
public class ServerOfflineException extends RemoteServerException {

    private static final long serialVersionUID = 1L;

    public ServerOfflineException(String message) {
        super(message);
    }
}

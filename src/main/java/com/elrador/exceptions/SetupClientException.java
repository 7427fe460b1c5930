package com.elrador.exceptions;

/**
 * The setup of the client failed.
 */
public class SetupClientException extends Exception {

    private static final long serialVersionUID = 1L;
}

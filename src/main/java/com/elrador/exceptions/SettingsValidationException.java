package com.elrador.exceptions;

/**
 * A settings page holds values that are not valid.
 */
public class SettingsValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SettingsValidationException(String message) {
        super(message);
    }
}

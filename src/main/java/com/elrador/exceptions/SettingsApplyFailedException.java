package com.elrador.exceptions;

/**
 * Settings could not be applied.
 */
public class SettingsApplyFailedException extends Exception {

    private static final long serialVersionUID = 1L;
}

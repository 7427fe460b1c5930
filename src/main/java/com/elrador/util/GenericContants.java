package com.elrador.util;

public class GenericContants {
    /**
     * Whether iTunes copies files into its own folder when they are added to its library.
     * NOT_FOUND means the setting could not be read.
     */
    public enum ITunesCopySettings {
        NOT_FOUND,
        COPY,
        NOT_COPY
    }
}

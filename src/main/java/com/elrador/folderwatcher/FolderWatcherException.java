/*
 * Checked exception whose message explains why a folder cannot be watched.
 */
package com.elrador.folderwatcher;

/**
 * Exception class for folder watching.
 *
 */
public class FolderWatcherException extends Exception {
    private static final long serialVersionUID = 9096550699581330332L;

    public FolderWatcherException(String msg) {
      super(msg);    
    }
}

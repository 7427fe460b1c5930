package com.elrador.filesystem;

/**
 * Constants shared by the file system code.
 */
public class Constants {

    /** A change made to a file outside of the drive, reported to the shell. */
    public enum ExternalFsAction {
        ADDED, REMOVED, MODIFIED
    }
}

package com.elrador.util;

public class Constants {
    /**
     * Progress of a one-time command, such as the application's shutdown.
     */
    public enum CmdState {
        NOT_STARTED,
        IN_PROCESS,
        DONE
    }
}

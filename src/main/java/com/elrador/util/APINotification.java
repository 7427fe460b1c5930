package com.elrador.util;

/**
 * Holder for messages the service sends to the user. It holds none yet; SyncManager only makes
 * sure the singleton exists before its tasks start.
 */
public class APINotification {
    private static APINotification instance;

    private APINotification() {
    }

    public static synchronized APINotification getInstance() {
        if (instance == null) {
            instance = new APINotification();
        }
        return instance;
    }
}

package com.elrador;

/**
 * Stands in for the Windows-only native calls about installed media programs (iTunes, Picasa).
 * Off Windows none of them is installed, so every query answers "not installed" and launching
 * does nothing.
 */
public class WindowsAPI {

    public static boolean isITunesInstalled() {
        return false;
    }

    public static boolean isPicasaInstalled() {
        return false;
    }

    public static boolean isAppRunning(int app) {
        return false;
    }

    public static String pathToItunesExe() {
        return null;
    }

    public static void launchApplication(String path, String args) {
    }
}

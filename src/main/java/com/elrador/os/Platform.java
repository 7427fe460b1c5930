package com.elrador.os;

/**
 * Tells which operating system the client runs on, from the os.name and os.version properties.
 */
public class Platform {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /**
     * Windows Vista is version 6.0, so any Windows with a major version of 6 or more.
     */
    public static boolean isWindowsVistaOrHigher() {
        if (!isWindows()) {
            return false;
        }
        String version = System.getProperty("os.version", "0");
        try {
            return Integer.parseInt(version.split("\\.")[0]) >= 6;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

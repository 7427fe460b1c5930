package com.elrador.ui;

/**
 * Formatting helpers for text shown in the UI.
 */
public class UIHelper {

    private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB" };

    /**
     * Returns a readable size with one decimal, such as "1.5 GB".
     */
    public static String readableBytes(long bytes) {
        return readableBytes(bytes, 1);
    }

    /**
     * Returns a readable size in 1024-steps with the given number of decimals. Plain bytes get no
     * decimals, and a negative value keeps its sign: -1536 with one decimal gives "-1.5 KB".
     */
    public static String readableBytes(long bytes, int decimals) {
        double value = Math.abs((double) bytes);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (bytes < 0) {
            value = -value;
        }
        return String.format("%." + (unit == 0 ? 0 : decimals) + "f %s", value, UNITS[unit]);
    }
}

/*
 * Keeps the user's transfer throttling choices: an automatic mode with a scale factor, and fixed
 * caps for upload and download. Each getter reads prefs with a default: automatic mode off, the
 * factor at its maximum and both caps at 0. Only the bandwidth setters can write prefs out at
 * once; the other setters just put the value.
 */
package com.elrador.configuration;

/**
 * Transfer speed limits kept in prefs under "speed.". Bandwidths are bytes per second; 0 means
 * unthrottled.
 */
public class SpeedSettings extends Settings {

    /**
     * The bounds of the scale factor, 1 to 10, are fixed here and are never stored.
     */
    public static int getMinimumAutomaticScaleFactor() {
        return 1;
    }

    public static int getMaximumAutomaticScaleFactor() {
        return 10;
    }

    public static boolean getAutomaticMode() {
        return prefs.getBoolean("speed.automaticMode", false);
    }

    public static void setAutomaticMode(boolean automatic) {
        prefs.putBoolean("speed.automaticMode", automatic);
    }

    public static int getAutomaticScaleFactor() {
        // Until a factor is stored, the maximum applies, so a fresh install reads 10.
        return prefs.getInt("speed.automaticScaleFactor", getMaximumAutomaticScaleFactor());
    }

    public static void setAutomaticScaleFactor(int factor) {
        prefs.putInt("speed.automaticScaleFactor", factor);
    }

    public static long getMaxDownloadBandwidth() {
        return prefs.getLong("speed.maxDownloadBandwidth", 0);
    }

    public static void setMaxDownloadBandwidth(long bytesPerSecond) {
        // The short form passes false, so the new cap stays unsaved until something calls save().
        setMaxDownloadBandwidth(bytesPerSecond, false);
    }

    /**
     * @param save whether to write the prefs out at once
     */
    public static void setMaxDownloadBandwidth(long bytesPerSecond, boolean save) {
        prefs.putLong("speed.maxDownloadBandwidth", bytesPerSecond);
        if (save) {
            save();
        }
    }

    public static long getMaxUploadBandwidth() {
        return prefs.getLong("speed.maxUploadBandwidth", 0);
    }

    public static void setMaxUploadBandwidth(long bytesPerSecond) {
        // Like the download setter, the short form defers the write by passing false.
        setMaxUploadBandwidth(bytesPerSecond, false);
    }

    /**
     * @param save whether to write the prefs out at once
     */
    public static void setMaxUploadBandwidth(long bytesPerSecond, boolean save) {
        prefs.putLong("speed.maxUploadBandwidth", bytesPerSecond);
        if (save) {
            save();
        }
    }
}

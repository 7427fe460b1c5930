/*
 * Static getters and setters for miscellaneous flags and values kept in the prefs store inherited
 * from Settings, each under a misc.* key with a default used when nothing is stored.
 * getMachineUUID generates and saves an identifier the first time it is read. setSyncPlaylists
 * also refreshes playlist importer registration after writing. The other methods read, write or
 * remove one key and never call save, and the audio flag formats a drive name into its key.
 */
package com.elrador.configuration;

import com.elrador.media.itunes.PlaylistManager;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class MiscSettings extends Settings {

    private static final String NULL_MODE = "misc.inNullMode";

    /**
     * Formatted with a drive name so each drive keeps its own flag; drive Music gives
     * misc.Music.hasAudio.
     */
    private static final String HAS_AUDIO = "misc.%s.hasAudio";

    private static final String HAS_CRITICAL_ERRORS = "misc.hasCriticalErrors";

    private static final String CRITICAL_ERRORS_LAST_REPORTED = "misc.criticalErrorsLastReported";

    private static final String HAS_DESKTOP = "misc.hasDesktop";

    private static final String ALWAYS_CHUNK = "misc.alwaysChunk";

    private static final String DB_MIGRATED = "misc.DBMigrated";

    private static final String NO_UI = "misc.noUI";

    private static final String DRIVE_TO_MOUNT = "misc.driveToMount";

    private static final String SYNC_PLAYLISTS = "misc.syncPlaylists";

    private static final String SKIP_UPDATE_VERSION = "misc.skipUpdateVersion";

    private static final String MACHINE_UUID = "misc.machineUUID";
    
    private static final String DOWNLOAD_METADATA_CHUNKS = "misc.downloadMetadataChunks";


    public static boolean getInNullMode() {
        return prefs.getBoolean(NULL_MODE, false);
    }

    public static void setInNullMode(boolean inNullMode) {
        prefs.putBoolean(NULL_MODE, inNullMode);
    }

    public static boolean getHasAudio(String driveName) {
        return prefs.getBoolean(String.format(HAS_AUDIO, driveName), false);
    }

    public static void setHasAudio(String driveName, boolean hasMusic) {
        prefs.putBoolean(String.format(HAS_AUDIO, driveName), hasMusic);
    }

    /**
     * With the key removed, getHasAudio falls back to false for that drive.
     */
    public static void removeHasAudio(String driveName) {
        prefs.remove(String.format(HAS_AUDIO, driveName));
    }

    public static boolean hasOtherDesktop() {
        return prefs.getBoolean(HAS_DESKTOP, false);
    }

    public static void setHasOtherDesktop(boolean hasOtherDesktop) {
        prefs.putBoolean(HAS_DESKTOP, hasOtherDesktop);
    }

    public static long getTempServerSize() {
        return prefs.getLong("misc.tempServerSize", 0);
    }

    public static void setTempServerSize(long size) {
        prefs.putLong("misc.tempServerSize", size);
    }

    public static void setDiskQuota(long quota) {
        prefs.putLong("misc.diskQuota", quota);
    }

    public static long getDiskQuota() {
        // Defaults to 100 GiB, which is 100 * 1024^3 = 107,374,182,400 bytes. The L suffix keeps
        // the product in long arithmetic, since it exceeds the int range.
        return prefs.getLong("misc.diskQuota", 100L * 1024 * 1024 * 1024);
    }

    public static long getTempSpaceLeft() {
        return prefs.getLong("misc.tempSpaceLeft", 0);
    }

    public static void setTempSpaceLeft(long space) {
        prefs.putLong("misc.tempSpaceLeft", space);
    }

    public static boolean getHasCriticalErrors() {
        return prefs.getBoolean(HAS_CRITICAL_ERRORS, false);
    }

    public static void setHasCriticalErrors(boolean hasCriticalErrors) {
        prefs.putBoolean(HAS_CRITICAL_ERRORS, hasCriticalErrors);
    }

    public static long getLastErrorReportTimeInSec() {
        // Returns 0 until a report time has been stored.
        return prefs.getLong(CRITICAL_ERRORS_LAST_REPORTED, 0);
    }

    public static void setLastErrorReportTimeInSec(long t) {
        prefs.putLong(CRITICAL_ERRORS_LAST_REPORTED, t);
    }

    public static boolean getAlwaysChunk() {
        return prefs.getBoolean(ALWAYS_CHUNK, false);
    }

    public static void setAlwaysChunk(boolean alwaysChunk) {
        prefs.putBoolean(ALWAYS_CHUNK, alwaysChunk);
    }

    public static boolean getDBMigrated() {
        return prefs.getBoolean(DB_MIGRATED, false);
    }

    public static void setDBMigrated(boolean migrated) {
        prefs.putBoolean(DB_MIGRATED, migrated);
    }

    public static boolean getNoUI() {
        return prefs.getBoolean(NO_UI, false);
    }

    public static void setNoUI(boolean noUI) {
        prefs.putBoolean(NO_UI, noUI);
    }

    public static String getDriveToMount() {
        // Returns Z when no drive letter has been stored.
        return prefs.get(DRIVE_TO_MOUNT, "Z");
    }

    public static void setDriveToMount(String driveToMount) {
        prefs.put(DRIVE_TO_MOUNT, driveToMount);
    }

    public static void setSyncPlaylists(boolean value) {
        // The value is written first, so the importer registration is refreshed only after the new
        // setting is in prefs.
        prefs.putBoolean(SYNC_PLAYLISTS, value);
        // handle enable/disable playlists
        PlaylistManager.getInstance().handleImporterRegistration();
    }

    public static boolean getSyncPlaylists() {
        // default to sync playlists iff not on the Virga GUI
        return prefs.getBoolean(SYNC_PLAYLISTS, !AppSettings.isVirgaApp());
    }

    public static void setSkipUpdateVersion(float version) {
        prefs.putFloat(SKIP_UPDATE_VERSION, version);
    }

    public static float getSkipUpdateVersion() {
        // Returns 0 when no skipped version has been stored.
        return prefs.getFloat(SKIP_UPDATE_VERSION, 0);
    }

    public static void setMachineUUID(String uuid) {
        prefs.put(MACHINE_UUID, uuid);
    }
    
    public static String getMachineUUID() {
        // Null and empty both count as missing. A random UUID is then generated, stored and saved
        // at once, so later calls and later runs get the same value.
        String uuid = prefs.get(MACHINE_UUID, null);
        if (StringUtils.isEmpty(uuid)) {
            // create a new UUID if none is stored yet
            uuid = UUID.randomUUID().toString();
            prefs.put(MACHINE_UUID, uuid);
            save();
        }
        return uuid;
    }

    public static void setDownloadMetadataChunks(boolean value) {
    	prefs.putBoolean(DOWNLOAD_METADATA_CHUNKS, value);
    }
    
    public static boolean getDownloadMetadataChunks() {
    	// Defaults to false when nothing is stored.
    	return prefs.getBoolean(DOWNLOAD_METADATA_CHUNKS, false);
    }
}

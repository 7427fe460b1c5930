package com.elrador.configuration;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.local.server.LocalServer;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.programs.Picasa;
import com.elrador.transactions.ComputerNamingOperation;
import com.elrador.util.AppUtil;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class AppSettings extends Settings {
    protected static I18n i18n = I18nFactory.getI18n(
        AppSettings.class,
        "com.elrador.i18n.Messages"
    );

    // One week in milliseconds
    public static long QUOTA_REFRESH_PERIOD = 604800000L;
    /**
     * A refresh that leaves more than this many refreshes within QUOTA_REFRESH_PERIOD turns quota
     * refresh off.
     */
    public static long QUOTA_REFRESH_ALLOWED = 3;

    /**
     * -1 means no drive-file writer is registered with RunnableManager.
     */
    private static long driveCheckRunnableId = -1;
    private static File configDir = null;
    private static File localConfigDir = null;
    private static String debugHost = null;
    private static String relayHost = null;

    private static String installFromZip = "app.installFromZip";
    private static String appLauncherPath = "app.launcherPath";
    private static String appResourcePath = "app.resourcesPath";
    private static String useUidMountStyle = "app.uidMountStyle";
    private static String mountFailed = "app.mountFailed";

    private static boolean runningDebugger = false;

    private static Log log = LogFactory.getLog("com.elrador.configuration.AppSettings");

    /**
     * Sets the host that the client should talk to when it is in "debug" mode
     *
     * @param host Host that the client should talk to when it is in "debug" mode
     */
    public static void setDebugHost(String host) {
        // Passing null selects localhost:3000 instead of leaving debug mode, so after any call
        // isDebugMode() returns true.
        if (host == null) {
            host = "localhost:3000";
        }
        debugHost = host;
    }

    /**
     * Sets the host that the client should use when rewriting urls for the relay
     *
     * @param host Host that the client should use when rewriting urls for the relay
     */
    public static void setRelayHost(String host) {
        relayHost = host;
    }

    /**
     * Returns the host that the client should talk to when it is in "debug" mode
     *
     * @return Host that the client should talk to when it is in "debug" mode
     */
    public static String getDebugHost() {
        return debugHost;
    }

    public static String getRelayHost() {
        return relayHost;
    }


    /**
     * Returns true if the client is connecting to its "debug" host instead of its production host
     *
     * @return True if the client is connecting to its "debug" host instead of its production host
     */
    public static boolean isDebugMode() {
        // Debug mode depends only on whether setDebugHost has been called, not on any stored
        // preference.
        return (debugHost != null);
    }

    public static boolean isVirgaApp() {
        return GeneralConfig.getFlavor().equalsIgnoreCase("virga");
    }

    public static void setRunningDebugger(boolean isRunningDebugger) {
        runningDebugger = isRunningDebugger;
    }

    public static boolean isRunningDebugger() {
        return runningDebugger;
    }


    public static boolean isFolderLinkingEnabled() {
        return true;
    }

    /**
     * Returns true if the client has been launched at least once before
     *
     * @return True if the client has been launched at least once before
     */
    public static boolean isInitialized() {
        // Any stored value counts as initialized, not only "yes".
        return prefs.get("app.initialized", null) != null;
    }

    /**
     * Marks the client as having been launched.
     */
    public static void setInitialized() {
        prefs.put("app.initialized", "yes");
    }

    /**
     * Sets whether the welcome text message was deleted
     *
     * @param hasWelcomeTxt True means the welcome text message was deleted
     */
    public static void setDeleteWelcome(boolean hasWelcomeTxt) {
        prefs.putBoolean("app.haswelcometxt", hasWelcomeTxt);
    }

    /**
     * Returns true if the welcome text message was deleted for the current user
     *
     * @return True if the welcome text message was deleted for the current user, or false otherwise
     */
    public static boolean getDeleteWelcome() {
        return prefs.getBoolean("app.haswelcometxt", false);
    }

    /**
     * Returns the name of the Application
     *
     * @return the name of the Application
     */
    public static String getAppName() {
        return GeneralConfig.getName();
    }

    /**
     * Returns whether a third party installed us
     *
     * @return True if a third party installed us
     */
    public static boolean getThirdParty() {
        return prefs.getBoolean("app.thirdparty", false);
    }

    /**
     * Sets whether a third party installed us
     *
     * @param isThirdParty Whether a third party installed us
     */
    public static void setThirdParty(boolean isThirdParty) {
        prefs.putBoolean("app.thirdparty", isThirdParty);
    }


    public static String getAppLauncherName() {
        return "zumolauncher";
    }

    /**
     * Returns the domain being used to connect to the server that the client currently intends to
     * use.
     *
     * @return The domain being used to connect to the server that the client currently intends to use
     */
    public static String getCurrentDomain() {
        if (isDebugMode()) {
            return getDebugHost();
        } else {
            return GeneralConfig.getServer();
        }
    }

    public static void setCurrentDomain(String domain) {
        prefs.put("app.currentDomain", domain);
    }

    /**
     * Returns the system's configuration directory for java stuff or writes it to disk if it
     * does not already exist.
     *
     * @return The system's configuration directory for java stuff
     */
    public static synchronized File getConfigDirectory() {
        return getConfigDirectory(isDebugMode());
    }

    public static synchronized File getConfigDirectory(boolean debugMode) {
        // The first resolved directory is cached for the rest of the process. After that, the
        // debugMode argument has no effect.
        if (configDir != null) {
            return configDir;
        }

        configDir = getConfigDirectoryFor(debugMode);
        // The directory is created on first use, so callers can build file paths under it right
        // away.
        configDir.mkdirs();

        return configDir;
    }

    /**
     * The config directory for the given mode, without the cache.
     */
    private static File getConfigDirectoryFor(boolean debugMode) {
        File configDir;
        String userHome = System.getProperty("user.home");
        if (debugMode) {
            // In debug mode every platform uses the hidden folder ~/.<app name>.
            configDir = new File(userHome, "." + GeneralConfig.getName());
        } else if (Platform.isMacOS()) {
            // ~/Library/Application Support/<app name>
            configDir = new File(new File(new File(userHome, "Library"),
                    "Application Support"), GeneralConfig.getName());
        } else if (Platform.isLinux()) {
            configDir = new File(new File(new File(userHome, ".local"), "share"), GeneralConfig.getName());
        } else {
            // Windows
            String appDataEnv = System.getenv("appdata");
            // If the appdata environment variable is not set, the fallback is "Application Data"
            // under the user's home directory.
            if (appDataEnv == null) {
                // Default appdata location
                configDir = new File(new File(userHome, "Application Data"),
                        GeneralConfig.getName());
            } else {
                configDir = new File(appDataEnv, GeneralConfig.getName());
            }
        }

        return configDir;
    }

    public static synchronized File getLocalConfigDirectory() {
        if (localConfigDir != null) {
            return localConfigDir;
        }

        String localAppDataEnv = NativeHelper.getLocalConfigDir();

        // If the native helper gives null or an empty string, the local directory is the same as
        // the roaming config directory.
        if (localAppDataEnv == null || localAppDataEnv.length() == 0) {
            localConfigDir = AppSettings.getConfigDirectory();
        } else {
            localConfigDir = new File(localAppDataEnv, GeneralConfig.getName());
        }

        localConfigDir.mkdirs();

        return localConfigDir;
    }

    public static File getUpdateDirectory() {
        File dir = new File(AppSettings.getConfigDirectory(), "updates");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getAppTempDir() {
        File dir = new File(AppSettings.getLocalConfigDirectory(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getAppInstallDir() {
        File dir = new File(getLocalConfigDirectory(), "app");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getWindowsDriverPath() {
        return ResourceHelper.findResource("cbfs.sys").getAbsolutePath();
    }

    public static File getDBDirectory() {
        return new File(new File(getConfigDirectory(), "db"), "data");
    }

    /**
     * Retrieves the port to which the (non-mapped) app should attempt to connect
     *
     * @param key
     * @return Port to which the (non-mapped) app should attempt to connect
     */
    public static int getServerPort(String key) {
        // The port is stored as a string but read with getInt. It returns 0 when unset.
        return prefs.getInt("app.server." + key + ".port", 0);
    }

    /**
     * Set the port on which the app is running.
     *
     * @param key
     * @param port
     */
    public static void setServerPort(String key, int port) {
        prefs.put("app.server." + key + ".port", Integer.toString(port));
    }

    /**
     * Returns the local path that the WebDAV filesystem for the specified drive has been mounted to.
     * Generally, this is a drive letter.
     *
     * @param key Name of the drive in the user's filesystem
     * @return The local path that the WebDAV filesystem for the specified drive has been mounted to.
     */
    public static String getMountedDrive(String key) {
        if (key != null) {
            return prefs.get("app.mountedDrive." + key, null);
        }
        return null;
    }

    /**
     * Returns the name of drive with this mounting point
     *
     * @param key Mounting point
     * @return The name of the drive
     */
    public static String getDriveName(String key) {
        if (key != null) {
            return prefs.get("app.driveName." + key, null);
        }
        return null;
    }

    /**
     * Sets the local path that the WebDAV filesystem for the specified drive has been mounted to
     * Generally, this is a drive letter.
     *
     * @param key          Name of the drive in the user's filesystem
     * @param mountedDrive The local path that the WebDAV filesystem for the specified drive has been mounted to
     */
    public static void setMountedDrive(String key, String mountedDrive) {
        // Any earlier drive-file writer is cancelled before the mapping changes, so at most one is
        // ever registered, even when the drive is being cleared.
        if (driveCheckRunnableId != -1) {
            RunnableManager.getInstance().unregisterRunnable(driveCheckRunnableId);
            driveCheckRunnableId = -1;
        }

        if (mountedDrive != null) {
            prefs.put("app.mountedDrive." + key, mountedDrive);
            // This is the reverse mapping that getDriveName reads. It is keyed by mount point, so
            // two drives mounted at the same point overwrite each other here.
            prefs.put("app.driveName." + mountedDrive, key);

            if ("ZumoDrive".equals(key)) {
                // Write out the file that records where the drive was mounted
                final File driveFile = new File(getConfigDirectory(), "drive");
                // The old file is deleted so that the writer below, which only writes when the
                // file is absent, records the new mount point.
                driveFile.delete();
                final String mountedDrive2 = mountedDrive;

                // The writer repeats every 1000 × 60 × 5 = 300,000 ms (5 minutes) and recreates
                // the drive file whenever it has gone missing.
                driveCheckRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                    public void safeRun() {
                        if (!driveFile.exists()) {
                            try {
                                FileWriter writer = new FileWriter(driveFile);
                                try {
                                    writer.write(mountedDrive2);
                                } finally {
                                    writer.close();
                                }
                            } catch (IOException e2) {
                                log.error("Cannot write configuration settings to: " + driveFile.getPath(), e2);
                            }
                        }
                    }
                }, 1000 * 60 * 5, false);

                // In debug mode, also copy the drive file into the non-debug configuration directory
                if (isDebugMode()) {
                    final File debugDriveFile = new File(getConfigDirectoryFor(false), "drive");
                    try {
                        debugDriveFile.getParentFile().mkdirs();
                        debugDriveFile.delete();
                        // The copy is made only if the drive file already exists at this point,
                        // and copy failures are ignored.
                        if (driveFile.exists()) {
                            FileUtility.copy(driveFile, debugDriveFile);
                        }
                    } catch (IOException e2) {
                    }
                }
            }
        } else {
            // The old mount point has to be read before removal, because it is the key of the
            // reverse driveName entry.
            String oldMountedDrive = prefs.get("app.mountedDrive." + key, null);
            prefs.remove("app.mountedDrive." + key);
            if (oldMountedDrive != null) {
                prefs.remove("app.driveName." + oldMountedDrive);
            }
        }
    }

    public static boolean hasTriedUpdate() {
        return prefs.getBoolean("app.triedUpdate", false);
    }

    public static void setTriedUpdate(boolean value) {
        prefs.putBoolean("app.triedUpdate", value);
    }

    /**
     * Gets the last-opened path within the local mountpoint of the WebDAV filesystem for the
     * Python Process's identifying key.
     *
     * @param key Name of the drive in the user's filesystem
     * @return The last-opened path within the local mountpoint of the WebDAV filesystem for the
     *         Python Process's identifying key.
     */
    public static String getDrivePath(String key) {
        return prefs.get("app.drivePath." + key, null);
    }

    /**
     * Sets the last-opened path within the local mountpoint of the WebDAV filesystem for the Python Process
     * identifying key.
     *
     * @param key   Name of the drive in the user's filesystem
     * @param path  The last-opened path within the local mountpoint of the WebDAV filesystem
     */
    public static void setDrivePath(String key, String path) {
        if (path != null) {
            prefs.put("app.drivePath." + key, path);
        } else {
            prefs.remove("app.drivePath." + key);
        }
    }

    /**
     * Gets whether the client should automatically be started when the user logs in
     *
     * @return True if the client should automatically be started when the user logs in, or false otherwise
     */
    public static boolean getRunOnStartup() {
        return prefs.getBoolean("app.runOnStartup", true);
    }

    /**
     * Sets whether the client should automatically be started when the user logs in
     *
     * @param isRunOnStartup True if the client should automatically be started when the user logs in, or false otherwise
     */
    public static void setRunOnStartup(boolean isRunOnStartup) {
        // The native startup setting is changed before the preference is saved.
        NativeHelper.setRunOnStartup(isRunOnStartup);
        prefs.putBoolean("app.runOnStartup", isRunOnStartup);
    }

    /**
     * Returns the name that this computer should report itself as.
     *
     * @return The name that this computer should report itself as
     */
    public static String getComputerName() {
        return AppSettings.getComputerName(true);
    }

    /**
     * Returns the name that this computer reports itself as.
     *
     * @param generateFirst If true, then the function generates
     *                      a machine name where needed.
     * @return The name that this computer reports itself as
     */
    public static String getComputerName(boolean generateFirst) {
        String name = prefs.get("app.computerName", "");
        // An empty stored name is treated as unset and a random UUID is generated. setComputerName
        // does not write app.computerName itself; the value is stored only through
        // setActualComputerName. Any failure here is ignored and the UUID is still returned.
        if (name.length() == 0 && generateFirst) {
            name = UUID.randomUUID().toString();
            try {
                setComputerName(name);
            } catch (Exception e) {
            }
        }
        return name;
    }

    /**
     * Sets the name that this computer reports itself as.
     *
     * @param name The name that this computer reports itself as
     */
    public static synchronized void setComputerName(String name) throws Exception {
        // This calls getComputerName(false) so that the comparison cannot trigger another name
        // generation.
        if (name.equals(getComputerName(false))) {
            return;
        }
        // The naming operation is saved before it is started.
        ComputerNamingOperation op = new ComputerNamingOperation(name);
        op.save();
        op.start();
    }


    /**
     * This is the only method in this class that writes app.computerName.
     */
    public static synchronized void setActualComputerName(String name) {
        prefs.put("app.computerName", name);
    }

    /**
     * Returns the file object representing the Java client log file
     *
     * @return The file object representing the Java client log file
     */
    public static File getLogFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + ".log");
    }

    /**
     * Returns the file object representing the Java client log file from the last run
     *
     * @return The file object representing the Java client log file from the last run
     */
    public static File getLastLogFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + ".last.log");
    }

    /**
     * Returns the file object representing the fs log file
     *
     * @return The file object representing fs log file
     */
    public static File getFSLogFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + "FS.log");
    }

    /**
     * Returns the file object representing the watcher log file
     *
     * @return The file object representing the watcher log file
     */
    public static File getWatcherLogFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + "Watcher.log");
    }

    /**
     * Returns true if the user has previously chosen to send debug info regarding major problems
     *
     * @return True if the user has previously chosen to send debug info regarding major problems
     */
    public static Boolean getSendDebugInfo() {
        // This is three-state: null means the user has never chosen, which is different from an
        // explicit false.
        String result = prefs.get("app.sendDebugInfo", null);
        if (result == null) {
            return null;
        }
        return Boolean.valueOf(result);
    }

    /**
     * Informs the client the user's preference on sending debug info during major problems.
     *
     * @param sendDebugInfo True means the client should send debug info
     */
    public static void setSendDebugInfo(boolean sendDebugInfo) {
        prefs.put("app.sendDebugInfo", Boolean.toString(sendDebugInfo));
    }

    /**
     * Returns the version number of the client that is available to be installed.
     *
     * @return The version number of the client that is available to be installed
     */
    public static float getDownloadedClientVersion() {
        return prefs.getFloat("app.downloadedClientVersion", 0F);
    }

    /**
     * Sets the version number of the client that is available to be installed.
     *
     * @param clientVersion The version number of the client that is available to be installed
     */
    public static void setDownloadedClientVersion(float clientVersion) {
        prefs.putFloat("app.downloadedClientVersion", clientVersion);
    }

    /**
     * Returns true if an update has been downloaded but not installed
     *
     * @return True if an update has been downloaded but not installed
     */
    public static boolean getInstallUpdateWithReboot() {
        return prefs.getBoolean("app.installUpdateWithReboot", false);
    }

    public static void setInstallUpdateWithReboot(boolean installUpdateWithReboot) {
        prefs.putBoolean("app.installUpdateWithReboot", installUpdateWithReboot);
    }

    public static boolean getInstallFromZip() {
        return prefs.getBoolean(installFromZip, false);
    }

    /**
     * Sets whether or not the client should install the update as a zip file
     *
     * @param b True means the client should install the update as a zip file
     */
    public static void setInstallFromZip(boolean b) {
        prefs.putBoolean(installFromZip, b);
    }

    /**
     * Returns the update file that will be used to update the client
     *
     * @return The update file that will be used to update the client
     */
    public static String getUpdateFile() {
        return prefs.get("app.updateFile", null);
    }

    /**
     * Sets the update file to be used to update the client
     *
     * @param updateFile The update file to be used to update the client
     */
    public static void setUpdateFile(String updateFile) {
        // Null is stored as an empty string, so after clearing, getUpdateFile returns "" and not
        // null.
        if (updateFile == null) {
            updateFile = "";
        }
        prefs.put("app.updateFile", updateFile);
    }

    public static boolean isProperShutdown() {
        // True when app.started is absent or false.
        return !prefs.getBoolean("app.started", false);
    }

    /**
     * Takes the lock file and writes the current process id, unless another instance is running.
     *
     * @throws ShutdownRequest If the lock cannot be acquired or another process is running
     */
    public static void writePid() throws ShutdownRequest {
        RandomAccessFile f = null;
        FileLock l = null;
        boolean processRunning = false;

        try {
            // Everything below runs while this process holds a non-blocking lock on the .lock
            // file, so two instances starting together cannot both pass the pid check and write
            // the pid file. The lock is released in the finally block, so it covers only this
            // check-and-write, not the life of the process.
            f = new RandomAccessFile(new File(getConfigDirectory(), GeneralConfig.getName() + ".lock"), "rw");
            FileChannel c = f.getChannel();
            // get a non-blocking lock
            l = c.tryLock();
            if (l != null) {
                // If we got the lock, ensure that a process isn't already running

                int lastPid = AppSettings.getLastPid();
                // getLastPid returns -1 when the pid file is missing or unreadable, and in that
                // case no process check is made.
                if (lastPid != -1) {
                    // The last pid counts as still running if it belongs to a process named after
                    // the app or a "java" process. A pid reused by some other program therefore
                    // does not block startup.
                    processRunning = NativeHelper.isProcessRunning(lastPid, GeneralConfig.getName()) || NativeHelper.isProcessRunning(lastPid, "java");
                }

                if (processRunning) {
                    throw new ShutdownRequest("Another Process is running");
                }

                writePidFile();
            } else {
                throw new ShutdownRequest("Lock not acquired, which mean another process is holding the lock.");
            }
        } catch (Exception e) {
            throw new ShutdownRequest("Lock not acquired.");
        } finally {
            try {
                if (l != null) {
                    try {
                        l.release();
                    } catch (IOException e) {
                        // A failed release throws from the finally block and replaces any
                        // ShutdownRequest already in flight.
                        throw new ShutdownRequest("Unlock failed.");
                    }
                }
            } finally {
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        log.error("Cannot close lock file", e);
                    }
                }
            }
        }
    }

    private static void writePidFile() {
        File file = AppSettings.getPidFile();
        try {
            // The file is overwritten rather than appended, so it only ever holds the current pid.
            // Write failures are ignored.
            FileWriter writer = new FileWriter(file, false);
            try {
                writer.write(Integer.toString(NativeHelper.getProcessID()));
            } finally {
                writer.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns the file used to store the pid for the client
     *
     * @return The file used to store the pid
     */
    public static File getPidFile() {
        return new File(getConfigDirectory(), GeneralConfig.getName() + ".pid");
    }

    /**
     * Returns the PID of the last running client
     *
     * @return The PID of the last running client, or -1 if it cannot be read
     */
    public static int getLastPid() {
        // Returns -1 when the pid file cannot be read as an integer.
        return FileUtility.readIntFromFile(getPidFile(), -1);
    }

    /**
     * Returns whether or not the client is reboot
     *
     * @return True if the client is reboot, or false otherwise
     */
    public static boolean getIsReboot() {
        return prefs.getBoolean("app.isReboot", false);
    }

    /**
     * Sets whether the client is reboot
     *
     * @param isReboot True if the client is reboot, or false otherwise
     */
    public static void setIsReboot(boolean isReboot) {
        prefs.putBoolean("app.isReboot", isReboot);
    }

    public static void setLauncherPath(String path) {
        prefs.put(appLauncherPath, path);
    }

    public static String getLauncherPath() {
        // If no launcher path is stored, the platform launcher name with its extension is
        // returned.
        return prefs.get(appLauncherPath, NativeHelper.launcherNameWithExt());
    }

    public static String getResourcePath() {
        return prefs.get(appResourcePath, null);
    }

    public static void setResourcePath(String path) {
        prefs.put(appResourcePath, path);
    }

    public static void setUseUidMountStyle(boolean yes) {
        prefs.putBoolean(useUidMountStyle, yes);
    }

    public static boolean getUseUidMountStyle() {
        return prefs.getBoolean(useUidMountStyle, false);
    }

    public static boolean getLocalServerEnabled() {
        // The default is on for the "virga" flavor and off for every other flavor.
        return prefs.getBoolean("app.localserver.enabled", isVirgaApp());
    }

    public static synchronized void setLocalServerEnabled(boolean enabled) {
        // The preference is saved before the components change state. If starting or stopping
        // fails, only a log entry is made and the saved value stays.
        prefs.putBoolean("app.localserver.enabled", enabled);

        try {
            if (enabled) {
                // The folder watcher is started before the local server. Turning the server off
                // does not stop the watcher.
                FolderWatcher.getWatcher().startup();
                LocalServer.getInstance().startup();
            } else {
                LocalServer.getInstance().shutdown();
            }
        } catch (ComponentException e) {
            log.error("failed to start/stop local server", e);
        }
    }

    public static synchronized void setITunesFolder(File folder) {
        if (folder != null) {
            prefs.put("app.itunes.folder", folder.getAbsolutePath());
        } else {
            prefs.remove("app.itunes.folder");
        }
    }

    public static File getITunesFolder() {
        String folderPath = prefs.get("app.itunes.folder", null);
        // A stored path is returned as-is without an existence check. Only when nothing is stored
        // does the default lookup run.
        return (folderPath != null) ? new File(folderPath) : getDefaultITunesFolder();
    }

    public static File getDefaultITunesFolder() {
        // Music folders are checked in the order NativeHelper returns them, and the first one with
        // an existing "iTunes" subfolder wins.
        for (File folder : NativeHelper.getMusicFolder()) {
            File itunesFolder = new File(folder, "iTunes");
            if (itunesFolder != null && itunesFolder.exists()) {
                return itunesFolder;
            }
        }

        return null;
    }

    private static final String[] ITUNES_XML_FILES = {
            "iTunes Music Library.xml", "iTunes Library.xml"
    };

    private static final String ITUNES_TEMP_FILE_FORMAT = "iT%d.xml";

    public static File getITunesXML() {
        File iTunesFolder = AppSettings.getITunesFolder();
        if (iTunesFolder != null && iTunesFolder.exists()) {
            File newestFile = null;
            long newestTimestamp = 0;

            // Temporary exports are probed in order: iT.xml, then iT1.xml, iT2.xml and so on. The
            // scan stops at the first missing name. For example, with iT.xml and iT1.xml present
            // and iT2.xml missing, iT3.xml is never looked at.
            for (int i = 0;; ++i) {
                String fileName =
                        (i == 0) ?
                                "iT.xml" :
                                String.format(ITUNES_TEMP_FILE_FORMAT, i);

                File xmlFile = new File(iTunesFolder, fileName);
                if (xmlFile != null && xmlFile.exists()) {
                    if (xmlFile.lastModified() > newestTimestamp) {
                        newestTimestamp = xmlFile.lastModified();
                        newestFile = xmlFile;
                    }
                } else {
                    break;
                }
            }

            // A named library file wins only if no temporary export was found or it is strictly
            // newer than the newest one. The loop stops at the first file that wins. Example:
            // iT1.xml at 500 and "iTunes Music Library.xml" at 700 gives the library file; if
            // "iTunes Music Library.xml" were at 400 and "iTunes Library.xml" at 900, the second
            // one is chosen.
            for (String xmlFilePath : ITUNES_XML_FILES) {
                File xmlFile = new File(iTunesFolder, xmlFilePath);
                if (xmlFile != null && xmlFile.exists()) {
                    if (newestFile == null ||
                            xmlFile.lastModified() > newestTimestamp) {
                        newestTimestamp = xmlFile.lastModified();
                        newestFile = xmlFile;
                        break;
                    }
                }
            }

            return newestFile;
        }

        return null;
    }

    public static boolean getITunesArtworkEnabled() {
        return prefs.getBoolean("app.itunes.artwork.enabled", true);
    }

    public static synchronized void setITunesArtworkEnabled(boolean enabled) {
        prefs.putBoolean("app.itunes.artwork.enabled", enabled);
    }

    public static synchronized void setIPhotoFolder(File folder) {
        if (folder != null) {
            prefs.put("app.iphoto.folder", folder.getAbsolutePath());
        } else {
            prefs.remove("app.iphoto.folder");
        }
    }

    public static File getIPhotoFolder() {
        String folderPath = prefs.get("app.iphoto.folder", null);
        return (folderPath != null) ? new File(folderPath) : getDefaultIPhotoFolder();
    }

    public static File getDefaultIPhotoFolder() {
        for (File folder : NativeHelper.getPhotoFolder()) {
            File itunesFolder = new File(folder, "iPhoto Library");
            if (itunesFolder != null && itunesFolder.exists()) {
                return itunesFolder;
            }
        }

        return null;
    }

    public static File getIPhotoXML() {
        File iPhotoFolder = AppSettings.getIPhotoFolder();
        if (iPhotoFolder != null && iPhotoFolder.exists()) {
            File tmpXMLFile = new File(iPhotoFolder, "AlbumData.xml.tmp");
            long tmpXMLFileTS = (tmpXMLFile.exists()) ? tmpXMLFile.lastModified() : 0;

            File xmlFile = new File(iPhotoFolder, "AlbumData.xml");
            long xmlFileTS = (xmlFile.exists()) ? xmlFile.lastModified() : 0;

            // On equal timestamps the .tmp file is returned. If neither file exists, both
            // timestamps are 0 and the result is null.
            if (xmlFileTS > tmpXMLFileTS) {
                return xmlFile;
            } else if (tmpXMLFileTS > 0) {
                return tmpXMLFile;
            }
        }

        return null;
    }

    public static File getIPhotoThumbnailsFolder() {
        File iPhotoFolder = AppSettings.getIPhotoFolder();
        if (iPhotoFolder != null && iPhotoFolder.exists()) {
            return new File(iPhotoFolder, "Thumbnails");
        }

        return null;
    }

    public static synchronized void setPicasaFolder(File folder) {
        if (folder != null) {
            prefs.put("app.picasa.folder", folder.getAbsolutePath());
        } else {
            prefs.remove("app.picasa.folder");
        }
    }

    public static File getPicasaFolder() {
        String folderPath = prefs.get("app.picasa.folder", null);
        return (folderPath != null) ? new File(folderPath) : getDefaultPicasaFolder();
    }

    public static File getDefaultPicasaFolder() {
        Picasa picasa = (Picasa) MediaProgram.getInstance(MediaProgram.Type.Picasa);
        return picasa.getDefaultDirectory();
    }

    /**
     * This matches names made of exactly 32 lowercase hex characters.
     */
    private static final FileUtility.RegexFilenameFilter picasaDatabaseFilter =
            new FileUtility.RegexFilenameFilter("[0-9a-f]{32}");

    public static File getLatestPicasaAlbumDirectory() {
        Picasa picasa = (Picasa) MediaProgram.getInstance(MediaProgram.Type.Picasa);
        File file = picasa.getAlbumDirectory(getPicasaFolder());
        if (file != null && file.exists()) {
            long newest = 0;
            File newestChild = null;

            // The newest child by modification time wins, and on equal times the earlier-listed
            // child is kept. A child with a timestamp of 0 is never chosen.
            for (File child : file.listFiles(picasaDatabaseFilter)) {
                if (newest < child.lastModified()) {
                    newest = child.lastModified();
                    newestChild = child;
                }
            }

            return newestChild;
        }

        return null;
    }

    /*
     * When set, the local server should prevent the computer from sleeping when a data
     * transfer between it and the servers is in progress.
     */
    public static boolean getLocalServerPreventSleepEnabled() {
        return prefs.getBoolean("app.localserver.sleepcontrol.enabled", true);
    }

    public static void setLocalServerPreventSleepEnabled(boolean enabled) {
        prefs.putBoolean("app.localserver.sleepcontrol.enabled", enabled);
        // The sleep-control setting is passed to the native layer under the "LocalServer" key each
        // time it is saved.
        NativeHelper.setSleep("LocalServer", enabled);
    }

    public static boolean getAutoUpdateEnabled() {
        return prefs.getBoolean("app.auto_update.enabled", true);
    }

    public static void setAutoUpdateEnabled(boolean enabled) {
        prefs.putBoolean("app.auto_update.enabled", enabled);
    }

    public static int getMountFail() {
        return prefs.getInt(mountFailed, 0);
    }

    public static void setMountFail(int failed) {
        prefs.putInt(mountFailed, failed);
    }

    public static boolean allowQuotaRefresh() {
        return prefs.getBoolean("app.allowQuotaRefresh", true);
    }

    /**
     * The new time is added first, then every entry older than one week before the current clock
     * is dropped, and that cutoff can also drop `now` itself. Example: refreshes on days 0, 1 and
     * 2, then one on day 3, leave 4 entries, which is more than QUOTA_REFRESH_ALLOWED (3), so
     * refresh is disabled.
     */
    public static void didQuotaRefresh(long now) {
        List<Long> refreshTimes = getRefreshTimesInternal();
        refreshTimes.add(now);

        List<Long> toRemove = new ArrayList<Long>();
        for (Long refreshTime : refreshTimes) {
            if (refreshTime < System.currentTimeMillis() - QUOTA_REFRESH_PERIOD) {
                toRemove.add(refreshTime);
            }
        }

        refreshTimes.removeAll(toRemove);

        if (refreshTimes.size() > QUOTA_REFRESH_ALLOWED) {
            // Nothing in this class sets app.allowQuotaRefresh back to true once it is false.
            prefs.putBoolean("app.allowQuotaRefresh", false);
        }

        setRefreshTimesInternal(refreshTimes);
    }

    @SuppressWarnings("unchecked")
    private static List<Long> getRefreshTimesInternal() {
        byte[] refreshBytes = prefs.getByteArray("app.refreshTimes", null);
        // With no stored bytes, deserialization falls back to a new empty list.
        List<Long> refreshTimes = (List<Long>) AppUtil.deserialize(refreshBytes, new ArrayList());
        return refreshTimes;
    }

    private static void setRefreshTimesInternal(List<Long> refreshTimes) {
        byte[] refreshBytes = AppUtil.serialize(refreshTimes);
        // If serialization yields null, the previously stored list is left untouched.
        if (refreshBytes != null) {
            prefs.putByteArray("app.refreshTimes", refreshBytes);
        }
    }

    public static void setHttpPort(int httpPort) {
        prefs.putInt("app.httpPort", httpPort);
    }

    public static int getHttpPort() {
        // -1 means no port has been stored.
        return prefs.getInt("app.httpPort", -1);
    }

    public static void setHttpzPort(int httpsPort) {
        prefs.putInt("app.httpzPort", httpsPort);
    }

    public static int getHttpzPort() {
        return prefs.getInt("app.httpzPort", -1);
    }

    public static boolean getManualPortForwarding() {
        return prefs.getBoolean("app.manualPortForwarding", false);
    }

    public static void setManualPortForwarding(boolean enabled) {
        prefs.putBoolean("app.manualPortForwarding", enabled);
    }

    public static void setDetectedWanHost(String wanHost) {
        // Null or empty removes the key, so getDetectedWanHost then returns null instead of "".
        if (StringUtils.isEmpty(wanHost)) {
            prefs.remove("app.detectedWanHost");
        } else {
            prefs.put("app.detectedWanHost", wanHost);
        }
    }

    public static String getDetectedWanHost() {
        return prefs.get("app.detectedWanHost", null);
    }

    public static void setWanHost(String wanHost) {
        // Null or empty removes the key, so getWanHost returns null and never "".
        if (StringUtils.isEmpty(wanHost)) {
            prefs.remove("app.wanHost");
        } else {
            prefs.put("app.wanHost", wanHost);
        }
    }

    public static String getWanHost() {
        return prefs.get("app.wanHost", null);
    }

    public static void setWanHttpPort(int wanHttpPort) {
        prefs.putInt("app.wanHttpPort", wanHttpPort);
    }

    public static int getWanHttpPort() {
        return prefs.getInt("app.wanHttpPort", -1);
    }

    public static void setWanHttpzPort(int wanHttpsPort) {
        prefs.putInt("app.wanHttpzPort", wanHttpsPort);
    }

    public static int getWanHttpzPort() {
        return prefs.getInt("app.wanHttpzPort", -1);
    }
}

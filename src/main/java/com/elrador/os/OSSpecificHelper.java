package com.elrador.os;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.NullCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.ui.OSTray;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ImportHelper;
import com.elrador.ui.iTunes.ImportProgressDispatcher;
import com.elrador.util.FileUtility;
import com.elrador.util.FullStreamReader;
import com.elrador.util.GenericContants;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tree;

public class OSSpecificHelper {
    /**
     * Maps each filesystem root to the temp cache directory chosen for it, so later calls for the
     * same root reuse the first choice without touching the disk.
     */
    protected static Map<File, File> cachedTempDirs = Collections.synchronizedMap(new HashMap<File, File>());
    /**
     * Maps each shown notification to the time, in epoch milliseconds, after which the cleanup
     * task disposes it.
     */
    protected static Map<ToolTip, Long> notifyMap = Collections.synchronizedMap(new HashMap<ToolTip, Long>());
    /**
     * Needs six pairs of hex digits joined by ':' or '-'. The leading greedy ".*" makes group 1
     * the last such address on a line.
     */
    private static Pattern MAC_ADDRESS_PATTERN = Pattern
            .compile("^.*((([0-9a-fA-F]){2}[:-]){5}([0-9a-fA-F]){2}).*$");

    protected static final String tempCacheDirName = ".zumodrive_temp_cache";

    /**
     * -1 means no delayed sleep task is registered. Any other value is the handle needed to
     * unregister it.
     */
    protected static long sleepRunnable = -1;
    protected static Set<String> sleepBlockers = new HashSet<String>();

    /**
     * -1 means the notification cleanup task has not been registered yet.
     */
    protected static long notifyRunnable = -1;

    /**
     * Exact path strings already handed to NativeHelper.addFolder. Lookups are plain string
     * equality, so differently spelled forms of one path count as distinct.
     */
    protected static Set<String> uniqueWatchedPaths =
            Collections.synchronizedSet(new HashSet<String>());

    public static Log log = LogFactory.getLog(OSSpecificHelper.class);

    /**
     * Whether the OS is allowed to sleep. Has separate blocking for multiple
     * callers of the setSleep method. Adds a 30 second grace period before
     * sleeping for system sleep requests.
     * 
     * @param blocker
     *            The unique string that identifies the caller. Must be non-null
     *            when setting a flag to true.
     * @param blockSleep
     *            Whether the OS sleep request should be honored or not.
     */
    public static synchronized void setSleep(String blocker, boolean blockSleep) {
        // Blockers are kept in a Set, so calling this twice with the same blocker still needs only
        // one release. Only the first blocker schedules the task, with a 30000 ms delay.
        if (blockSleep) {
            sleepBlockers.add(blocker);
            if (sleepRunnable == -1) {
                sleepRunnable =
                        RunnableManager.getInstance().registerRunnable(
                                new SafeRunnable() {
                                    public void safeRun() {
                                        NativeHelper.setSleepState(true);
                                    }
                                }, 30000, false);
            }
        } else {
            // Removing a blocker that was never added changes nothing. Sleep is released only when
            // no blocker remains.
            sleepBlockers.remove(blocker);
            if (sleepBlockers.isEmpty()) {
                // A pending delayed task is cancelled so it can't switch the state back on after
                // the release.
                if (sleepRunnable != -1) {
                    RunnableManager.getInstance().unregisterRunnable(
                            sleepRunnable);
                    sleepRunnable = -1;
                }
                NativeHelper.setSleepState(false);
            }
        }
    }

    /**
     * @param blockSleep
     *            Whether the OS sleep request should be honored or not.
     */
    public static void setSleepState(boolean blockSleep) {
        // do nothing
    }

    /**
     * Looks up the music path and retrns the prospective paths for windows and
     * mac os.
     * 
     * @return the list of paths to try
     */
    public static File[] getMusicFolder() {
        return new File[] {};
    }

    /**
     * Looks up the photos path and returns the prospective paths for
     * windows/os/ubuntu
     * 
     * @return
     */
    public static File[] getPhotoFolder() {
        return new File[] {};
    }

    /**
     * Add internal data store of filesystem and virtual location for the
     * filesystem. On *nix will mount location to the physical local filesystem.
     * On windows will map the virtual filesystem to a local drive.
     * 
     * @param driveRoot
     *            the drive to assign, in the form c: or /mount
     */
    public static void mountDrive(String driveRoot, LocalServerInfo info)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes as input a physical path and returns the drive name where that path
     * is mounted.
     * 
     * @param physicalPath
     *            The physical path. E.g. z:\mydirectory
     * @return The corresponding drive name. E.g. z:
     */
    public static String getDriveNameFromPhysicalPath(String physicalPath) {
        throw new UnsupportedOperationException();
    }

    public static void handleNativeStartup() {
        NativeHelper.registerSleepHandler();
    }

    public static void handleNativeShutdown() {
        NativeHelper.cleanupTempDirs();
    }

    public static void unmountDrive(String driveName) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the command and blocks until it exits. Throws IOException on a non-zero exit code, with
     * stdout and stderr in the message. Returns stdout only when readOutput is true, otherwise null.
     */
    public static String runCommand(String[] cmdArray, boolean readOutput)
            throws IOException {
        Process p = Runtime.getRuntime().exec(cmdArray);

        // Both pipes are drained on their own threads before waiting. A child that fills an unread
        // pipe would block and waitFor would never return.
        FullStreamReader err = new FullStreamReader(p.getErrorStream());
        FullStreamReader out = new FullStreamReader(p.getInputStream());
        err.start();
        out.start();

        try {
            p.waitFor();
        } catch (InterruptedException e) {
            log.error("Error waiting for process", e);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted waiting for process");
        }

        // The collected output is read only after both readers have been waited on.
        out.waitFor();
        err.waitFor();

        if (p.exitValue() != 0) {
            throw new IOException("Command " + Arrays.toString(cmdArray)
                    + " exited with non-zero value: " + p.exitValue()
                    + "\nReason for exit: " + out.getStreamContents()
                    + err.getStreamContents());
        }

        if (readOutput) {
            return out.getStreamContents();
        } else {
            return null;
        }
    }

    public static void runCommand(String[] cmdArray) throws IOException {
        runCommand(cmdArray, false);
    }

    /**
     * Starts the process and returns at once. Its exit code and output are never examined.
     */
    public static void runCommandWithoutWait(String[] cmdArray)
            throws IOException {
        Runtime.getRuntime().exec(cmdArray);
    }

    public static void runCommandWithoutWait(String[] cmdArray, String[] env,
            File workingDir) throws IOException {
        Runtime.getRuntime().exec(cmdArray, env, workingDir);
    }

    public static void restartApplication() {
        throw new UnsupportedOperationException();
    }

    public static void upgradeOps(File newInstaller) {
        // by default, do nothing
    }

    public static void setRunOnStartup(boolean runOnStartup) {
        throw new UnsupportedOperationException();
    }

    public static void refreshFile(RemoteFile file) {
        throw new UnsupportedOperationException();
    }

    public static void refreshFile(File file) {
        throw new UnsupportedOperationException();
    }

    public static void removeIcon(RemoteFile file) {
    }

    public static void refreshFolderIcon(File file) {
    }

    /**
     * Passes a NullCallback because the click listener calls callback.run() with no null check, so
     * a callback must always be supplied.
     */
    public static void notify(final String title, final String msg) {
        notify(title, msg, new NullCallback());
    }

    public static void notify(final String title, final String msg,
            final NotificationCallback callback) {
        // do this in the UI thread
        ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun() {

                // Show notification message
                final ToolTip toolTip =
                        new ToolTip(ZumoUI.getInstance().getShell(), SWT.ICON_INFORMATION | SWT.BALLOON);
                toolTip.setText(title);
                toolTip.setMessage(msg);

                log.info("posting notification bubble");

                toolTip.addSelectionListener(new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent e) {
                        // Forwards to widgetSelected, so both plain and default selection run the
                        // callback.
                        widgetSelected(e);
                    }

                    public void widgetSelected(SelectionEvent e) {
                        log.info("calling callback upon click");
                        callback.run();
                    }
                });

                ZumoUI.getInstance().getTray().setToolTip(toolTip);
                // Each bubble gets an expiry 15000 ms from when it is shown. The cleanup task
                // disposes it once that time has passed.
                notifyMap.put(toolTip, System.currentTimeMillis() + 15000);
                toolTip.setVisible(true);
            }
        });

        // This check runs on the calling thread, not the UI thread. Only the first notify call
        // registers the cleanup task, and every later bubble relies on that one task.
        if (notifyRunnable == -1) {
            notifyRunnable =
                    RunnableManager.getInstance().registerRunnable(
                            new SafeRunnable() {
                                @Override
                                public void safeRun() {
                                    // Iterating a synchronized map's views requires holding the
                                    // map's own lock.
                                    synchronized (notifyMap) {
                                        // Iterates over a copy of the keys so entries can be
                                        // removed inside the loop without a
                                        // ConcurrentModificationException.
                                        for (ToolTip toolTip : new HashSet<ToolTip>(
                                                notifyMap.keySet())) {
                                            if (notifyMap.get(toolTip) < System
                                                    .currentTimeMillis()) {
                                                log.info("disposing " + toolTip);
                                                // Skips widgets that are already disposed. The entry
                                                // is removed either way.
                                                if (!toolTip.isDisposed()) {
                                                    toolTip.dispose();
                                                }
                                                notifyMap.remove(toolTip);
                                            }
                                        }
                                    }
                                }
                            }, 15000, true);
        }
    }

    /**
     * Highlight the file using a native file browser. The behavior is exactly
     * the same as if you were to click on a "Reveal in Explorer/Finder" type
     * option. E.g. an Explorer window will highlight the file on Windows, a
     * Finder window on the Mac, a nautilus window on Ubuntu.
     * 
     * @param file
     *            the file to highlight
     */
    public static void revealFile(RemoteFile file) {
        throw new UnsupportedOperationException();
    }

    public static void revealFile(String physicalPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * Hide a file on the OS
     * 
     * @param filePath
     */
    public static void hideFile(String filePath) {
        throw new UnsupportedOperationException();
    }

    /**
     * Determines if a file is hidden
     * 
     * @param filePath
     */
    public static boolean isHiddenFile(String filePath) {
        return new File(filePath).isHidden();
    }

    /**
     * Sets a file (or directory) to be a system file.
     */
    public static void setSystemAttribute(String path) {
    }

    /**
     * Gets if a file is a system file
     */
    public static boolean isSystemFile(String path) {
        return false;
    }

    public static String currentPlatform() {
        // the path for archived installs is different on each platform, so
        // return it here
        return "";
    }

    /**
     * Gets the free disk space at the given path
     * 
     * @param dirPath
     * @return the amount of free disk space, in bytes, at the given path
     */
    public static long getDiskSpace(String dirPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the total disk space at the given path
     * 
     * @param dirPath
     * @return the amount of total disk space, in bytes, at the given path
     */
    public static long getTotalDiskSpace(String dirPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the current process id
     * 
     * @return -1 if operation not supported by platform
     */
    public static int getProcessID() {
        return -1;
    }

    /**
     * Test whether a process is running.
     * 
     * @param pid
     *            The Process ID of the target process
     * @param procName
     *            The name of the process, shown in task manager
     * @return whether the process is running
     */
    public static boolean isProcessRunning(int pid, String procName) {
        return false;
    }

    public static boolean releaseUnusedFiles() {
        return true;
    }

    /**
     * Notifies that a file in our sync dir has changed by the external process.
     * Thus, we can't modify the file, as it will cause unintended network
     * activity. We record the fact that the user edited the file in a
     * persistent store and begin a watch on that file such that we sync the
     * file back when it is changed again.
     * 
     * @param rf
     * @param action
     *            WriteCloseEvent, OpenEvent, etc.
     */
    public static void reportExternalChanges(final RemoteFile rf,
            Constants.ExternalFsAction action) {
    }

    /**
     * Get the creation time of the file.
     * 
     * Returns 0 on platforms/filesystems that do not support creation time.
     * 
     * @param file
     * @return creation time
     */
    public static long getCreationTime(File file) {
        return 0;
    }

    /**
     * Copies from source to dest
     * 
     * @param source
     * @param dest
     * @throws IOException
     */
    public static void copyFiles(File source, File dest) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * perform a silent installation
     */
    public static void installSilently() {
    }

    /**
     * Installs the update at updateExecFile, if possible. Throws otherwise
     * 
     * @throws Exception
     */
    public static void installUpdate(String updateExecFile) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Determines whether the given version can be automatically updated to the
     * latest or not. Some OSs won't allow user to update to some versions (due
     * to some restriction like a keychain modification, etc).
     */
    public static boolean canAutoUpdate(float version) {
        return true;
    }

    /**
     * Determines if a legacy file exists. This allows us to remove the
     * slowAccess hack for initial releases in Windows.
     */
    public static boolean fileExists(File f) {
        return f.exists();
    }

    /**
     * Get the local roots (directories) of the platform
     * 
     * @return Returns the roots.
     */
    public static List<File> getLocalRoots() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get all root (directories) of the platform, including virtual drivers and
     * readonly drivers (e.g. CD drive or dvd)
     * 
     * @return
     */
    public static List<File> getAllRoots() {
        throw new UnsupportedOperationException();
    }

    /**
     * Heuristically determines what the biggest disk drive is. If it can't be
     * done, simply returns null
     */
    public static File getLargestLocalRoot() {
        return null;
    }

    /**
     * Returns true if a given directory is a removable drive used for storage
     * (e.g. not a CD/DVD drive). Allows other drives, as well as roots returned
     * by File.listRoots
     * 
     * @param volume
     * @return
     */
    public static boolean isRemovableDrive(File volume) {
        // We don't really have code that can detect removable drives.
        // We take the safest route, and assume no drives are removable.
        return false;
    }

    /**
     * Get the special folder's on the platform (for example on windows, these
     * are the special directories represented by constants like CSIDL_FAVORITES
     * or CSIDL_INTERNET_CACHE). These directories are interesting because they
     * contain a lot of data, and if the directory is popular, it will always be
     * detected by the user (e.g. the Online Desktop on Windows).
     * 
     * These special folders should be protected.
     * 
     * @return Returns the special folders
     */
    public static List<File> getSpecialFolders() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the folder icon path for folders that currently do not have icons.
     * 
     * @param folder
     *            The directory that currently has a default icon setting.
     * @return The icon path to assign to the directory
     */
    public static String getFolderIconPath(File folder) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns platform protected folders, mapped to exclusion/inclusion
     * of subdirs
     * 
     * Will contain two kinds of folders: 1) Folders which need to be protected
     * from the user, (e.g. /System on mac) 2) Folders which are sensitive, and
     * where the user wants to be asked before they are added to the online
     * desktop :) (e.g. C:\\Windows on Windows, /System on Mac).
     * 
     * we also include subfolders
     * 
     * @return a Map of any so-called "protected directories"
     */
    public static Map<File, Boolean> getProtectedFolders() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true if the given folder needs to be protected from addition, i.e
     * cannot be added. (like local config cache dir or program files dir)
     * 
     * @return true if protected
     */
    public static boolean isProtectedFolder(File folder) {
        // A folder is protected if it lies under the user cache dir or appears in the map itself.
        Map<File, Boolean> protFiles = NativeHelper.getProtectedFolders();
        if (FileUtility.isChild(CacheSettings.getUserCacheDir(), folder)
                || (protFiles.containsKey(folder))) {
            return true;
        }

        // Otherwise the nearest listed ancestor decides, through its Boolean value. For example,
        // with /System mapped to true and C:\Windows mapped to false, /System/Library is protected
        // and C:\Windows\Temp is not. The search stops at the first listed ancestor. Keys match by
        // File equality, so paths must use the same form, absolute or relative, as the map keys.
        File parent = folder.getParentFile();
        while (parent != null) {
            if (protFiles.containsKey(parent)) {
                return protFiles.get(parent);
            }

            parent = parent.getParentFile();
        }

        return false;
    }

    /**
     * Get the directories we want to scan for media. Windows and Unix require
     * bulk scan of the entire home dir (use null for whole filesystem) while
     * Mac OS 10.5+ can simply register the filters for recursive scan with the
     * OS
     * 
     * @return a set of files; null if we want to scan the entire filesystem;
     *         empty if nothing should be scanned
     */
    public static Set<File> getMediaScanRoots() {
        // Returns the user's home directory, or an empty set if user.home is not set. This method
        // never returns null.
        Set<File> roots = new HashSet<File>();

        String userName = System.getProperty("user.home");
        if (userName != null) {
            roots.add(new File(userName));
        }

        return roots;
    }

    public static boolean symlinkSupported(String path) {
        throw new UnsupportedOperationException();
    }

    public static void createSymlink(String target, String location)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void updateSymlink(String target, String location)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void deleteSymlink(String target) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static boolean isSymlink(String location) {
        throw new UnsupportedOperationException();
    }

    public static String resolveSymlink(String location) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the point that denotes the starting corner of a new notification
     * window
     */
    public static Point getNotificationStartingCorner(Display display) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns if the y minor corner (up vs down) needs to increase or decrease
     * as new notification windows are added
     * 
     * @return
     */
    public static boolean getNotificationStacksIncreasing() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns all mountable volumes on the system
     */
    public static String[] getAvailableDrives() {
        return new String[] {};
    }

    /**
     * Determine if iTunes is installed on the system
     * 
     * @return
     */
    public static boolean isITunesInstalled() {
        return false;
    }

    /**
     * Opens the iTunes application
     */
    public static void openITunes() {
        throw new UnsupportedOperationException();
    }

    /**
     * Import files into iTunes.
     * 
     * For Mobile Detection: If you detect it on your own and that works 100%,
     * then you should report it as being detected using the listener positive
     * result, else you should report the positive result and let the listener
     * request detection.
     * 
     * Mobile Detection is mainly for Windows.
     * 
     * @param files
     *            The file list to import (for windows import, only RemoteDirs
     *            will be passed, for mac, RemoteDirs & RemoteFiles will be
     *            passed)
     * @param listener
     *            The listener that will be notified about progress as well as
     *            any positive results vs detection requests for the mobile
     *            checkboxes
     * @returns Which of the files were actually imported.
     */
    public static List<RemoteFile> importFilesIntoITunes(
            ImportHelper importHelper, List<RemoteFile> files,
            ImportProgressDispatcher listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Whether iTunes is open
     */
    public static boolean isITunesOpen() {
        return false;
    }

    /**
     * Determine whether iTunes will copy files
     */
    public static GenericContants.ITunesCopySettings detectITunesCopyFlag(File folder)
            throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    /**
     * Platforms which want to custom handling of sleep/wake requests from the
     * OS should override this
     */
    public static void registerSleepHandler() {
    }

    /**
     * Deregisters any sleep handler that was registered
     */
    public static void deregisterSleepHandler() {
    }

    /**
     * Creates the OS specific tray
     */
    public static OSTray createOSTray(ZumoUI ui) {
        return new OSTray(ui);
    }

    /**
     * Returns the proxy host name and port
     * 
     * @return [host, port] or null if there's no proxy information
     */
    public static String[] getProxyInfo(String url) {
        return null;
    }

    /**
     * Returns the autoproxy urls set. Null if none is set.
     */
    public static String getAutoProxyURL() {
        return null;
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static String getLocalConfigDir() {
        return null;
    }

    public static String launcherNameWithExt() {
        return null;
    }

    public static File getTempDirUnderRoot(File file) {
        // Returns null while the application is shutting down, so callers must handle null.
        if (Application.getInstance().isShuttingDown()) { return null; }

        File rootDir = FileUtility.getRoot(file);
        File cacheDir = cachedTempDirs.get(rootDir);
        // The first lookup for a root decides its directory for the rest of the run.
        if (cacheDir == null) {
            cacheDir = new File(rootDir, tempCacheDirName);
            // A failed mkdir is not checked here. A missing directory reports canWrite() as false,
            // which triggers the fallback below.
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
                NativeHelper.hideFile(cacheDir.getAbsolutePath());
            }

            // if you can't create a dir/read it, then just use one from the
            // config dir...
            if (!cacheDir.canWrite()) {
                // Falls back to the config directory. This fallback directory is not hidden, and
                // it is cached for the root, so the root is not tried again.
                cacheDir =
                        new File(AppSettings.getConfigDirectory(),
                                tempCacheDirName);
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
            }

            cachedTempDirs.put(rootDir, cacheDir);
        }

        return cacheDir;
    }

    public static boolean recycle(File file) {
        return file.delete();
    }

    public static void cleanupTempDirs() {
        // The map's own lock is held because iteration over a synchronized map's values needs it.
        synchronized (cachedTempDirs) {
            for (File tempDir : cachedTempDirs.values()) {
                // Each failure is swallowed so the remaining directories are still deleted.
                // Entries stay in the map afterwards.
                try {
                    FileUtility.delete(tempDir);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void terminateAll(String imageName) {

    }

    public static boolean createWatchedShortcut(RemoteFile rf, String scPath) {
        return NativeHelper.createWatchedShortcut(rf, scPath, false);
    }

    /**
     * Calls the native add only the first time a path is seen, and returns true for later calls.
     * The path is recorded even when the native add returns false, so a failed add is not retried
     * until removeFolderUnique is called.
     */
    public static synchronized boolean addFolderUnique(String drv, long flags) {
        boolean returnFlags = true;
        if (!uniqueWatchedPaths.contains(drv)) {
            returnFlags = NativeHelper.addFolder(drv, flags);
            uniqueWatchedPaths.add(drv);
        }
        return returnFlags;
    }

    public static synchronized boolean removeFolderUnique(String rmPath,
            long flags) {
        // Always calls the native remove, even for paths never added. It forgets the path, so the
        // next addFolderUnique calls the native add again.
        boolean removeResult = NativeHelper.removeFolder(rmPath, flags);
        uniqueWatchedPaths.remove(rmPath);
        return removeResult;
    }

    /**
     * Add the file to OS specific shell cache
     * 
     * @param filePath
     *            : The fully qualified path to the file that should be added
     *            into the os specific shell cache
     */
    public static void addToShellCache(String filePath) {
        // this is a no op for non windows systems
    }

    /**
     * If the filesystem needs to be reinstalled, will do so and return true if
     * necessary, else returns false
     */
    public static boolean reinstallFileSystem() {
        return true;
    }

    public static boolean isDriveMounted() {
        return true;
    }

    public static String getIconExtension() {
        return "png";
    }

    /**
     * Get the height of gap in SWT Trees for 0-level checkbox tree. Windows has
     * 1 gap between items, and others don't. This causes misalignment of our
     * custom controls on the immediate item above the header.
     */
    public static int getSWTTreeGapDepth(Tree tree, int itemHeight) {
        return 0;
    }

    public static int getSWTCheckboxColumnWidth() {
        return 0;
    }

    public static void forceShellActive(Shell shell) {
        // Queued on the UI thread. The shell is not yet active when this returns.
        ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun() {
                ZumoUI.forceActive(shell);
            }
        });
    }

    public static boolean setWorkingDirectory(String workDir) {
        return true;
    }

    public static String getMacAddresses() {
        String macAddress = "";
        try {
            // Returns "" if the command fails or prints nothing. It is never null.
            String output = runCommand(NativeHelper.networkInfoRunCmd(), true);

            if (!StringUtils.isEmpty(output)) {
                String[] lines = output.split("\n");
                boolean newMacAddress = true;
                for (String line : lines) {
                    // Lines are trimmed and tested one at a time, so at most one address is taken
                    // per line.
                    line = line.trim();
                    Matcher matcher = MAC_ADDRESS_PATTERN.matcher(line);
                    if (matcher.matches()) {

                        // Addresses are comma-joined in output order, with no de-duplication. For
                        // example, two matching lines give "00:1a:2b:3c:4d:5e,00:1a:2b:3c:4d:5f".
                        if (!newMacAddress) {
                            macAddress += ",";
                        }
                        macAddress += matcher.group(1);

                        newMacAddress = false;
                    }
                }
            }
        } catch (IOException ioe) {
            log.warn("Error getting mac address");
        }

        return macAddress;
    }

    protected static String[] networkInfoRunCmd() {
        // Output from this command is what the MAC address pattern is matched against, line by
        // line.
        return new String[] { "ifconfig", "-a" };
    }
}

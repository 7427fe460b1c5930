package com.elrador.folderwatcher;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.os.NativeHelper;
import com.elrador.server.ShellExtCacheHandler;
import com.elrador.sync.SyncManager;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * This is the engine of cloud folders. The thread moves back and forth between a quick check of any existing cloud folders that
 * need their files updated, and then it scans the folders if there are any. All events related from FolderWatcher are processed by
 * CloudFolderWatcher as well.
 * 
 */
public class CloudFolderWatcher
        implements Runnable {

    protected final Thread scanThread;

    protected boolean isRunning = false;
    protected static CloudFolderWatcher watcher;
    protected final Queue<RemoteFile> foldersToScan = new ConcurrentLinkedQueue<RemoteFile>();
    /**
     * Both values are in milliseconds: 2 s between passes and 60 s minimum between scans of one
     * watched root.
     */
    private static long SCANNER_SLEEP_TIME = 2000;
    private static long MIN_WAIT_BETWEEN_SCANS = 1000 * 60;

    protected static I18n i18n = I18nFactory.getI18n(CloudFolderWatcher.class, "com.elrador.i18n.Messages");

    protected static Log log = LogFactory.getLog("com.elrador.folderwatcher.CloudFolderWatcher");

    protected RemoteFile currentlyScanning = null;
    protected RemoteFile folderToCancel;

    /** Delay before a scheduled exclusion is performed and its pending op is deleted. */
    private static long DELAYED_EXCLUSION_WAIT = 3000;

    /**
     * Holds at most one pending rename source per watched folder. A second RENAMED_OLD event
     * before the matching RENAMED_NEW event replaces the first one.
     */
    private Hashtable<WatchedFolderInfo, FileInfo> renameFromList;

    private CloudFolderWatcher() {
        scanThread = new Thread(this, "CloudFolderWatcher Scanner");
        // A daemon thread, so the scanner does not keep the JVM alive.
        scanThread.setDaemon(true);

        renameFromList = new Hashtable<WatchedFolderInfo, FileInfo>();
    }

    public static CloudFolderWatcher getWatcher() {
        if (watcher == null) {
            watcher = new CloudFolderWatcher();
        }
        return watcher;
    }

    public synchronized void startup() {
        isRunning = true;
        // Must run at most once, since a Thread cannot be started twice.
        scanThread.start();
    }

    public synchronized void stop() {
        if (isRunning) {
            isRunning = false;

            try {
                // Waits at most 1 ms. The loop itself exits after its current pause, once
                // isRunning is seen as false.
                scanThread.join(1);
            } catch (InterruptedException e) {
                log.error("couldn't join scan thread", e);
            }
        }
    }

    /**
     * Removes old folder and adds new folder for scanning or returns immediately.
     * 
     * @param oldFolder
     *            Reference to old folder that will be removed.
     * @param newFolder
     *            Reference to folder that will be added for scanning.
     */
    public void updateScannedFolder(RemoteFile oldFolder, RemoteFile newFolder) {
        // The new folder is added only if the old one was queued, and it goes to the tail of the
        // queue.
        if (foldersToScan.remove(oldFolder)) {
            foldersToScan.add(newFolder);
        }
    }

    public boolean hasFilesToScan() {
        return (currentlyScanning != null) || !foldersToScan.isEmpty();
    }

    /**
     * Scans the folder and then records the scan time on its watched folder info.
     * 
     * @param folder
     *            The folder that needs to be scanned.
     */
    public void scan(RemoteFile folder) {
        try {
            if (folder == null)
                return;

            // Nothing is scanned once the watched ancestor is no longer in the database.
            if (RemoteFile.getById(folder.getWatchedAncestorId()) == null) {
                return;
            }

            File actualFolder = folder.getLocalFile();

            if (!actualFolder.exists()) {
                log.error("Folder to scan doesn't exist at " + actualFolder.getAbsolutePath());

                // Only a missing watched root is unwatched and its info deleted. A missing
                // subfolder just ends the scan.
                if ((folder != null) && folder.isActualWatchedFolder()) {
                    WatchedFolderInfo info = WatchedFolderInfo.getByFolderId(folder.getId());
                    if (info != null) {
                        FolderWatcher.getWatcher().removeFolder(RemoteFile.getById(info.getFolderId()));

                        info.delete();
                    }
                }

                return;
            }

            log.debug("Starting scan for " + folder + " and " + actualFolder.getAbsolutePath());
            scanAndModify(actualFolder, folder);

            if (folder.isActualWatchedFolder()) {
                WatchedFolderInfo info = WatchedFolderInfo.getByFolderId(folder.getId());

                // No scan time is recorded on a folder that is being cancelled.
                if ((info != null) && !info.getPendingCancel()) {
                    info.setLastScanTime(System.currentTimeMillis());
                    info.save();
                }
            }
        } catch (Exception e) {
            log.error("Exception while scanning. " + folder, e);
        }
    }

    protected void scanAndModify(File folder, RemoteFile remoteFolder) {
        // An excluded folder has its whole remote tree removed and its local links reset, instead
        // of being scanned.
        if (WatchedFolderInfo.isFileExcluded(remoteFolder.getWatchedAncestorId(), folder)) {
            recursivelyRemoveTree(remoteFolder, true);
            return;
        }

        Queue<FolderRemoteFolder> queue = new LinkedList<FolderRemoteFolder>();
        queue.add(new FolderRemoteFolder(folder, remoteFolder));

        FolderRemoteFolder processedFolderRemoteFolder;

        File[] folderChildren = null;
        Hashtable<String, File> existingFiles = null;
        Hashtable<String, RemoteFile> existingRemote = null;
        RemoteFile targetFile = null;
        RemoteFile rootRemoteFolder = remoteFolder;

        // Breadth-first walk over (local folder, remote folder) pairs, starting at the scanned
        // folder; subfolders are appended as they are found.
        while ((processedFolderRemoteFolder = queue.poll()) != null) {
            // The info is reloaded for every dequeued folder so that a cancel marked by
            // prepareForCancel during a long walk stops the scan between folders.
            WatchedFolderInfo info = WatchedFolderInfo.getByFolderId(rootRemoteFolder.getWatchedAncestorId());
            if ((info == null) || info.getPendingCancel()) {
                return;
            }

            folder = processedFolderRemoteFolder.getFolder();
            remoteFolder = processedFolderRemoteFolder.getRemoteFolder();

            folderChildren = folder.listFiles();
            if (folderChildren == null) {
                continue;
            }
            // Filled only when the child list is compared against the recorded children, below.
            existingRemote = new Hashtable<String, RemoteFile>();

            long folderModified = folder.lastModified();
            // A directory's modification time changes when entries are added, removed or renamed
            // in it, so an unchanged stored value means the child list needs no comparison. Only
            // the set of removed children is skipped then; every child is still passed to
            // addEditChild below.
            boolean needToCheckExisting = remoteFolder.getLocalLastModified() != folderModified;

            // remove files that no longer exist.
            if (needToCancel()) {
                return;
            }

            // only delete children if the folder has been scanned before.
            if (needToCheckExisting && (remoteFolder.getLocalLastModified() != 0)) {
                existingFiles = new Hashtable<String, File>();
                for (File child : folderChildren) {
                    existingFiles.put(child.getName(), child);
                }

                if (needToCancel()) {
                    return;
                }

                List<RemoteFile> children = remoteFolder.getChildren();

                if ((children != null) && (children.size() > 0)) {
                    for (RemoteFile child : children) {
                        if (!existingFiles.containsKey(child.getName())) {
                            // removing!
                            log.info("deleting since " + child
                                    + " exists, however there's nothing in linked location for it");
                            // Children with server-side changes are kept even when absent locally,
                            // and they are not put into existingRemote either.
                            if (child.getIsServerChanged()) {
                                continue;
                            }

                            recursivelyRemoveTree(child, false);
                            if (needToCancel()) {
                                return;
                            }
                        } else {
                            existingRemote.put(child.getName(), child);
                        }
                    }
                }
            }

            for (File folderChild : folderChildren) {
                targetFile = addEditChild(folderChild, remoteFolder, existingRemote.get(folderChild.getName()));
                log.debug("Adding child from Scan " + folderChild.getName());

                // Symlinks are recorded by addEditChild but never descended into, even when they
                // point at a directory, so link cycles cannot extend the walk.
                if ((targetFile == null) || (NativeHelper.isSymlink(folderChild.getAbsolutePath()))) {
                    log.debug("Skipping " + folderChild.getName());
                    continue;
                }

                if (folderChild.isDirectory()) {
                    queue.add(new FolderRemoteFolder(folderChild, targetFile));
                }

                if (needToCancel()) {
                    return;
                }
            }

            // don't set the last modified to be the current time at this point
            if (needToCheckExisting) {
                // The stored time is the folder's modification time read before listing, so a
                // change made while this scan runs leaves the stamp behind and triggers a fresh
                // comparison next time.
                FileLock storeFileLock = new FileLock(remoteFolder);
                storeFileLock.acquire();

                try {
                    // Reloading under the lock picks up writes from other threads, and the stamp
                    // only ever moves forward, so a slower scan never overwrites a newer value.
                    RemoteFile reloadedFolder = remoteFolder.reload();

                    if ((reloadedFolder != null) && (reloadedFolder.getLocalLastModified() < folderModified)) {
                        reloadedFolder.setLocalLastModified(folderModified);
                        reloadedFolder.save();
                    }
                } finally {
                    storeFileLock.release();
                }
            }
        }
    }

    protected void conditionalAddToScanQueue(RemoteFile file) {
        if (file == null) {
            return;
        }

        // only directories need to be rescanned
        if (!file.getIsDir()) {
            return;
        }

        // only a directory that has never been scanned is queued
        if ((file.getLocalLastModified() != 0)) {
            return;
        }

        addToScanQueue(file);
    }

    protected void addToScanQueue(RemoteFile folder) {
        if (folder == null) {
            return;
        }

        // Keeps at most one queue entry per folder.
        if (foldersToScan.contains(folder)) {
            return;
        }

        foldersToScan.add(folder);
    }

    protected void addToScanQueue(WatchedFolderInfo info) {
        if ((info != null) && !info.getPendingCancel()) {
            addToScanQueue(RemoteFile.getById(info.getFolderId()));
        }
    }

    protected void addToScanQueue(long id) {
        addToScanQueue(WatchedFolderInfo.getById(id));
    }

    public void run() {
        while (isRunning) {
            // An exception ends only the pass it happens in.
            try {
                // have something to scan.
                if (!foldersToScan.isEmpty()) {
                    RemoteFile folder = null;

                    // Polling and setting currentlyScanning happen under the same lock that
                    // switchWatchState holds, so that method never sees the folder missing from
                    // both the queue and currentlyScanning.
                    synchronized (this) {
                        folder = foldersToScan.poll();
                        currentlyScanning = folder;
                    }

                    boolean shouldRerun = false;

                    if (folder == null) {
                        // removed from the queue by a concurrent unwatch
                    } else if (!needToCancel()) {
                        if (folder.isActualWatchedFolder()) {
                            WatchedFolderInfo info = WatchedFolderInfo.getByFolderId(folder.getId());
                            if (info != null) {
                                // check if it has been long enough for us to scan it
                                shouldRerun =
                                        (info.getLastScanTime() + MIN_WAIT_BETWEEN_SCANS) > System.currentTimeMillis();

                                if (!shouldRerun) {
                                    scan(folder);
                                } else {
                                    log.info("running scanner later on " + folder);
                                }
                            }
                        } else {
                            scan(folder);
                        }
                    } else {
                        log.info("need to cancel " + folder);
                    }

                    // removeFolder and switchWatchState wait on scanThread while the same ancestor
                    // is being scanned. Once the scan has returned, notifyAll wakes them, and a
                    // cancelled folder is dropped instead of being re-queued.
                    synchronized (scanThread) {
                        if (needToCancel()) {
                            scanThread.notifyAll();
                        } else if (shouldRerun) {
                            foldersToScan.add(folder);
                        }

                        // Cleared inside the monitor so that a waiter, once woken, sees no scan in
                        // progress.
                        currentlyScanning = null;
                    }
                }

            } catch (Exception e) {
                log.error("Exception on scanning thread. Shouldn't happen", e);
                synchronized (scanThread) {
                    currentlyScanning = null;
                    scanThread.notifyAll();
                }
            }

            try {
                // The 2000 ms pause follows every pass, including one that scanned. An
                // interrupt does not end the loop; only isRunning turning false does.
                Thread.sleep(SCANNER_SLEEP_TIME);
            } catch (InterruptedException e) {
                log.info("Interrupted, returning");
            }
        }
    }

    /**
     * A folder cannot be linked more than once, or be a child of an existing watched folder, unless it's an excluded file.
     * Protected system folders cannot be linked either.
     * 
     * @param file
     *            The folder that a user is trying to perform an operation on.
     * @throws FolderWatcherException
     *             The exception which is then propogated to the GUI.
     */
    protected static void validateFolder(File file)
            throws FolderWatcherException {

        // A folder is rejected if it is protected, already linked, or inside a linked folder
        // without being excluded there.
        if (NativeHelper.isProtectedFolder(file)) {
            throw new FolderWatcherException(i18n.tr("{0} is a system directory and cannot be linked to {1}.", file
                    .getName(), GeneralConfig.getBrandName()));
        }

        for (WatchedFolderInfo watchedInfo : WatchedFolderInfo.getAllWFIs()) {
            File fileInWatchedFolder = new File(watchedInfo.getCachePath());

            if (fileInWatchedFolder.equals(file)) {
                throw new FolderWatcherException(i18n.tr("{0} is already linked to {1}.", file.getName(),
                        GeneralConfig.getBrandName()));
            } else if (FileUtility.isChild(fileInWatchedFolder, file)) {
                if (!watchedInfo.isFileExcluded(file)) {
                    throw new FolderWatcherException(i18n.tr(
                            "{0} is a subfolder of {1}, which is already linked to {2}.", file.getName(),
                            fileInWatchedFolder.getName(), GeneralConfig.getBrandName()));
                }
            }
        }
    }

    /**
     * Creates the RemoteFile using the path and kicks off a shortcut on the local filesystem.
     * 
     * @param path
     *            Name of the file as it exists on the local filesystem.
     * @return Can return a null WatchedFolderInfo if already watched but not deleted.
     * 
     * @throws FolderWatcherException
     *             Thrown when the watched folder cannot be created or its watched children cannot be unwatched.
     */
    protected WatchedFolderInfo addCloudWatch(String path)
            throws FolderWatcherException {
        File watchedFolder = new File(path);
        RemoteFile watchedRemoteFile = RemoteFile.getFileUnderWatch(watchedFolder, true);

        log.debug("Adding folder at path successful: " + watchedRemoteFile.getName());

        // only a folder that isn't in the database yet has to be created
        if (!watchedRemoteFile.existsInDB()) {
            watchedRemoteFile.setIsDir(true);
            if (!watchedRemoteFile.createNewFileOrDirFromFW()) {
                log.error("Could not create folder that we wanted to watch");
                throw new FolderWatcherException("Could not create watched folder");
            }

            watchedRemoteFile.save();
        } else {
            log.error("Folder already exists. File to be watched is: " + watchedFolder.getPath() + " watched file is: "
                    + watchedRemoteFile);
        }

        // The watched root is its own ancestor and is scheduled for upload right away.
        watchedRemoteFile.setWatchedAncestorId(watchedRemoteFile.getId());
        watchedRemoteFile.setExtendedAttribute(RemoteFile.ExtAttrKeys.WATCHED_FOLDER.toString(), path);
        watchedRemoteFile.setIsLocalChanged(true);
        watchedRemoteFile.setNextUploadTime(System.currentTimeMillis());

        watchedRemoteFile.save();

        NativeHelper.createWatchedShortcut(watchedRemoteFile, path);

        SyncManager.getInstance().forceUpload(true);
        watchedRemoteFile.updateParentLastModified();

        // An existing info means this folder is already watched. If the path had been excluded, it
        // is un-excluded and rescanned; null tells the caller that no new info was created.
        WatchedFolderInfo watchedFileInfo = WatchedFolderInfo.getByFolderId(watchedRemoteFile.getId());
        if (watchedFileInfo != null) {
            // check to see if it's in the excluded list. If yes, that means, it was excluded, and hasn't yet been deleted.
            if (watchedFileInfo.isFileExcluded(watchedFolder)) {
                watchedFileInfo.removeExcludedFile(watchedFolder);
                watchedFileInfo.save();
                RemoteFile existingRemoteFile = RemoteFile.getFileUnderWatch(watchedFolder, false);
                if (existingRemoteFile != null) {
                    addToScanQueue(existingRemoteFile);
                }
            }

            // null return indicates that an existing unwatched folder was not removed from the db.
            return null;
        }

        // we can't watch the folder, and it's children.
        if (!unWatchAllChildren(watchedFolder)) {
            log.error("Unable to unwatch children " + watchedFolder);
            throw new FolderWatcherException("Failed to unwatch all children");
        }

        watchedFileInfo = new WatchedFolderInfo(path, watchedRemoteFile.getId());

        // Protected folders inside the new watched folder are excluded before the info is first
        // saved.
        for (File protectedFolder : NativeHelper.getProtectedFolders().keySet()) {
            // excluding any protected folders that are children of watched folder.
            if (FileUtility.isChild(watchedFolder, protectedFolder)) {
                watchedFileInfo.addExcludedFile(protectedFolder);
            }
        }

        watchedFileInfo.save();

        addToScanQueue(watchedRemoteFile);

        ShellExtCacheHandler.updateFWCaches(path, true);
        return watchedFileInfo;
    }

    protected boolean addExclusion(File root, final File exclusion) {
        final WatchedFolderInfo watchedFolderInfo = WatchedFolderInfo.getByCachePath(root.getAbsolutePath());

        if (watchedFolderInfo != null) {
            // The pending op is stored before the exclusion is applied. If the delayed task never
            // runs, removePendingExclusions replays and deletes it later.
            ExclusionFileOp fileOp = ExclusionFileOp.findOrCreateOp(watchedFolderInfo.getFolderId(), exclusion);
            if (!fileOp.existsInDB()) {
                fileOp.save();
            }

            watchedFolderInfo.addExcludedFile(exclusion);
            watchedFolderInfo.save();
            // Applied at once and again after DELAYED_EXCLUSION_WAIT (3000 ms), which then deletes
            // the op. This removes any entries created under the excluded path in between.
            performExclusion(exclusion);

            final long fopId = fileOp.getId();

            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

                @Override
                public void safeRun() {
                    performExclusionWithDelete(exclusion, fopId);
                }
            }, DELAYED_EXCLUSION_WAIT);

            return true;
        }

        return false;
    }

    protected boolean removeExclusion(File root, final File exclusion) {
        // cannot remove an excluded file that is system excluded
        if (NativeHelper.isProtectedFolder(exclusion)) {
            return false;
        }
        WatchedFolderInfo watchedFolderInfo = WatchedFolderInfo.getByCachePath(root.getAbsolutePath());

        if (watchedFolderInfo != null) {
            // The op is deleted under the same lock that performExclusionWithDelete checks it
            // under. A delayed exclusion that has not yet run therefore finds no op and does not
            // re-apply the removed exclusion.
            ExclusionFileOp existingFOP = ExclusionFileOp.findOp(watchedFolderInfo.getFolderId(), exclusion);
            if (existingFOP != null) {
                synchronized (this) {
                    existingFOP.delete();
                }
            }

            watchedFolderInfo.removeExcludedFile(exclusion);
            watchedFolderInfo.save();

            // The re-included path gets an entry carrying its current directory flag and is queued
            // for scanning.
            RemoteFile remoteShortcut = RemoteFile.getFileUnderWatch(exclusion, true);
            remoteShortcut.setIsDir(exclusion.isDirectory());
            remoteShortcut.save();
            addToScanQueue(remoteShortcut);
            return true;
        }

        return false;
    }

    synchronized protected boolean switchWatchState(RemoteFile folderToCancel, long newAncestorId) {
        if (folderToCancel != null) {
            log.info("Unwatching watched folder " + folderToCancel + " since it cannot be found locally.");

            // remove from the scan queue
            synchronized (foldersToScan) {
                // A ConcurrentLinkedQueue iterator tolerates removal during iteration, so every
                // queued folder under this ancestor can be removed in one pass.
                for (RemoteFile folder : foldersToScan) {
                    if (folder.getWatchedAncestorId() == folderToCancel.getWatchedAncestorId()) {
                        foldersToScan.remove(folder);
                    }
                }
            }

            // if we are scanning, then wait to finish scanning.
            synchronized (scanThread) {
                // The wait happens only when the running scan belongs to the folder being
                // unwatched. Setting folderToCancel makes needToCancel true, the scan returns
                // early, and run() then calls notifyAll.
                if ((currentlyScanning != null)
                        && (currentlyScanning.getWatchedAncestorId() == folderToCancel.getWatchedAncestorId())) {
                    this.folderToCancel = folderToCancel;
                    try {
                        scanThread.wait();
                    } catch (InterruptedException e) {
                        // can't do anything 
                    }
                }
            }
            
            // Sync and transfers stay paused for the whole deflate, and the finally block resumes
            // them even if the deflate throws.
            try {
                SyncManager.getInstance().setPauseSync(true);
                SyncManager.getInstance().setPauseTransfer(true);
                
                
                log.info("unwatching all the sub files. All uploads can be cancelled. Under: " + folderToCancel);
                
                // A positive id means the tree now belongs to another watched ancestor, so the
                // shortcut is recreated at the stored cache path. Otherwise the server copy of a
                // separate shortcut entry is deleted.
                if (newAncestorId > 0) {
                    WatchedFolderInfo wfi = WatchedFolderInfo.getByFolderId(folderToCancel.getId());
                    if (wfi != null) {
                        NativeHelper.createWatchedShortcut(folderToCancel, wfi.getCachePath());
                    } else {
                        log.error("switching state on watched folder info, but no wfi found");
                    }
                } else {
                    RemoteFile deletedFolder = NativeHelper.getWatchedShortcut(folderToCancel);
                    // a watched shortcut folder is in fact a different file temporarily - when we try to remove this watched
                    // folder, we need to delete this shortcut from the server.
                    if ((deletedFolder != null) && (!deletedFolder.equals(folderToCancel))) {
                        // delete the temporary shortcut - the folder itself will be handled in the recursive call
                        deletedFolder.deleteServerTransaction();
                    }
                }
                
                recursivelySafeDeflateTree(folderToCancel, newAncestorId);
            } finally {
                SyncManager.getInstance().setPauseSync(false);
                SyncManager.getInstance().setPauseTransfer(false);
            }
        }

        // Cleared so that later scans of any ancestor are not treated as cancelled.
        this.folderToCancel = null;
        return true;
    }

    /**
     * Called on watcher fail. Drops the pending rename source and queues the watched folder for a rescan.
     */
    protected void onWatcherFail(long wid) {
        WatchedFolderInfo info = WatchedFolderInfo.getById(wid);

        // trying to remove the rename header.
        if (info != null) {
            // The pending source is dropped, since the matching RENAMED_NEW event may never
            // arrive. The rescan queued below reconciles the folder instead.
            renameFromList.remove(info);
        }

        addToScanQueue(WatchedFolderInfo.getById(wid));
    }

    /**
     * A known entry is edited. An unknown one is created by path; a new folder is queued so that
     * its children are picked up by a scan, while a new file is edited at once to record its size
     * and time.
     */
    private void fileAddedOrEdited(RemoteFile remoteFile, String filePath, File file, long id) {
        // if the file already exists - then it's an edit.
        if (remoteFile != null) {
            editCore(remoteFile, file, id);
        } else {
            if (!file.exists()) {
                log.error("Local file doesn't exist but we're in the add call back for " + file.getAbsolutePath());
                return;
            }

            if (remoteFile == null) {
                remoteFile = RemoteFile.getByPath(null, filePath, true);
            }

            if (remoteFile == null) {
                // A path that cannot be created is reported to hasBadPath before giving up.
                FileSystemCallback.hasBadPath(filePath);
                log.error("Error: Cannot create file." + "File: " + filePath);
                return;
            }

            remoteFile = addCore(remoteFile, file, filePath, id);

            if (remoteFile != null) {
                if (remoteFile.getIsDir()) {
                    addToScanQueue(remoteFile);
                } else {
                    editCore(remoteFile, file, id);
                }
            }

            return;
        }
    }

    private static RemoteFile addCore(RemoteFile remoteFile, File file, long id) {
        return addCore(remoteFile, file, null, id);
    }

    /**
     * Returns null when the watched info is gone, when the file is excluded, or when an existing
     * entry differs in file/folder type from the local file.
     */
    private static RemoteFile addCore(RemoteFile remoteFile, File file, String targetPath, long id) {
        if (remoteFile == null) {
            return null;
        }

        FileLock fileLock = new FileLock(remoteFile);
        WatchedFolderInfo watchedInfo = WatchedFolderInfo.getByFolderId(id);
        if (watchedInfo == null) {
            return null;
        }

        // if a child is explicitly excluded, do not add it (yet!)
        if (watchedInfo.isFileExcluded(file)) {
            return null;
        }

        try {
            // For an entry already in the database, network IO is cancelled and the entry reloaded
            // under the lock. If it has vanished, it is recreated from targetPath when one is
            // given. A deleted entry is undeleted and recreated. A live entry of matching type
            // means the create events arrived out of order, and it is returned unchanged.
            if (remoteFile.existsInDB()) {
                SyncManager.getInstance().cancelNetworkIO(remoteFile);
                // the remote directory already exists.
                fileLock.acquire();
                remoteFile = remoteFile.reload();

                if (remoteFile == null) {
                    if (targetPath != null)
                        remoteFile = RemoteFile.getByPath(null, targetPath, true);

                    if ((targetPath == null) || (remoteFile == null)) {
                        log.warn("in Add file core, the file is deleted when we tried to scan it in.");
                        return remoteFile;
                    }
                } else if (remoteFile.getIsDeleted()) {
                    remoteFile.setIsDeleted(false);
                } else {
                    if (file.isDirectory() != remoteFile.getIsDir()) {
                        log.warn("The watched folder and the remotefile internal representation are different");
                        return null;
                    } else {
                        log.debug("We must be receiving create events out of order: " + remoteFile);
                        return remoteFile;
                    }
                }
            }

            boolean isSymlink = NativeHelper.isSymlink(file.getAbsolutePath());

            // Symlinks are always stored as files, even when they point at a directory. The link
            // target goes into an extended attribute and the size is 0.
            if (isSymlink)
                remoteFile.setIsDir(false);
            else
                remoteFile.setIsDir(file.isDirectory());

            if (remoteFile.createNewFileOrDirFromFW()) {
                if (isSymlink) {
                    try {
                        String path = NativeHelper.resolveSymlink(file.getAbsolutePath());
                        remoteFile.setExtendedAttribute(FileSystemCallback.FsExtAttributesToSync.SYMLINK.toString(), path);
                        remoteFile.setLocalSize(0);
                    } catch (IOException e) {
                        log.error("Symlink cannot be resolved" + e); //optimally should roll back
                    }
                }

                remoteFile.setCreationTime(NativeHelper.getCreationTime(file));
                remoteFile.setWatchedAncestorId(id);
                remoteFile.save();
                log.info("Created new file in response to Folder Watching: " + remoteFile);
                NativeHelper.refreshFile(remoteFile);
                NativeHelper.reportExternalChanges(remoteFile, Constants.ExternalFsAction.ADDED);
            } else {
                log.info("Error cannot create file " + remoteFile.getName());
            }
        } finally {
            fileLock.release();
            SyncManager.getInstance().resumeNetworkIO(remoteFile);
        }

        return remoteFile;
    }

    private static void fileRemoved(RemoteFile remoteFile, File file) {
        if ((remoteFile == null) || remoteFile.getIsDeleted()) {
            log.info("Delete called on file that is already deleted. Means server delete." + file);
        } else {
            recursivelyRemoveTree(remoteFile, false);
        }
    }

    /**
     * Deletes fileToDelete on the server side and reports the removal when the delete succeeded.
     * 
     * @param fileToDelete
     *            {@code Remotefile} that will be deleted.
     */
    private static void deleteCore(RemoteFile fileToDelete) {
        // Network IO is cancelled and the file locked for the server delete. The entry is saved
        // and the removal reported only when the delete succeeds.
        log.info("calling delete from FW on " + fileToDelete);
        SyncManager.getInstance().cancelNetworkIO(fileToDelete);

        FileLock removeFileLock = new FileLock(fileToDelete);
        removeFileLock.acquire();

        boolean wasDeleted = false;

        try {
            wasDeleted = fileToDelete.deleteServer(true, false);
            log.info("Deleting file: " + fileToDelete);

            if (wasDeleted) {
                fileToDelete.save();
                // only successful deletes are reported as external changes.
                NativeHelper.reportExternalChanges(fileToDelete, Constants.ExternalFsAction.REMOVED);
            } else {
                log.warn("Failed to delete file: " + fileToDelete);
            }
        } finally {
            removeFileLock.release();
            SyncManager.getInstance().resumeNetworkIO(fileToDelete);

            // sync all removed files that got notice
            if (wasDeleted) {
                // The upload is forced after the lock has been released and network IO resumed.
                SyncManager.getInstance().forceUpload();
            }
        }
    }

    private static void editCore(RemoteFile remoteFile, File file, long id) {
        // Both values are read before the existence check; for a missing file File reports 0 for
        // both.
        long localLastModified = file.lastModified();
        long currentLocalSize = file.length();

        if (!file.exists()) {
            log.info("Attempting to edit a file that no longer exists: " + remoteFile);
            return;
        }

        // Unlocked fast path that skips the work when nothing has changed. It is repeated after
        // reloading under the lock, because another thread may have updated the entry in between.
        // Directories and symlinks ignore size.
        if ((remoteFile.getLocalLastModified() == localLastModified)
                && (remoteFile.getIsDir() || remoteFile.getIsSymlink() || (remoteFile.getLocalSize() == currentLocalSize))
                && (remoteFile.getWatchedAncestorId() == id)) {
            // this is already edited equivalent.
            return;
        }

        SyncManager.getInstance().cancelNetworkIO(remoteFile);
        FileLock fileLock = new FileLock(remoteFile);
        fileLock.acquire();

        try {
            remoteFile = remoteFile.reload();

            if (remoteFile == null) {
                return;
            }

            // A change of watched ancestor is saved at once. That is all for a directory, which is
            // left. A file goes on to change detection.
            if (remoteFile.getWatchedAncestorId() != id) {
                remoteFile.setWatchedAncestorId(id);
                remoteFile.save();
                if (remoteFile.getIsDir()) {
                    return;
                }
            }

            if (remoteFile.getLocalLastModified() == localLastModified) {
                if (remoteFile.getIsDir() || (remoteFile.getLocalSize() == currentLocalSize)) {
                    return;
                }
            }

            // ok it's changed.
            if (remoteFile.getIsSymlink()) {
                remoteFile.setLocalSize(0);

                // A negative modification time is replaced by the current time and written back to
                // the local file, so the stored and local values match on the next comparison.
                if (localLastModified < 0) {
                    log.info("Last modified on " + remoteFile + " was < 0. Setting it to now.");
                    localLastModified = System.currentTimeMillis();
                    file.setLastModified(localLastModified);
                }
                remoteFile.setLocalLastModified(localLastModified);
                remoteFile.save();
            } else if (!remoteFile.getIsDir()) {
                remoteFile.setLocalSize(currentLocalSize);
                remoteFile.closeContent();

                remoteFile.setLocalLastModified(localLastModified);
                remoteFile.save();
            } else {
                // a directory that was never scanned counts as locally changed and is saved.
                boolean isDirFirstSync = remoteFile.getLocalLastModified() == 0;
                // The flag is only ever set here, never cleared, so an earlier local change is
                // kept.
                remoteFile.setIsLocalChanged(remoteFile.getIsLocalChanged() || isDirFirstSync);

                if (isDirFirstSync) {
                    remoteFile.save();
                }
            }
        } finally {
            fileLock.release();
            SyncManager.getInstance().resumeNetworkIO(remoteFile);

            // An upload is forced and the change reported only for non-temporary entries marked as
            // locally changed.
            if ((remoteFile != null) && !(remoteFile.isTemp()) && remoteFile.getIsLocalChanged()) {
                log.info("Edited file in FW : " + remoteFile);
                SyncManager.getInstance().forceUpload();
                NativeHelper.reportExternalChanges(remoteFile, Constants.ExternalFsAction.MODIFIED);
            }
        }
    }

    private void fileRenamedOld(WatchedFolderInfo watchedFolderInfo, String relParent, RemoteFile remoteFile, File file) {
        if (remoteFile == null) {
            log.info("Src file doesn't exist. Rename could have happened from server.");
            return;
        }

        log.info("Renaming from  " + remoteFile);

        FileInfo fileInfo = new FileInfo(file, relParent, remoteFile);
        renameFromList.put(watchedFolderInfo, fileInfo);
    }

    private void fileRenamedNew(WatchedFolderInfo watchedFolderInfo, String targetPath, RemoteFile targetRemoteFile,
            File targetFile) {
        FileInfo fileInfo = renameFromList.remove(watchedFolderInfo);
        fileRenamed(watchedFolderInfo, fileInfo, targetFile, targetRemoteFile, targetPath);
    }

    private void fileRenamedAtomic(WatchedFolderInfo watchedFolderInfo, String srcPath, RemoteFile srcRemoteFile,
            File srcFile, String targetPath, RemoteFile targetRemoteFile, File targetFile) {
        FileInfo srcFileInfo = null;
        if (null != srcRemoteFile) srcFileInfo = new FileInfo(srcFile, srcPath, srcRemoteFile);

        fileRenamed(watchedFolderInfo, srcFileInfo, targetFile, targetRemoteFile, targetPath);

    }

    private void fileRenamed(WatchedFolderInfo watchedFolderInfo, FileInfo fileInfo, File targetFile,
            RemoteFile targetRemoteFile, String targetPath) {

        if (!checkExistanceOfRemoteSrcAndTarget(watchedFolderInfo, fileInfo, targetFile, targetRemoteFile, targetPath))
            return;

        // A target that already has an entry was replaced by the source, as when a program saves by
        // renaming a temporary file over it: the source entry goes, and the target is edited, or
        // rescanned when it is a folder. It is left as it is when it is the source itself (a
        // change of case only). checkExistanceOfRemoteSrcAndTarget handled a missing source.
        if (targetRemoteFile != null) {
            if (targetRemoteFile.getId() != fileInfo.getRemoteFile().getId()) {
                fileRemoved(fileInfo.getRemoteFile(), fileInfo.getActualFile());
                editCore(targetRemoteFile, targetFile, watchedFolderInfo.getFolderId());
                if (targetRemoteFile.getIsDir()) addToScanQueue(targetRemoteFile);
            }
            return;
        }

        RemoteFile targetRemoteByPath = getRemoteTargetByPath(targetPath, fileInfo);
        if (null == targetRemoteByPath) return;

        performRename(watchedFolderInfo, targetRemoteByPath, targetPath, fileInfo.getRemoteFile());

    }

    private void performRename(WatchedFolderInfo watchedFolderInfo, RemoteFile targetRemoteFile, String targetPath,
            RemoteFile fileInfo) {

        // watched folder can't change - in that case there will be a delete/add
        targetRemoteFile.setWatchedAncestorId(watchedFolderInfo.getFolderId());

        log.info("Moving " + fileInfo + " to " + targetRemoteFile);
        log.info(String.format("Moving %s to %s", fileInfo.getRemotePath(), targetRemoteFile.getRemotePath()));

        boolean successfullyRenamed = false;
        SyncManager.getInstance().cancelNetworkIO(fileInfo);
        try {
            successfullyRenamed = fileInfo.renameToFromFW(targetRemoteFile, targetPath);

            if (successfullyRenamed) {
                // if the renamed source is marked deleted, the file at the target path is the one to edit.
                RemoteFile fileToEdit = fileInfo;

                // If the source entry ends up marked deleted after the rename, the entry found at
                // the target path is the one to edit. It is also queued when it is a folder that
                // was never scanned.
                if (fileInfo.getIsDeleted()) {
                    RemoteFile newFile = RemoteFile.getByPath(null, targetPath);
                    fileToEdit = newFile;

                    conditionalAddToScanQueue(newFile);
                }

                editCore(fileToEdit, fileToEdit.getLocalFile(), fileToEdit.getWatchedAncestorId());
                log.debug("uploading: " + fileToEdit);
            } else {
                log.warn("Moving file " + fileInfo.getName() + " to " + targetPath + " failed");
            }
        } finally {
            SyncManager.getInstance().resumeNetworkIO(fileInfo);

            if (successfullyRenamed) {
                SyncManager.getInstance().forceUpload();
            }
        }
    }

    /**
     * Add a file if it doesn't exist, or else just edit. This is called during scanning. If the child doesn't exist in the
     * database, it is created under remoteParent.
     * 
     * @param file
     *            File that we are trying to add.
     * @param remoteParent
     *            The remotefolder that is the parent.
     * @param existingRemoteFile
     *            The known remote child for the file, or null to look it up.
     * @return The added or edited remote file, or null if it couldn't be added.
     */
    protected RemoteFile addEditChild(File file, RemoteFile remoteParent, RemoteFile existingRemoteFile) {
        if (existingRemoteFile == null) {
            // check if it exists.
            existingRemoteFile = remoteParent.getChildByName(file.getName(), false);
        }

        if (existingRemoteFile == null) {
            // add this file to the database, then to all the
            // directories.
            existingRemoteFile = remoteParent.validateAndCreate(file.getName(), true);

            existingRemoteFile =
                    addCore(existingRemoteFile, file, remoteParent.getWatchedAncestorId());
        }

        if (existingRemoteFile == null) {
            return null;
        }

        editCore(existingRemoteFile, file, remoteParent.getWatchedAncestorId());
        return existingRemoteFile;
    }

    protected void removePendingExclusions() {
        for (ExclusionFileOp op : ExclusionFileOp.getOps()) {
            File file = op.getExcludedFile();
            performExclusion(file);
            op.delete();
        }
    }

    protected void prepareForCancel(WatchedFolderInfo folderInfo) {
        if (folderInfo != null) {
            folderInfo.setPendingCancel(true);
            folderInfo.save();
            NativeHelper.removeFolderUnique(folderInfo.getCachePath(), folderInfo.getId());
            ShellExtCacheHandler.updateFWCaches(folderInfo.getCachePath(), false);
        }
    }

    /**
     * Called when a folder is being cancelled from being watched.
     * 
     * @param ancestorRemoteFile
     *            The watched folder that is removed.
     * @param folderInfo
     *            The watched folder info that is deleted.
     * @param deleteFromServer
     *            Whether all the files are deleted from the database instead of being removed one by one.
     * @return Always true.
     */
    protected boolean removeFolder(RemoteFile ancestorRemoteFile, WatchedFolderInfo folderInfo, boolean deleteFromServer) {
        // remove a reference to the watched shortcut
        if (ancestorRemoteFile != null) {
            // a watched shortcut folder is in fact a different file temporarily - when we try to remove this watched
            // folder, we need to delete this shortcut from the server
            RemoteFile deletedFolder = NativeHelper.getWatchedShortcut(ancestorRemoteFile);
            if ((deletedFolder != null) && (!deletedFolder.equals(ancestorRemoteFile))) {
                // delete the temporary shortcut - the folder itself will be handled in the recursive call
                deletedFolder.deleteServerTransaction();
                NativeHelper.reportExternalChanges(deletedFolder, Constants.ExternalFsAction.REMOVED);
            }

            ancestorRemoteFile.setExtendedAttribute(RemoteFile.ExtAttrKeys.WATCHED_FOLDER.toString(), null);
            log.info("Removing " + ancestorRemoteFile + " from being watched.");

            // remove from the scan queue
            synchronized (foldersToScan) {
                for (RemoteFile folder : foldersToScan) {
                    if (folder.getWatchedAncestorId() == ancestorRemoteFile.getWatchedAncestorId()) {
                        foldersToScan.remove(folder);
                    }
                }
            }

            // if we are scanning, then wait to finish scanning.
            synchronized (scanThread) {
                if ((currentlyScanning != null)
                        && (currentlyScanning.getWatchedAncestorId() == ancestorRemoteFile.getWatchedAncestorId())) {
                    this.folderToCancel = ancestorRemoteFile;
                    try {
                        scanThread.wait();
                    } catch (InterruptedException e) {
                        // can't do anything
                    }
                }
            }

            // When false, the tree is removed entry by entry with local links reset, and an upload
            // is forced afterwards. When true, deleteAllFromDb removes everything at once.
            if (!deleteFromServer) {
                log.info("unwatching all the sub files we uploads can be cancelled. Under: " + ancestorRemoteFile);
                recursivelyRemoveTree(ancestorRemoteFile, true);
                SyncManager.getInstance().forceUpload();
            } else {
                log.info("deleting " + ancestorRemoteFile.getName());
                ancestorRemoteFile.deleteAllFromDb();
            }
        }

        // The watched folder info is cleaned up even when there is no remote ancestor left.
        if (folderInfo != null) {
            RemoteFile.removeWatchedAncestor(folderInfo.getFolderId());
            NativeHelper.refreshFile(folderInfo.getCachePath());
            folderInfo.delete();
        }

        folderToCancel = null;
        return true;
    }

    /**
     * The handler for events sent by FolderWatcher. Resolves the watched folder and the affected files and dispatches the
     * event to the add, edit, remove and rename handlers.
     * 
     * @param value
     *            The WatcherEventInfo received from FolderWatcher.
     */
    protected void handleEvent(WatcherEventInfo value) {
        int eventNum = value.getEvent();
        String relParent = value.getPathFromWatchDir();
        String dest = value.getAdditionalParam();
        long id = value.getWId();

        // An empty relative path would resolve to the watched root itself, so the event is
        // rejected.
        if ((relParent == null) || (relParent.length() == 0)) {
            log.error("Sanity check for empty path failed. ");
            return;
        }

        WatchedFolderInfo watchedFolderInfo = WatchedFolderInfo.getById(id);

        if ((watchedFolderInfo == null) || watchedFolderInfo.getPendingCancel()) {
            log.error("Watched folder doesnt exist or is pending cancel" + id);
            return;
        }
        
        RemoteFile ancestorFile = RemoteFile.getById(watchedFolderInfo.getFolderId());
        if ((ancestorFile == null) || ancestorFile.getIsDeleted() || (watchedFolderInfo == null)) {
            log.error("Watched path was deleted. The relative path was " + relParent);
            return;
        }
        
        

        relParent = FileUtility.getCleanPath(relParent);

        String ancestorPath = ancestorFile.getRemotePath();
        ancestorPath = RemoteFile.getRemotePath(ancestorPath, relParent);

        RemoteFile remoteFile = RemoteFile.getByPath(null, ancestorPath);
        File file = new File(watchedFolderInfo.getCachePath(), relParent);

        // Globally excluded paths are dropped before any handler runs.
        if(FolderWatcher.isGlobalExclusion(file))
        	return;
        
        FsEvent.Event event = FsEvent.Event.getEvent(eventNum);

        switch (event) {
            case FILE_ADDED:
                fileAddedOrEdited(remoteFile, ancestorPath, file, ancestorFile.getId());
                break;
            case FILE_EDITED:
                // an edit inside an excluded folder can arrive without a remotefile.
                if (remoteFile == null) {
                    if (!file.exists()) {
                        return;
                    }

                    log.warn("On file edit, but remotefile doesnt'exist for " + file.getAbsolutePath());
                }

                fileAddedOrEdited(remoteFile, ancestorPath, file, ancestorFile.getId());
                break;
            case FILE_RENAMED:
                // the source of a rename can already be missing, so sanity checks are needed.
                File dstFile = new File(watchedFolderInfo.getCachePath(), dest);
                boolean isSrcExcluded = watchedFolderInfo.isFileExcluded(file);

                // if the dest is excluded, then we just want to move on. If the src is excluded, then we just add the file.
                // if both are not excluded, then the rename is performed.
                if (watchedFolderInfo.isFileExcluded(dstFile)) {
                    // if the source was included - then we need to remove the files that were part of the
                    // source.
                    if (!isSrcExcluded) {
                        fileRemoved(remoteFile, file);
                    }

                    break;
                }

                String destPath = ancestorFile.getRemotePath();
                destPath = RemoteFile.getRemotePath(destPath, dest);
                RemoteFile destFile = RemoteFile.getByPath(null, destPath);

                if (isSrcExcluded) {
                    // the 'rename' was from an excluded location to included, so we can just do an add edit on
                    // it.
                    fileAddedOrEdited(destFile, destPath, dstFile, ancestorFile.getId());
                } else {
                    fileRenamedAtomic(watchedFolderInfo, ancestorPath, remoteFile, file, destPath, destFile, dstFile);
                }

                break;
            case FILE_RENAMED_OLD:
                // expecting a new event.
                fileRenamedOld(watchedFolderInfo, ancestorPath, remoteFile, file);
                break;
            case FILE_RENAMED_NEW:
                // a new name that is excluded and has no remotefile to match: remove the rename source.
                if ((remoteFile == null) && watchedFolderInfo.isFileExcluded(file)) {
                    // the rename src wasn't cleared.
                    FileInfo excludedFileInfo = renameFromList.remove(watchedFolderInfo);
                    if (excludedFileInfo != null) {
                        fileRemoved(excludedFileInfo.getRemoteFile(), excludedFileInfo.getActualFile());
                    }

                    break;
                }

                fileRenamedNew(watchedFolderInfo, ancestorPath, remoteFile, file);
                break;
            case FILE_REMOVED:
                fileRemoved(remoteFile, file);
                break;
            default:
                log.error("Unexpected event to process. for " + relParent);
                break;
        }
    }

    protected void refreshAll() {
        List<WatchedFolderInfo> wfis = WatchedFolderInfo.getAllWFIs();
        if (wfis == null) {
            return;
        }

        // Refreshes each watched root by its folder id.
        for (WatchedFolderInfo wfi : wfis) {
            NativeHelper.refreshFile(RemoteFile.getById(wfi.getFolderId()));
        }
    }

    // //////////////////Pass Through Operations Recursive deletes
    
    /**
     * @return True if we should continue with the rename, false if we should return immediately.
     */
    private boolean checkExistanceOfRemoteSrcAndTarget(WatchedFolderInfo watchedFolderInfo, FileInfo srcFileInfo,
            File targetFile, RemoteFile targetRemoteFile, String targetPath) {
        
        // With no source, a target present locally is added, while a target that already has an
        // entry means the rename has already been applied. Either way the rename stops here.
        if (srcFileInfo == null) {
            if (targetRemoteFile == null) {
                log.warn("Rename src isn't there, and neither is the target.");

                if (targetFile.exists()) {
                    log.warn("On rename source doesn't exist, but destination exists.");
                    fileAddedOrEdited(targetRemoteFile, targetPath, targetFile, watchedFolderInfo.getFolderId());
                }
            } else {
                // the target is already there, so stop processing.
                log.info("Rename happened too fast. Source doesn't exist. But target is: " + targetRemoteFile);
            }
            return false;
        }

        return true;
        

    }

    /**
     * Post-order: children are deflated before their parent, each one under its own lock with
     * network IO cancelled. Re-editing against local state happens only when there is a new
     * ancestor.
     */
    private static void recursivelySafeDeflateTree(RemoteFile remoteFile, long newAncestorId) {
        List<RemoteFile> children = remoteFile.getChildren();

        FileLock deflateFileLock;
        if (null != children) for (RemoteFile child : children) {
            recursivelySafeDeflateTree(child, newAncestorId);
        }

        log.debug("deflating since watched folder status has changed. Setting watched folder id to " + newAncestorId + " on " + remoteFile);
        SyncManager.getInstance().cancelNetworkIO(remoteFile);
        deflateFileLock = new FileLock(remoteFile);
        deflateFileLock.acquire();

        try {
            try {
                remoteFile.deflate(true);
            } catch (IOException e) {
                log.error("could not deflate", e);
            }
            remoteFile.resetLocalFile();
            
            remoteFile.setWatchedAncestorId(newAncestorId);
            if (newAncestorId > 0) {
                editCore(remoteFile, remoteFile.getLocalFile(), newAncestorId);
            }
            
            remoteFile.save();
        } finally {
            deflateFileLock.release();
            SyncManager.getInstance().resumeNetworkIO(remoteFile);
        }
        
    }

    /**
     * Post-order removal, so a folder is deleted only after all of its children. The local path is
     * captured before resetLocalFile so that the refresh in the finally block targets the old
     * location.
     */
    private static void recursivelyRemoveTree(RemoteFile remoteFile, boolean resetLocalFile) {
        if (remoteFile == null) {
            return;
        }

        List<RemoteFile> children = remoteFile.getChildren();

        FileLock deflateFileLock;
        if (null != children) for (RemoteFile child : children) {
            recursivelyRemoveTree(child, resetLocalFile);
        }

        log.info("FW: removing " + remoteFile + " as a result of delete");
        SyncManager.getInstance().cancelNetworkIO(remoteFile);
        deflateFileLock = new FileLock(remoteFile);
        deflateFileLock.acquire();
        String filePath = remoteFile.getLocalFile().getAbsolutePath();
        try {
            if (resetLocalFile) {
                remoteFile.voidWatchedAncestorId();
                remoteFile.resetLocalFile();
            }

            deleteCore(remoteFile);
        } finally {
            if (resetLocalFile) {
                NativeHelper.refreshFile(filePath);
            }
            deflateFileLock.release();
            SyncManager.getInstance().resumeNetworkIO(remoteFile);
        }

    }

    // /////////////////////Accessor Helper Routines
    private static RemoteFile getRemoteTargetByPath(String targetPath, FileInfo srcFileInfo) {

        RemoteFile targetRemoteFile = RemoteFile.getByPath(null, FileUtility.getCleanPath(targetPath), true);
        // When the target cannot be created and hasBadPath returns false, the source is removed so
        // that it does not stay at its old location.
        if (targetRemoteFile == null) {
            if (!FileSystemCallback.hasBadPath(targetPath)) {
                // does not have a bad path - no reason we couldn't create the file.
                // remove this item!
                log.warn("Couldn't create target of rename. So safe removing source " + srcFileInfo.getRemoteFile());
                fileRemoved(srcFileInfo.getRemoteFile(), srcFileInfo.getActualFile());
            }

            log.error("Error: Cannot create file. File: " + targetPath);
            return null;
        }
        return targetRemoteFile;
    }

    private boolean unWatchAllChildren(File file) {
        boolean result = true;

        List<WatchedFolderInfo> watchedFolderInfos = WatchedFolderInfo.getAllWFIs();
        // Every watched folder whose cache path lies under the given file is unwatched; the result
        // is false as soon as one removal fails.
        for (WatchedFolderInfo info : watchedFolderInfos) {
            File childFile = new File(info.getCachePath());
            if (!FileUtility.isChild(file, childFile)) {
                continue;
            }

            result = FolderWatcher.getWatcher().removeFolder(childFile);
            if (!result) {
                log.error("unable to unwatch " + childFile.getAbsolutePath());
                break;
            }
        }

        return result;
    }

    /**
     * True only while a cancel is pending for the same watched ancestor as the folder being
     * scanned.
     */
    private boolean needToCancel() {
        return (folderToCancel != null) && (currentlyScanning != null)
                && (folderToCancel.getWatchedAncestorId() == currentlyScanning.getWatchedAncestorId());
    }

    /**
     * Runs only if the op still exists. A removeExclusion that ran in the meantime deleted it, and
     * this task then does nothing.
     */
    private void performExclusionWithDelete(File file, long fopId) {
        synchronized (this) {
            ExclusionFileOp fileOp = ExclusionFileOp.getById(fopId);
            if (fileOp == null) {
                return;
            }

            performExclusion(file);
            fileOp.delete();
            return;
        }
    }

    private void performExclusion(File file) {
        synchronized (this) {
            RemoteFile excludedFile = RemoteFile.getFileUnderWatch(file, false);
            if (excludedFile != null) {
                recursivelyRemoveTree(excludedFile, true);
                SyncManager.getInstance().forceUpload();
            }
        }

    }

    private class FolderRemoteFolder {
        private File folder;
        private RemoteFile remoteFolder;

        FolderRemoteFolder(File folder, RemoteFile remoteFolder) {
            this.folder = folder;
            this.remoteFolder = remoteFolder;
        }

        private File getFolder() {
            return folder;
        }

        private RemoteFile getRemoteFolder() {
            return remoteFolder;
        }
    }
}

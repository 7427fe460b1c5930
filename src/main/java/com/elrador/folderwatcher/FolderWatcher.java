/*
 * Coordinates folder watching for two kinds of watch, cloud-linked folders handled by
 * CloudFolderWatcher and local-server folders handled by LSFolderWatcher, which share one native
 * watcher and one id space. Local-server ids are shifted up by LSFW_OFFSET when registered
 * natively, and native callbacks (FWCallback, ForceScan) are routed back by comparing the id with
 * that offset. Callback events go into the events queue and are drained by a listener thread.
 * Queued folder removals go into foldersToRemove and are drained by a removal thread. Both threads
 * are built in the constructor and started only at the end of startup, and adding, removing and
 * switching watches synchronize on the singleton instance.
 */
package com.elrador.folderwatcher;

import com.elrador.app.AppEventManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.BadVirgaMigrationFix;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.sync.SyncManager;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Meta watcher class, which sits on top of the CloudFolderWatcher and LSFolderWatcher.
 * Folder removal is handled by the meta watcher
 * Channeling callbacks to the right watcher requires offsetting the watch ids passed to NativeHelper
 *
 */
public class FolderWatcher implements StartupComponent, ShutdownComponent {
    /**
     * Translates the user-facing messages thrown by canAddFolder.
     */
    protected static I18n i18n = I18nFactory.getI18n(FolderWatcher.class, "com.elrador.i18n.Messages");

    /**
     * Created on the first getWatcher call and reused after that.
     */
    private static FolderWatcher watcher;
    /**
     * Ids below this value are cloud watches. For example, local-server id 5 is registered
     * natively as 1073741829, and an event carrying that id is routed to LSFolderWatcher with 5
     * restored.
     */
    private static long LSFW_OFFSET = 1073741824l; //  1 << 30;

    /**
     * Unbounded queue of native callback events. addToEventQueue skips an event when an equal one
     * is already waiting.
     */
    protected final BlockingQueue<WatcherEventInfo> events = new LinkedBlockingQueue<WatcherEventInfo>();
    /**
     * Filled by addToUnwatchQueue and drained one entry at a time by the removal thread.
     */
    protected final BlockingQueue<WatchedFolderInfo> foldersToRemove = new LinkedBlockingQueue<WatchedFolderInfo>();
    /**
     * Both thread loops check this only after take returns, so a thread blocked on an empty queue
     * stays blocked until another item arrives or it is interrupted.
     */
    protected boolean isRunning;

    protected Thread listenerThread;
    protected Thread removalThread;
    protected long runnableId = -1;

    protected static Log log = LogFactory.getLog(com.elrador.folderwatcher.FolderWatcher.class.getName());

    public static FolderWatcher getWatcher() {
        if (watcher == null) {
            watcher = new FolderWatcher();
        }
        return watcher;
    }

    /**
     * Makes sure both sub-watcher singletons exist, then builds the two worker threads without
     * starting them. startup starts them.
     */
    private FolderWatcher() {
        // singleton
        CloudFolderWatcher.getWatcher();
        LSFolderWatcher.getWatcher();

        listenerThread = new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                while (isRunning) {
                    try {
                        // Blocks until an event arrives. An interrupt is logged and the loop tries
                        // again while isRunning is still true.
                        WatcherEventInfo watcherEventInfo = events.take();
                        handleEvent(watcherEventInfo);
                    } catch (InterruptedException e) {
                        log.info("taking events is interrupted", e);
                    } catch (Exception e) {
                        log.error("Error while processing events ", e);
                    }
                }
            }
        }, "FolderWatcher Listener");
        // Daemon threads, so neither worker keeps the JVM alive at exit.
        listenerThread.setDaemon(true);

        removalThread = new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                while (isRunning) {
                    try {
                        WatchedFolderInfo info = foldersToRemove.take();
                        // Queued removals are never switch-watch removals.
                        removeFolder(info, false);
                    } catch (InterruptedException e) {
                        log.info("taking events is interrupted", e);
                    } catch (Exception e) {
                        log.error("Exception while removing folder ", e);
                    }
                }
            }
        }, "FolderWatcher Remover");
        removalThread.setDaemon(true);
    }

    /**
     * Returns without doing anything when already running or not authenticated, so it can be
     * called again once the user is authenticated.
     */
    public void startup() throws ComponentException {
        // can run only singly
        if (isRunning || !Authentication.getInstance().isAuthenticated()) {
            return;
        }
        // handle any pending migration operations
        BadVirgaMigrationFix.handleFWMigrationOps();

        // A failed native init is only logged, and startup continues with the remaining steps.
        if (!NativeHelper.initNativeWatcher()) {
            log.error("Could not initialize native folder watcher");
        } else {
            log.info("Initialized native watcher");
        }
        // Must be true before the threads start, or both loops would exit at once.
        isRunning = true;

        // re-run any file watch transactions 
        finishPendingTransactions();
        // remove any pending exclusions and unwatches        
        removePendingWatches();
        removePendingExclusions();
        // perform availability checks for remote, ls folders
        FolderWatcherAvailabilityChecker.getInstance().startUp();

        if (AppSettings.isFolderLinkingEnabled()) {
            CloudFolderWatcher.getWatcher().startup();
        }
        if (AppSettings.getLocalServerEnabled()) {
            LSFolderWatcher.getWatcher().startup();
        }

        // The threads start last, so events and removals are processed only after startup work is
        // done.
        listenerThread.start();
        removalThread.start();

    }

    public void shutdown() {
        if (!isRunning) {
            return;
        }
        try {
            // Cleared first so both worker loops stop at their next check.
            isRunning = false;

            CloudFolderWatcher.getWatcher().stop();
            LSFolderWatcher.getWatcher().stop();
            FolderWatcherAvailabilityChecker.getInstance().stop();

            // Each join waits at most 1 ms. A thread still blocked on take is left running as a
            // daemon.
            listenerThread.join(1l);
            removalThread.join(1l);
            NativeHelper.shutdownWatcher();
            log.info("Shutdown native watcher");
        } catch (Exception e) {
            log.error("Cannot shutdown folder watcher properly. ", e);
        }
    }  
    
    /**
     * Re-runs WatchAvailabilityOperation transactions saved by FolderWatcherAvailabilityChecker
     * that did not complete before.
     */
    private void finishPendingTransactions() {
        TransactionalOperation.performStartupOps(WatchAvailabilityOperation.class,
            TransactionalOperation.Action.WATCH_AVAILABLITY, "On re-running transaction during startup for watch availability");
    }

    private void removePendingWatches() {
        // Runs each removal on the calling thread instead of going through the removal queue.
        for (WatchedFolderInfo watchedFolderInfo : WatchedFolderInfo.getFoldersPendingCancel()) {
            removeFolder(watchedFolderInfo, false);
        }
    }

    private void removePendingExclusions() {
        CloudFolderWatcher.getWatcher().removePendingExclusions();
    }

    public void refreshAll() {
        CloudFolderWatcher.getWatcher().refreshAll();
    }

    /**
     * Check if a given file can be added as cloud-linked folder.
     */
    public static boolean canAddFolderNoThrow(File file) {
        // Checks for a cloud watch by default.
        return canAddFolderNoThrow(file, true);
    }

    /**
     * Turns a validation failure into false and logs its message.
     */
    public static boolean canAddFolderNoThrow(File file, boolean isCloudWatch) {
        try {
            canAddFolder(file, isCloudWatch);
            return true;
        } catch (FolderWatcherException fwe) {
            log.warn("cannot watch folder " + file + ":" + fwe.getMessage());
            return false;
        }
    }

    /**
     * Check if a given file can be added as folder.
     * @param file
     * @throws FolderWatcherException
     */
    public static void canAddFolder(File file, boolean isCloudWatch) throws FolderWatcherException {
        // Checks in this order: existence and directory for both kinds, then for cloud watches not
        // a symlink and on a local root, then the validateFolder of the matching sub-watcher.
        if (!file.exists() || !file.isDirectory()) {
            log.error("only directories can be added");
            throw new FolderWatcherException(i18n.tr("Please make sure {0} is a valid directory and it exists.", file.getName()));
        } else if (isCloudWatch && NativeHelper.isSymlink(file.getAbsolutePath())) {
            throw new FolderWatcherException(i18n.tr("{0} is a symlink and cannot be linked to {1}.",
                file.getName(), GeneralConfig.getBrandName()));
        } else if (isCloudWatch && !FolderWatcher.isLocal(file)) {
            throw new FolderWatcherException(i18n.tr("{0} cannot be linked to {1}.  It may exist on a network drive.",
                file.getName(), GeneralConfig.getBrandName()));
        } else {
            if (isCloudWatch) {
                CloudFolderWatcher.validateFolder(file);
            } else {
                LSFolderWatcher.validateFolder(file);
            }
        }
    }

    public boolean addFolder(File file, boolean cloudWatch) {
        // Holds the instance lock so adds cannot interleave with removals or switches.
        synchronized (this){
            
            String path;
            try {
                // A canonical path resolves "." and ".." segments. If it cannot be computed, the
                // folder is refused.
                path = FileUtility.getCleanPath(file.getCanonicalPath());
            } catch (IOException e) {
                log.warn("Could not create canonical path for FolderWatching: " + file, e);
                return false;
            }
            // For example, "/data/docs/" becomes "/data/docs".
            if (StringUtils.endsWith(path, "/")) {
                path = StringUtils.removeEnd(path, "/");
            }
    
            if (!file.exists() || !file.isDirectory()) {
                log.error("only directories can be added");
                return false;
            }
            LocalServerWatchInfo lsWatchInfo = null;
            WatchedFolderInfo info = null;
            if (cloudWatch) {
                log.info("Linking folder at path: " + path);
    
                try {
                    info = CloudFolderWatcher.getWatcher().addCloudWatch(path);                
                    // A null info from addCloudWatch is reported as success, with no native watch,
                    // no FOLDER_LINKED event and no forced upload.
                    if (info == null) {
                        return true;
                    }
                    if (!safeAddNativeWatch(info)) {
                        return false;
                    }
                } catch (FolderWatcherException e) {
                    log.error("Error adding cloud watch folder", e);
                    return false;
                }
            } else {
                log.info("adding local server folder at path: " + path);
    
                // A null lsWatchInfo makes safeAddNativeWatch return false. A folder off the local
                // roots skips the native watch yet still counts as success.
                lsWatchInfo = LSFolderWatcher.getWatcher().addLocalServerWatch(path);
                if (FolderWatcher.isLocal(file)) {
                    if (!safeAddNativeWatch(lsWatchInfo)) {
                        return false;
                    }
                }
            }
    
            // Reached only after a successful add, then an upload is forced.
            AppEventManager.getManager().dispatchEvent(AppEventManager.Event.FOLDER_LINKED);
    
            SyncManager.getInstance().forceUpload();
            return true;
        }
    }


    public static boolean isLocal(String path) {
        return isLocal(new File(path));
    }

    public static boolean isLocal(File file) {
        // A file is local when its root is one of the roots NativeHelper reports as local.
        return NativeHelper.getLocalRoots()
            .contains(FileUtility.getRoot(file));
    }

    protected boolean safeAddNativeWatch(LocalServerWatchInfo info) {
        if (info == null)
            return false;
        // Registers the local-server watch under its offset id so callbacks can be routed back to
        // LSFolderWatcher.
        return safeAddNativeWatch(info.getCachePath(), transformToWatcherEventInfoId(info.getId()));
    }

    protected boolean safeAddNativeWatch(WatchedFolderInfo info) {
        // Cloud ids are registered unchanged. The shortcut is created only once the native watch
        // succeeded.
        if (safeAddNativeWatch(info.getCachePath(), info.getId())) {
            NativeHelper.createWatchedShortcut(RemoteFile.getById(info.getFolderId()), info.getCachePath(), true);
            return true;
        }
        return false;
    }

    protected boolean safeAddNativeWatch(String path, long id) {
        // Non-local paths are never watched natively and return false.
        if (!FolderWatcher.isLocal(path))
            return false;
        if (!NativeHelper.addFolderUnique(path, id)) {
            log.error("Could not watch folder " + path);
            return false;
        }
        // Called only after the watch is registered.
        NativeHelper.refreshFile(path);
        return true;
    }

    public boolean addExclusion(File folderFile, File excludeFile) {
        return CloudFolderWatcher.getWatcher().addExclusion(folderFile, excludeFile);
    }

    public boolean removeExclusion(File folderFile, File excludeFile) {
        return CloudFolderWatcher.getWatcher().removeExclusion(folderFile, excludeFile);
    }

    public boolean removeFolder(File file) {
        log.info("Unwatching folder: " + file);

        // Looks for a cloud watch first, then a local-server watch. The File is also passed on as
        // the cache-path fallback for the lookups.
        RemoteFile remoteFile = RemoteFile.getFileUnderWatch(file, false);
        if (remoteFile == null) {
            remoteFile = RemoteFile.getFileUnderLocalServerWatch(file);
        }
        return removeFolder(remoteFile, file, false);
    }

    /**
     * Queues the watches under the given linked node for removal.
     * @param remoteFile
     */
    public void unWatchFolders(RemoteFile remoteFile) {
        // A watched link is marked deleted and saved, and its watched sibling is used instead.
        if (NativeHelper.isWatchedLnk(remoteFile)) {
            remoteFile.setIsDeleted(true);
            remoteFile.save();
            remoteFile = NativeHelper.getWatchedSibling(remoteFile);
        }
        if (remoteFile == null || !remoteFile.isLinkedNode())
            return;

        log.info("unWatching all under " + remoteFile);
        // When the node is not itself the watched folder, every WatchedFolderInfo is queued, not
        // only those under it.
        if (!remoteFile.isActualWatchedFolder()) {
            for (WatchedFolderInfo watchedFolderInfo : WatchedFolderInfo.getAllWFIs()) {
                addToUnwatchQueue(watchedFolderInfo);
            }
        } else {
            unWatchFolder(remoteFile);
        }
        // Dispatched as soon as the removals are queued, before the removal thread handles them.
        AppEventManager.getManager().dispatchEvent(AppEventManager.Event.FOLDER_UNLINKED);
    }

    /**
     * Removes a watched folder.
     * 
     * @param remoteFile the folder to be removed from watch
     */
    public boolean removeFolder(RemoteFile remoteFile) {
        return removeFolder(remoteFile, null, false);
    }

    public boolean removeFolder(RemoteFile file, File cacheFile, boolean isSwitchWatch) {        
        WatchedFolderInfo wfInfo = null;
        // Lookups try the RemoteFile ids first, then the cache path. Either info may stay null and
        // is passed on as null.
        if (file != null)
            wfInfo = WatchedFolderInfo.getByFolderId(file.getId());
        if (wfInfo == null && cacheFile != null)
            wfInfo = WatchedFolderInfo.getByCachePath(cacheFile.getAbsolutePath());

        LocalServerWatchInfo lswInfo = null;
        if (file != null)
            lswInfo = LocalServerWatchInfo.getByLSFId(file.getLocalServerFileId());
        if (lswInfo == null && cacheFile != null)
            lswInfo = LocalServerWatchInfo.getByCachePath(cacheFile.getAbsolutePath());
                
        return removeFolderCore(file, wfInfo, lswInfo, isSwitchWatch);
    }

    protected void unWatchFolder(RemoteFile originalFile) {
        RemoteFile remoteFile = originalFile;
        // Same link handling as unWatchFolders: the link is marked deleted and its watched sibling
        // is unwatched.
        if (NativeHelper.isWatchedLnk(originalFile)) {
            originalFile.setIsDeleted(true);
            originalFile.save();
            remoteFile = NativeHelper.getWatchedSibling(originalFile);
        }
        WatchedFolderInfo info = WatchedFolderInfo.getByFolderId(remoteFile.getId());
        addToUnwatchQueue(info);
    }

    protected void addToUnwatchQueue(WatchedFolderInfo info) {
        if (info == null) {
            return;
        }
        // prepareForCancel is called here when the folder is queued and again in removeFolderCore
        // when it is removed.
        CloudFolderWatcher.getWatcher().prepareForCancel(info);
        try {
            foldersToRemove.put(info);
        } catch (InterruptedException e) {
            log.error("error with putting folders to remove", e);
        }
    }

    /**
     * A null info counts as a successful removal.
     */
    private boolean removeFolder(WatchedFolderInfo info, boolean isSwitchWatch) {
        if (info != null) {
            return removeFolderCore(RemoteFile.getById(info.getFolderId()), info, null, isSwitchWatch);
        }
        return true;
    }

    private boolean removeFolderCore(RemoteFile file, WatchedFolderInfo info, LocalServerWatchInfo lsInfo, boolean isSwitchWatch) {
        boolean success;
        // Under the instance lock, both sub-watchers are prepared before any removal.
        synchronized (this) {
        
            CloudFolderWatcher.getWatcher().prepareForCancel(info);
            LSFolderWatcher.getWatcher().prepareForCancel(lsInfo);
        
            // The local-server removal runs first. Because of &&, the cloud removal runs only if
            // it succeeded, and FOLDER_UNLINKED fires only when both succeed.
            success = LSFolderWatcher.getWatcher().removeFolder(file, lsInfo, isSwitchWatch)
                    && CloudFolderWatcher.getWatcher().removeFolder(file, info, isSwitchWatch);
            if (success) {            
                AppEventManager.getManager().dispatchEvent(AppEventManager.Event.FOLDER_UNLINKED);
            }
        }
        return success;
    }

    public boolean switchWatchState(RemoteFile file, long sharedFolderId) {        
        synchronized (this) {
            // The cloud switch runs first. The local-server switch runs only if the cloud switch
            // returned true.
            return CloudFolderWatcher.getWatcher().switchWatchState(file, sharedFolderId)
                    && LSFolderWatcher.getWatcher().switchWatchState(file, sharedFolderId);
        }
    }

    // callbacks structure
    public static void ForceScan(long wId) {
        // Routes by id range and passes the id on as received.
        if (isCloudWatch(wId))
            CloudFolderWatcher.getWatcher().onWatcherFail(wId);
        else
            LSFolderWatcher.getWatcher().onWatcherFail(wId);
    }

    /**
     * Called with the raw native id. A null or empty path is dropped before queueing.
     */
    public static void FWCallback(int event, long wId, String path, String aux) {
        if (StringUtils.isEmpty(path)) {
            log.error("Sanity check for empty path failed. ");
            return;
        }
        WatcherEventInfo info = new WatcherEventInfo(event, wId, path, aux);
        FolderWatcher.getWatcher().addToEventQueue(info);
    }

    public void addToEventQueue(WatcherEventInfo watcherEventInfo) {
        try {
            // contains walks the whole queue, so the duplicate check costs time proportional to
            // the number of waiting events.
            if (!events.contains(watcherEventInfo))
                events.put(watcherEventInfo);
        } catch (InterruptedException e) {
            log.info("error putting watched info into queue", e);
        }
    }

    protected static boolean isGlobalExclusion(File path) {
        // True for paths under the user cache directory.
        return FileUtility.isChild(CacheSettings.getUserCacheDir(), path);
    }

    private static boolean isCloudWatch(long id) {
        // For example, 42 is a cloud id, while 1073741824 and above belong to local-server
        // watches.
        return id < LSFW_OFFSET;
    }

    private void handleEvent(WatcherEventInfo e) {
        if (isCloudWatch(e.getWId())) {
            CloudFolderWatcher.getWatcher().handleEvent(e);
        } else {
            // Only local-server events have the offset removed before dispatch. Cloud events keep
            // their id.
            e.setWId(transformToLocalServerWatchInfoId(e.getWId()));
            LSFolderWatcher.getWatcher().handleEvent(e);
        }
    }

    /**
     * Inverse of transformToWatcherEventInfoId.
     */
    static long transformToLocalServerWatchInfoId(long lwId) {
        return lwId - LSFW_OFFSET;
    }

    /**
     * Inverse of transformToLocalServerWatchInfoId.
     */
    static long transformToWatcherEventInfoId(long id) {
        return id + LSFW_OFFSET;
    }
}

/*
 * Checks that each linked folder recorded in WatchedFolderInfo still has its RemoteFile and its
 * folder on disk. startUp runs one initial check on the calling thread, then starts a daemon
 * thread that repeats the check every AC_SLEEP_TIME. Missing RemoteFiles lead to removal through
 * FolderWatcher. Missing folders, and folders whose RemoteFile is not an actual watched folder,
 * get a WatchAvailabilityOperation saved and run. The initial check also re-adds native watches
 * and queues scans for folders that may have changed while the application was not running.
 */
package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * This class operates on the assumption that all linked folders paths are available in {@link WatchedFolderInfo}
 * 
 */
public class FolderWatcherAvailabilityChecker implements Runnable {
    protected static I18n i18n = I18nFactory.getI18n(FolderWatcherAvailabilityChecker.class, "com.elrador.i18n.Messages");

    /**
     * Created in the constructor and started by startUp.
     */
    protected Thread availabilityThread;
    private static FolderWatcherAvailabilityChecker instance;
    
    /**
     * Equals 120000 ms between the end of one check and the start of the next.
     */
    private static long AC_SLEEP_TIME = 1000 * 60 * 2; // 2 minutes

    /**
     * Volatile so the loop thread sees the value stop writes.
     */
    private volatile boolean isRunning = false;

    protected static Log log = LogFactory.getLog("com.elrador.folderwatcher.FolderWatcherAvailabilityChecker");

    private FolderWatcherAvailabilityChecker() {
        availabilityThread = new Thread(this, "FolderWatcher Availability Checker");
        availabilityThread.setDaemon(true);
    }

    protected static FolderWatcherAvailabilityChecker getInstance() {
        if (instance == null) {
            instance = new FolderWatcherAvailabilityChecker();
        }
        return instance;
    }

    protected void startUp() {
        // Must be set before the thread starts, or run would exit at once.
        isRunning = true;
        // do an initial availability check
        handleFolderAvailability(true);
        // repeat at some time intervals
        availabilityThread.start();
    }

    protected void stop() {
        try {
            isRunning = false;
            // Waits at most 1 ms. A thread asleep in its interval exits only after it wakes and
            // sees the flag.
            availabilityThread.join(1l);
        } catch (InterruptedException ie) {
            log.error("Thread interrupted.", ie);
        }
    }

    public void run() {
        // An exception in a check is logged so the loop goes on. The sleep follows every check,
        // and an interrupt is only logged.
        while (isRunning) {
            try {
                handleFolderAvailability(false);
            } catch (Exception e) {
                log.error("Error while checking folder availability ", e);
            }
            try {
                Thread.sleep(AC_SLEEP_TIME);
            } catch (InterruptedException e) {
                log.error("Thread interrupted exception", e);
            }
        }
    }

    protected void handleFolderAvailability(boolean initialCheck) {
        // Synchronized so the initial check and a periodic check never run over each other.
        synchronized (this) {
            // on the first check at startup, also ensure native watches are present
            if (initialCheck) {
                // Native watches for local-server folders are re-added only on the initial check.
                for (LocalServerWatchInfo info : LocalServerWatchInfo.getAllLSWIs()) {
                    FolderWatcher.getWatcher().safeAddNativeWatch(info);
                }
            }
            // seek all local watches and check their existance and whether shared or not
            for (WatchedFolderInfo info : WatchedFolderInfo.getAllWFIs()) {
                File checkPath = new File(info.getCachePath());
                log.debug("Perform sanity checks on: " + info.getCachePath());
                RemoteFile remoteFile = RemoteFile.getById(info.getFolderId());
                if (remoteFile==null) {
                    log.info("remotefile corresponding to " + info.getCachePath() + " is null. Misleading to user. Need to unwatch.");
                    // The RemoteFile is null here, so removeFolder finds the infos by cache path
                    // only.
                    FolderWatcher.getWatcher().removeFolder(remoteFile, new File(info.getCachePath()), false);                    
                } else if (!checkPath.exists()) {
                    log.info("watched folder " + checkPath.getAbsolutePath() + " does not exist. Need to handle it.");
                    // A periodic check notifies only for actual watched folders. The initial check
                    // notifies for every missing one.
                    if (initialCheck || remoteFile.isActualWatchedFolder()) {
                        NotificationManager.notifyUser(i18n.tr("Linked folder does not exist"),
                                i18n.tr("Linked folder {0} does not exist. Please make sure it is accessible.",
                                    checkPath.getName()));                        
                    }
                    // Passes -2L where the existing-folder case passes info.getFolderId().
                    addWatchAvailabilityTransaction(remoteFile, -2L);
                } else {
                    if (initialCheck) {
                        FolderWatcher.getWatcher().safeAddNativeWatch(info);
                    }
                    // For example, a periodic check of an existing folder that is already an
                    // actual watched folder queues no scan, while the initial check always queues
                    // one.
                    boolean isWatchFound = initialCheck;
                    if (!remoteFile.isActualWatchedFolder()) {
                        log.info("watched folder " + checkPath.getAbsolutePath() + " exists, but " + remoteFile + " is not an actual Watched folder");
                        addWatchAvailabilityTransaction(remoteFile, info.getFolderId());
                        isWatchFound = true;
                    }
                    
                    // on the first check, scan the folder at startup
                    // because users might not be running us while they do changes in their watched folders  
                    if (isWatchFound) {
                        // The RemoteFile is fetched by id again here, after any transaction above
                        // has run.
                        CloudFolderWatcher.getWatcher().addToScanQueue(RemoteFile.getById(info.getFolderId()));                                                        
                    }                    
                }
            }
        }
    }

    /**
     * Transaction for handling missing watches and their states.
     * @param file
     * @param folderId
     * @return
     */
    private boolean addWatchAvailabilityTransaction(RemoteFile file, long folderId) {        
        synchronized (this) {
            // A null file creates no operation and returns true.
            if (file != null) {
                WatchAvailabilityOperation toHandle = new WatchAvailabilityOperation(file, folderId);
                // Saved before running so an unfinished operation can be re-run by
                // FolderWatcher.finishPendingTransactions at the next startup.
                toHandle.save();

                return toHandle.run("Failed checking watch availability");
            }
        }
        return true;
    }


}

package com.elrador.app;

import com.elrador.configuration.CacheSettings;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncManager;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the cache within its size and the disk from filling up.
 */
public class DiskSpaceManager {
    private static Log log = LogFactory.getLog(DiskSpaceManager.class);

    /** Downloads stop while less than this is free on the cache's disk. */
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;
    private static final long CHECK_INTERVAL = 5 * 60 * 1000;

    private static DiskSpaceManager instance;

    private long checkerId = -1;

    public static synchronized DiskSpaceManager getInstance() {
        if (instance == null) {
            instance = new DiskSpaceManager();
        }
        return instance;
    }

    /**
     * Registers, once, the task that deflates the cache when it grows over its size or the disk
     * runs low.
     */
    public synchronized void registerFreeSpaceChecker() {
        if (checkerId != -1) {
            return;
        }
        checkerId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (RemoteFile.getCacheSize() > CacheSettings.getCacheSize() || needToFail()) {
                    log.info("Cache is over its size or the disk is low, deflating");
                    SyncManager.getInstance().forceDeflate();
                }
            }
        }, CHECK_INTERVAL);
    }

    /** True while the cache's disk has too little space left to write more. */
    public boolean needToFail() {
        return NativeHelper.getDiskSpace(CacheSettings.getUserCacheDir().getAbsolutePath()) < MIN_FREE_SPACE;
    }
}

/*
 * Keeps per-account cache settings in the shared prefs store: where the cache directory lives, the
 * root of the device holding it, per-category cache policies, the size limit and whether deflating
 * is allowed. Location keys are built by formatting a template with getMD5 of the domain and email
 * joined by a dot, so each account keeps its own entries. getUserCacheDir resolves the directory
 * lazily, creating and hiding it, and shows a dialog when its device is gone. setUserCacheDir
 * checks free space, schedules a MoveCacheDirOperation and restarts the application, while
 * setUserCacheDirReal only records a path. The static userCacheDir field is the in-memory copy
 * that setUserCacheDirReal clears so the next lookup rereads prefs.
 */
package com.elrador.configuration;

import com.elrador.app.Application;
import com.elrador.cache.CachePolicy;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncManager;
import com.elrador.transactions.MoveCacheDirOperation;
import com.elrador.ui.CacheMissingDialog;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * All Settings that control where the cache is located, stored and etc.
 */
public class CacheSettings extends Settings {
    protected static I18n i18n = I18nFactory.getI18n(CacheSettings.class,
            "com.elrador.i18n.Messages");
    private static Log log = LogFactory.getLog("com.elrador.configuration.CacheSettings");

    private static String allowDeflateKey = "cache.allowDeflate";

    // The user's preferred location for the cache dir
    private static File userCacheDir = null;

    //The name of the cache dir
    private final static String cacheDirName = ".zumodrive_cache_do_not_delete";

    /**
     * Key to store the cache dir for a given account.  Key is the hash of the account's cache prefix
     */
    private final static String cacheRootKey = "cache.%s.cacheRoot";
    /**
     * Key to store the root of the device that the cache resides on.  Used to figure out which
     * cache root to use for each user
     */
    private final static String rootKey = "cache.%s.root";

    /**
     * Empty the Cache
     */
    public static void clearCache() {
        FileUtility.delete(RemoteFile.getCacheRoot());
    }

    /**
     *
     * @return The root of the device holding the cache
     */
    public static File getUserCacheDirRoot() {
        // The device root is cached in prefs on first use. When nothing is stored it is derived
        // from getUserCacheDir, which may itself create the directory or show the missing-cache
        // dialog. The result is then saved, so later calls skip that work.
        String userCacheDirRoot = prefs.get(String.format(rootKey,
                        getMD5(getCachePrefix())), null);
        if (userCacheDirRoot == null) {
            userCacheDirRoot = FileUtility.getRoot(getUserCacheDir()).getAbsolutePath();
            prefs.put(String.format(rootKey,
                    getMD5(getCachePrefix())), userCacheDirRoot);
            save();
        }
        return new File(userCacheDirRoot);
    }

    /**
     * The default cache sits inside the config directory, so its device root is the config
     * directory's root.
     */
    public static File getDefaultUserCacheDirRoot() {
        return FileUtility.getRoot(getDefaultCacheDir());
    }

    public static void setUserCacheDirRoot(File userCacheDirRoot) {
        log.info("[setUserCacheDirRoot] Called with root: " + userCacheDirRoot);
        // Choosing the device the cache is already on does nothing, so no space check, move or
        // restart happens.
        if(userCacheDirRoot.equals(getUserCacheDirRoot())) {
            log.info("[setUserCacheDirRoot] Passed in root equal to getUserCacheDirRoot: " + getUserCacheDirRoot());
            return;
        }

        // On the config directory's device the cache goes back to <config>/cache. On any other
        // device it becomes a folder named cacheDirName at that root; for example, picking E:\
        // gives E:\.zumodrive_cache_do_not_delete.
        if (userCacheDirRoot.equals(FileUtility.getRoot(AppSettings.getConfigDirectory()))) {
            setUserCacheDir(getDefaultCacheDir());
        } else {
            setUserCacheDir(new File(userCacheDirRoot, cacheDirName));
        }
    }

    /**
     * @return the default cache dir
     */
    private static File getDefaultCacheDir() {
        return new File(AppSettings.getConfigDirectory(), "cache");
    }

    /**
     * @return The user's preferred cache dir.
     */
    public static synchronized File getUserCacheDir() {

        // Synchronized so concurrent callers resolve and create the directory once. With no path
        // in prefs, the default <config>/cache is created, hidden and recorded, then returned
        // directly. Because setUserCacheDirReal clears userCacheDir, the next call loads the path
        // back from prefs.
        if (userCacheDir == null) {
            String cachePath = getUserCacheDirReal();
            if (cachePath == null) {
                File defaultCacheDir = getDefaultCacheDir();
                if (!defaultCacheDir.exists()) {
                    defaultCacheDir.mkdirs();
                    NativeHelper.hideFile(defaultCacheDir.getAbsolutePath());
                }
                setUserCacheDirReal(defaultCacheDir);
                return defaultCacheDir;
            } else {
                userCacheDir = new File(cachePath);
            }
        }

        // The loop repeats only when the user picks Retry in the dialog; every other path leaves
        // retry false and ends it after one pass.
        boolean retry;
        do {
            retry = false;
            if (!userCacheDir.exists()) {
                // cache dir is missing; prompt the user if its root is gone too
                String key = String.format(rootKey, getMD5(getCachePrefix()));
                // The device root stored for this account is preferred; without one, the root of
                // the cache path itself is used.
                String rootKey = prefs.get(key, null);
                File originalRoot;
                if (rootKey == null) {
                    originalRoot = FileUtility.getRoot(userCacheDir);
                } else {
                    originalRoot = new File(rootKey);
                }

                // A missing root means the device itself is gone, such as an unplugged drive. An
                // existing root means only the folder was deleted, and it is simply recreated and
                // hidden below.
                if (!originalRoot.exists()) {

                    final CacheMissingDialog dialog = new CacheMissingDialog(originalRoot,
                            getDefaultUserCacheDirRoot());
                    // The one-element array lets the anonymous runnable hand the dialog result
                    // back, and syncExec blocks until the dialog closes on the UI thread.
                    final int[] result = new int[1];
                    ZumoUI.syncExec(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            result[0] = dialog.open();
                        }
                    });

                    if (result[0] == SWT.RETRY) {
                        // check the cache dir again
                        retry = true;
                        continue;
                    }
                    // The default is written to prefs only when the user asks for a permanent
                    // change; otherwise the fallback lives in the in-memory field alone.
                    if (dialog.getChangePermanently()) {
                        setUserCacheDirReal(getDefaultCacheDir());
                    }
                    userCacheDir = getDefaultCacheDir();
                    if (!userCacheDir.exists()) {
                        userCacheDir.mkdirs();
                        NativeHelper.hideFile(userCacheDir.getAbsolutePath());
                    }
                    // retry is still false here, so this continue ends the loop and the default
                    // directory is returned.
                    continue;
                }

                userCacheDir.mkdirs();
                NativeHelper.hideFile(userCacheDir.getAbsolutePath());
            }
        } while (retry);

        return userCacheDir;
    }

    /**
     * Change the cache to the new location
     *
     * @param dir
     */
    public static void setUserCacheDir(File dir) {
        log.info("[setUserCacheDir] Called with dir: " + dir);
        //the old cache: could be <drive>.../cache or <drive>/.zumodrive_cache_do_not_delete
        String oldCachePath = getUserCacheDirReal();
        // With no recorded old path, or an old directory that no longer exists, the method only
        // logs; nothing is moved or stored.
        if (oldCachePath != null) {

            File oldCacheDir = new File(oldCachePath);
            if (oldCacheDir.exists()) {

                //no need to move if the root is not changed
                if (FileUtility.sameRoot(dir, oldCacheDir)) {
                    log.info("[setUserCacheDir] oldCachePath and new dir have the same root.  Returning.");
                    return;
                }

                //create the new cache root to check space, but delete it once we're done
                boolean cacheCreated = !dir.exists();
                // The new dir is created only so getDiskSpace has an existing path to query.
                // cacheCreated records whether to remove it in the finally block, so a dir that
                // already existed is left alone.
                if(cacheCreated) {
                    log.info("[setUserCacheDir] Creating dir since it does not exist.");
                    dir.mkdirs();
                    log.info("[setUserCacheDir] Create dir finished.");
                }

                try {
                    long spaceRequired;
                    long spaceAvailable;
                    int result;
                    do {
                        // Reset to -1 on each pass, so the loop ends once space suffices. YES
                        // rechecks both sizes after the user frees space, and NO aborts before any
                        // move is scheduled. For example, a 3 GB old cache with 2 GB free prompts;
                        // after 2 GB more is freed, the next pass sees 4 GB and falls through.
                        result = -1;
                        spaceRequired = FileUtility.folderSize(oldCacheDir);
                        spaceAvailable = NativeHelper.getDiskSpace(dir.getAbsolutePath());
                        log.info("[setUserCacheDir] Space Required: " + spaceRequired);
                        log.info("[setUserCacheDir] Space Available: " + spaceAvailable);

                        if (spaceRequired > spaceAvailable) {
                            log.info("[setUserCacheDir] Prompting...");
                            result = ZumoUI.getInstance().showMessage(
                                    i18n.tr("You need at least {0} of free space on {1} in order to move your {2} cache directory." +
                                            "  Please free up some space and try again.  Would you like to try again now?",
                                            UIHelper.readableBytes(spaceRequired, 0), dir.getAbsolutePath(),
                                            GeneralConfig.getBrandName()),
                                    i18n.tr("Not enough space"), SWT.ICON_ERROR | SWT.YES
                                            | SWT.NO);
                        }
                        if( result == SWT.NO ) {
                            log.info("[setUserCacheDir] User selected 'NO'.");
                            return;
                        }
                    }while(result == SWT.YES);

                }finally {
                    //delete the new cache root now that we're done checking space.
                    if(cacheCreated) {
                        log.info("[setUserCacheDir] Deleting dir now that we are done calculating space.");
                        dir.delete();
                        log.info("[setUserCacheDir] Delete finished.");
                    }
                }

                //do the actual move, start the move operation which will only be
                //run after zumo restarts.
                new MoveCacheDirOperation(oldCacheDir, dir).save();

                //wait for the save to complete
                try {
                    // An interrupted sleep is ignored and the restart still follows.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                log.info("[setUserCacheDir] MoveCacheDirOp created, restarting ZumoDrive.");
                Application.getInstance().restart();

            }
            log.info("[setUserCacheDir] oldCacheDir does not exist: " + oldCacheDir);
        }
        log.info("[setUserCacheDir] oldCachePath is null.  Returning.");
    }

    public static void setUserCacheDirReal(File dir){
        String accountHash = getCachePrefix();
        
        // Clearing the cached File makes the next getUserCacheDir reread this path from prefs
        // instead of returning the old one.
        userCacheDir = null;

        // Both the directory and its device root are stored under the account's hashed keys and
        // saved together; getUserCacheDir reads the root back when the folder goes missing.
        prefs.put(String.format(cacheRootKey, getMD5(accountHash)),
                dir.getAbsolutePath());
        prefs.put(String.format(rootKey, getMD5(accountHash)),
                FileUtility.getRoot(dir).getAbsolutePath());
        save();
    }

    public static String getUserCacheDirReal(){

        String accountHash = getCachePrefix();
        String cacheRootKeyStr = String.format
                (cacheRootKey, getMD5(accountHash));

        // Falls back to the older key built from the unhashed domain.email prefix. A value found
        // there is copied to the hashed key and the old entry removed, so the migration happens
        // once per account.
        String cachePath = prefs.get(cacheRootKeyStr, null);
        if (cachePath == null) {

            final String oldCacheRootKey = String.format(cacheRootKey,
                    accountHash);
            // prefs reject keys longer than MAX_KEY_LENGTH, and no such key was ever stored
            if (oldCacheRootKey.length() <= Preferences.MAX_KEY_LENGTH) {
                cachePath = prefs.get(oldCacheRootKey, null);
            }
            if (cachePath != null) {

                prefs.put(cacheRootKeyStr, cachePath);
                prefs.remove(oldCacheRootKey);
            }
          }

         return cachePath;

    }


    private static String getCachePrefix() {
            // This is the account identity behind every location key: the current domain and the
            // user's email joined by a dot, which callers then hash with getMD5.
            return AppSettings.getCurrentDomain() + "."
            + UserSettings.getEmail();
    }

    public static CachePolicy getCachePolicy(FileCategory category) {
        // video and the combined aggregate share the policy of Other
        if (category == FileCategory.Video || category == FileCategory.CombinedAggregate) {
            category = FileCategory.Other;
        }

        // Policies are stored as ints under cache.<category>.policy, using the category's string
        // form; unset categories read as Automatic.
        return CachePolicy.getPolicy(prefs.getInt("cache." + category + ".policy", CachePolicy.Automatic.getValue()));
    }

    /**
     * Video and CombinedAggregate are redirected to Other, as in getCachePolicy. The old policy is
     * read before the write so a real change can be detected.
     */
    public static void setCachePolicy(FileCategory category, CachePolicy policy) {
        if(category == FileCategory.Video || category == FileCategory.CombinedAggregate)
            category = FileCategory.Other;

        CachePolicy oldPolicy = getCachePolicy(category);
        prefs.putInt("cache." + category + ".policy", policy.getValue());
        // Only a real change touches files. The category's per-file policy is flattened,
        // AlwaysKeep forces downloads, and any other policy deflates, after first resetting
        // downloads when leaving AlwaysKeep.
        if (policy.getValue() != oldPolicy.getValue()) {
            RemoteFile.flattenCachePolicy(category);
            if (policy == CachePolicy.AlwaysKeep) {
                SyncManager.getInstance().forceDownload();
            } else {
                if (oldPolicy == CachePolicy.AlwaysKeep) {
                    SyncManager.getInstance().resetDownloads();
                }
                
                SyncManager.getInstance().forceDeflate();
            }
        }
    }

    public static List<FileCategory> getCategoryByPolicy(CachePolicy targetPolicy) {
        List<FileCategory> result = new ArrayList<FileCategory>();
        // Video and CombinedAggregate read Other's policy, so they are listed whenever Other
        // matches.
        for (FileCategory category: FileCategory.values()) {
            CachePolicy policy = getCachePolicy(category);
            if (targetPolicy.equals(policy)) {
                result.add(category);
            }
        }

       return result;
    }

    // this percentage means % of total disk space.
    public static int getCacheSizePercentage() {
        return prefs.getInt("cache.percentSize", 100);
    }

    public static void setCacheSizePercentage(int percentage) {
        prefs.putInt("cache.percentSize", percentage);
    }

    public static long getCacheSize() {
        // Zero means no size has been chosen, so the limit becomes that percentage of the cache
        // device's total space and is stored; a 500 GB device at 40 percent gives 200 GB.
        // Multiplying before dividing keeps the fraction. Later percentage changes have no effect
        // until the size is set back to 0.
        long size = prefs.getLong("cache.size", 0);
        if (0 == size) {
            size = NativeHelper.getTotalDiskSpace(getUserCacheDirRoot().getAbsolutePath());
            size *= getCacheSizePercentage();
            size /= 100;

            CacheSettings.setCacheSize(size);
        }

        return size;
    }
    
    public static void setCacheSize(long size) {
        prefs.putLong("cache.size", size);
    }

    public static boolean getAllowDeflate() {
        // Deflating stays allowed unless it has been explicitly turned off.
        return prefs.getBoolean(allowDeflateKey, true);
    }

    public static void setAllowDeflate(boolean value) {
        prefs.putBoolean(allowDeflateKey, value);
    }

}

/*
 * Holds the account's storage and sharing limits as one cached database row and answers quota
 * questions for the rest of the client. getQuota loads the row once and keeps it in a static field
 * until resetCache clears it, and the static helpers all act on that instance. Server data arrives
 * through updateQuota or setQuotaData, which overwrite the fields and save; saving after a
 * storage-limit change shows a notification. verify compares server-side usage with a local total
 * and asks the server to refresh, while showUpsellWhenNecessary and addStatusItem show upgrade
 * prompts once per low or out-of-space state.
 */
package com.elrador.file;

import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.callbacks.OpenZDriveCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.notification.NotificationManager;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.SystemTray;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class Quota extends IdentifiableDatabaseObject {

    protected static I18n i18n = I18nFactory.getI18n(Quota.class, "com.elrador.i18n.Messages");

    // Local cache function constants
    public static final long LOCAL_SPACE_USED_EXPIRED = -1L;

    /**
     * When a user is down to a 150MB, alert them to upgrade and convert this to friendly numbers in UI
     */
    public static final long LOW_SPACE = 150 * 1024 * 1024;
    /**
     * The default limit for a user account.
     */
    public static final long DEFAULT_LIMIT = 100L * 1024 * 1024 * 1024; // 100gig

    /**
     * Minimum gap between refreshes triggered by verify: 24*60*60*1000 = 86,400,000 ms.
     */
    public static final long QUOTA_VERIFY_PERIOD = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Usage difference above which verify asks for a refresh: 10*1024*1024 = 10,485,760 bytes.
     */
    public static final long QUOTA_VERIFY_THRESHOLD = 10 * 1024 * 1024; // 10MB

    /**
     * Byte counts, compared with LOW_SPACE and formatted with readableBytes.
     */
    protected long storageLimit;
    protected long storageLeft;
    protected int maxSharedFolders;
    protected int sharedFolders;
    protected long maxFileSize;
    protected int activityTracking;
    protected boolean useSSL;

    /**
     * Starts at the expired sentinel; expireLocalSpaceUsedCache puts it back there.
     */
    protected long localSpaceUsed = LOCAL_SPACE_USED_EXPIRED;
    /**
     * Set once a change to a previously positive storage limit is seen; save shows a notification
     * and clears it.
     */
    private boolean storageChanged;
    /**
     * Zero means the low-space notification has not been shown on this object, otherwise it holds
     * the time it was shown in ms; the no-space field below works the same way.
     */
    protected long lowSpaceNotificationShown = 0;
    protected long noSpaceNotificationShown = 0;
    /**
     * Static, so the tray upgrade item is added at most once per process, even after resetCache
     * replaces the instance.
     */
    protected static boolean upgradeItemAdded = false;

    /**
     * Time of the last successful refresh from verify; zero lets the first eligible call through.
     */
    protected static long lastQuotaVerifyTime = 0;

    private static Log log = LogFactory.getLog(Quota.class.getName());
    private static Quota instance = null;

    /**
     * The next getQuota call reloads the row from the database.
     */
    public static void resetCache() {
        instance = null;
    }

    public static Quota getQuota() {
        if (instance == null) {
            instance = DBServer.getInstance().read(Quota.class, SQL.GET_QUOTA.getQuery(), "Could not get quota");
            // The fallback uses zero for file size and shared-folder limits, which allowFileSize
            // and canAddSharedFolder treat as unlimited, with SSL on.
            if (instance == null) {
                // set defaults that will allow to save quota information
                instance = new Quota(0, 0, 0, 0, true);
            }
        }
        return instance;
    }

    @SuppressWarnings("boxing")
    public static void setQuotaData(Map<String, Object> quotaData) {
        // A null map leaves the quota unchanged and unsaved.
        if (quotaData == null) {
            return;
        }
        // Values are expected as Long, with use_ssl as Boolean, and are narrowed with intValue for
        // int fields; writes go to the cached instance, and save shows the storage notification if
        // the limit changed.
        Quota quota = Quota.getQuota();
        quota.setStorageLimit((Long) quotaData.get("storage_limit"));
        quota.setStorageLeft((Long) quotaData.get("storage_left"));
        quota.setMaxSharedFolders(((Long) quotaData.get("max_shared_folders")).intValue());
        quota.setSharedFolders(((Long) quotaData.get("shared_folders")).intValue());
        quota.setMaxFileSize((Long) quotaData.get("max_file_size"));
        quota.setActivityTracking(((Long) quotaData.get("activity_tracking")).intValue());
        quota.setUseSSL((Boolean) quotaData.get("use_ssl"));
        quota.save();
    }

    /**
     * A RemoteServerException from the fetch propagates before any field is changed.
     */
    public static void updateQuota() throws RemoteServerException {
        setQuotaData(ServerAPI.getInstance().getQuota());
    }

    public static boolean allowFileSize(long size) {
        Quota quota = getQuota();
        // A maxFileSize of 0 means that there is no limit
        if (quota.getMaxFileSize() == 0) {
            return true;
        }
        // Example: with a 100 MB limit, a file of exactly 100 MB is allowed and one byte more is
        // not.
        return (size <= quota.getMaxFileSize());
    }

    public static boolean canAddSharedFolder() {
        Quota quota = getQuota();
        // A maxSharedFolders of 0 means there is no limit
        if (quota.getMaxSharedFolders() == 0) {
            return true;
        }
        // Example: a maximum of 5 with 5 shared gives false, and 4 shared gives true.
        return quota.getSharedFolders() < quota.getMaxSharedFolders();
    }

    /**
     * Zero or negative storage left counts as no space.
     */
    public static boolean hasSpaceLeft() {
        return (getQuota().getStorageLeft() > 0);
    }

    /**
     * Adjusts only the cached count and persists it, without contacting the server.
     */
    public static void addSharedFolder() {
        Quota quota = getQuota();
        quota.setSharedFolders(quota.getSharedFolders() + 1);
        quota.save();
    }

    public static void removeSharedFolder() {
        Quota quota = getQuota();
        quota.setSharedFolders(quota.getSharedFolders() - 1);
        quota.save();
    }

    public static void verify() {
        // Nothing to verify if this ZD doesn't support quota refreshes.
        long now = System.currentTimeMillis();
        // Returns early when refresh is disabled or a successful refresh happened less than 24
        // hours ago; e.g. 23 hours since the last refresh returns, 25 hours continues.
        if (!AppSettings.allowQuotaRefresh() || lastQuotaVerifyTime >= (now - QUOTA_VERIFY_PERIOD)) {
            return;
        }
        // Server usage is limit minus left from the cached row, without subtracting the local
        // cache size.
        long serverQuota = getQuota().getStorageUsed(false);
        long localQuota = RemoteFile.getLocalQuota();
        // Example: 500 MB used on the server and 505 MB locally differ by 5 MB, under the 10 MB
        // threshold, so no refresh happens and the timestamp stays, letting the next call compare
        // again.
        if (Math.abs(serverQuota - localQuota) > QUOTA_VERIFY_THRESHOLD) {
            try {
                ServerAPI.getInstance().refreshQuota();
                // Both timestamps are recorded only after the refresh succeeds, so a failed
                // refresh is retried on the next call.
                AppSettings.didQuotaRefresh(now);
                lastQuotaVerifyTime = now;
            } catch (RemoteServerException e) {
                // Ignore, try again the next time.
            }
        }
    }

    public Quota() {
        storageChanged = false;
    }

    protected Quota(int maxSharedFolders, int sharedFolders, int maxFileSize, int activityTracking,
            boolean useSSL) {
        this();
        this.setMaxSharedFolders(maxSharedFolders);
        this.setSharedFolders(sharedFolders);
        this.setMaxFileSize(maxFileSize);
        this.setActivityTracking(activityTracking);
        this.setUseSSL(useSSL);

        // Limit and left both start at the configured disk quota, so usage starts at zero.
        long limit = MiscSettings.getDiskQuota();
        this.setStorageLimit(limit);
        this.setStorageLeft(limit);
        // Cleared so building the defaults never leads to the storage-updated notification.
        storageChanged = false;
    }

    public void setStorageLimit(long storageLimit) {
        if (!storageChanged) {
            // A change counts only when the old limit was positive, so the first load from 0 is
            // silent, and once set it stays set until save; e.g. 0 to 5 GB is not a change, 5 GB
            // to 10 GB is.
            storageChanged = (this.storageLimit != storageLimit) && (this.storageLimit > 0);
            if (storageChanged) {
                log.info("Changing storage limit from: " + this.storageLimit + ", to: " + storageLimit);
            }
        }
        this.storageLimit = storageLimit;
    }

    public long getStorageLimit() {
        return this.storageLimit;
    }

    public void setStorageLeft(long storageLeft) {
        if (this.storageLeft != storageLeft) {
            log.info("Changing storage left from: " + this.storageLeft + ", to: " + storageLeft);
        }
        this.storageLeft = storageLeft;
    }

    public long getStorageLeft() {
        return this.storageLeft;
    }

    /**
     * Subtracts the size of locally cached files from the server's figure; e.g. 4 GB left with 1
     * GB cached gives 3 GB.
     */
    public long getStorageLeftLocal() {
        return this.storageLeft - RemoteFile.getCacheSizeLocal();
    }

    public void setMaxSharedFolders(int maxSharedFolders) {
        this.maxSharedFolders = maxSharedFolders;
    }

    public int getMaxSharedFolders() {
        return this.maxSharedFolders;
    }

    public void setSharedFolders(int sharedFolders) {
        this.sharedFolders = sharedFolders;
    }

    public int getSharedFolders() {
        return this.sharedFolders;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public long getMaxFileSize() {
        return this.maxFileSize;
    }

    public void setActivityTracking(int activityTracking) {
        this.activityTracking = activityTracking;
    }

    public int getActivityTracking() {
        return this.activityTracking;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean getUseSSL() {
        // never use SSL in debug mode
        return this.useSSL && !AppSettings.isDebugMode();
    }

    public long getStorageUsed(boolean useLocal) {
        // Example: limit 10 GB and 4 GB left gives 6 GB used; with useLocal and 1 GB cached, left
        // becomes 3 GB and used 7 GB.
        return this.getStorageLimit() - (useLocal ? this.getStorageLeftLocal() : this.getStorageLeft());
    }

    @Override
    public boolean save() {
        return save(true);
    }

    /**
     * The flag is cleared even when showInformation is false, so a suppressed notification is not
     * shown on a later save.
     */
    public boolean save(boolean showInformation) {
        if (storageChanged && showInformation) {
            showQuotaInformation(i18n.tr("Storage updated on {0}", GeneralConfig.getBrandName()));
        }
        storageChanged = false;
        return super.save();
    }

    public void expireLocalSpaceUsedCache() {
        localSpaceUsed = LOCAL_SPACE_USED_EXPIRED;
    }

    public void showUpsellWhenNecessary() {
        // don't do anything unless we know about a low / out of space, and haven't displayed it yet
        if ((lowSpaceNotificationShown > 0 && noSpaceNotificationShown > 0 || getStorageLeft() >= LOW_SPACE)) {
            // Example: 200 MB left is at least LOW_SPACE (150 MB), so nothing is shown.
            return;
        }
        // set the title and text
        String title = i18n.tr("Upgrade {0}", GeneralConfig.getBrandName());
        String text = i18n.tr(
                "Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.",
                GeneralConfig.getBrandName());

        // hasSpaceLeft reads the instance cached by getQuota, not necessarily this object; with
        // space left the low-space text replaces the out-of-space text.
        if (hasSpaceLeft()) {
            text = i18n
                    .tr("You are almost out of space on {0} ({1} left). Click here to upgrade your storage.",
                            GeneralConfig.getBrandName(), UIHelper.readableBytes(getStorageLeft()));
        }

        // display it as long as we haven't displayed it yet for the specific state
        if (hasSpaceLeft() && lowSpaceNotificationShown == 0 || !hasSpaceLeft() && noSpaceNotificationShown == 0) {
            // add the upgrade item to the ZumoUI tray
            addStatusItem();

            // callback to open upgrade page
            OpenWebPageCallback callback = new OpenWebPageCallback();
            callback.setLaunchUrl(URLHelper.getPageWithLogin("/settings/billing?source=c_notification"));

            // pop up a notification
            NotificationManager.notifyUser(title, text, callback);

            // mark that we've shown the message
            if (hasSpaceLeft()) {
                // Only the current state is marked, so running out later still shows the no-space
                // message once; e.g. 100 MB left shows the low message and sets this field, and at
                // 0 left the no-space message follows.
                lowSpaceNotificationShown = System.currentTimeMillis();
            } else {
                noSpaceNotificationShown = System.currentTimeMillis();
            }
        }
    }

    /**
     * The tray is changed on the UI thread through asyncExec; the flag is set right after
     * scheduling, so a second call before the task runs still returns early.
     */
    protected void addStatusItem() {
        if (upgradeItemAdded) {
            return;
        }
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                SafeRunnable action = new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        // just directly launch
                        URLHelper.launchPageWithLogin("/settings/billing?source=c_menu");
                    }

                };
                // The Upgrade item goes at position 0 with a separator at 1, and clicking it opens
                // the billing page directly.
                ZumoUI.getInstance()
                        .getTray()
                        .addItem(SystemTray.MenuItemType.Upgrade, i18n.tr("Upgrade {0}", GeneralConfig.getBrandName()),
                                null, action, 0);
                ZumoUI.getInstance().getTray().addSeparator(1);
            }

        });
        upgradeItemAdded = true;
    }

    public void showQuotaInformation(String title) {
        // Nothing is shown when isVirgaApp is true.
        if (AppSettings.isVirgaApp()) {
            return;
        }
        // display quota information
        long limit = getStorageLeft();
        long storageLimit = getStorageLimit();
        NotificationManager.notifyUser(title,
                i18n.tr("{0} free of {1}", UIHelper.readableBytes(limit, 0), UIHelper.readableBytes(storageLimit, 0)),
                new OpenZDriveCallback());
    }
}

package com.elrador.app.component;

import com.elrador.app.RunnableManager;
import com.elrador.callbacks.OpenWizardCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.notification.NotificationManager;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.update.AutoUpdater;
import com.elrador.util.APIHelper;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Startup component for third-party builds. It does nothing unless the ThirdParty setting is on.
 */
public class ThirdParty implements StartupComponent {

    private static ThirdParty instance;
    private static Log log = LogFactory.getLog("com.elrador.app.component.ThirdParty");
    /**
     * -1 means no task is registered; RunnableManager IDs start at 1.
     */
    private long runnableId = -1;
    private long confInitRunId = -1;

    protected ThirdParty() {
        // singleton
    }

    public void startup() throws ComponentException {
        if (!AppSettings.getThirdParty()) {
            return;
        }

        if (Authentication.getInstance().isAuthenticated()) {
            // mark as dirty the local welcome file
            // after activation the file will appear in user drive
            RemoteFile welcome = RemoteFile.getWelcomeFile(false);
            // Only a welcome file without a remote ID is marked. It is reloaded under the lock so
            // the change is applied to its latest saved state.
            if (welcome != null && !welcome.hasRemoteId()) {
                FileLock lock = new FileLock(welcome);
                try {
                    lock.acquire();
                    // Refresh welcome file to see if other thread has
                    // refreshed it
                    welcome = welcome.reload();
                    welcome.setIsLocalChanged(true);
                    welcome.save();
                } catch (Exception e) {
                    log.error("errors here should be consumed.", e);
                } finally {
                    lock.release();
                }
            }
            // Once signed in, the notification check for signed-out users is stopped.
            if (runnableId != -1) {
                RunnableManager.getInstance().unregisterRunnable(runnableId);
            }
        } else {
            // The retry is registered only once per process, because confInitRunId stays set
            // afterwards. It runs every 60,000 ms (one minute) off the UI thread and unregisters
            // itself after sign-in or a successful fetch.
            if (!initFromServer() && confInitRunId == -1) {
                // do initialization retry every minute
                confInitRunId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        if (Authentication.getInstance().isAuthenticated()
                                || initFromServer()) {
                            RunnableManager.getInstance().unregisterRunnable(confInitRunId);
                        }
                    }
                }, 60 * 1000, false);
            }

            // The welcome file and the notification check are set up only once per process.
            if (runnableId != -1) {
                return;
            }

            // generate a welcome file for unauthenticated user
            RemoteFile.getWelcomeFile(true);

            // activate the notification check
            runnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // Runs every minute on the UI thread.
                    if (Authentication.getInstance().isAuthenticated()) {
                        return;
                    }
                    long freq = UISettings.getFrequencyNotification();
                    long next = UISettings.getNextNotification();
                    String title = UISettings.getNotificationTitle();
                    String message = UISettings.getNotifcationMessage();

                    // A negative frequency or next time, or an empty title or message, disables
                    // the notification. The defaults -1 and "" give exactly this.
                    if (freq < 0 || next < 0 || title.length() <=0 || message.length() <= 0) {
                        return;
                    }
                    // if next time to have a notification has come
                    if (System.currentTimeMillis() >= next) {
                        // show notification
                        NotificationManager.notifyUser(title, message, new OpenWizardCallback());

                        // asynchronously reset configurations
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                ThirdParty.this.initFromServer();
                            }
                        };
                        // The fetch runs on its own daemon thread so the network call does not
                        // block the UI thread. If it fails, or the frequency is not positive, next
                        // is unchanged and the notification repeats a minute later.
                        t.setDaemon(true);
                        t.start();
                    }
                }
            }, 60 * 1000, true);
        }
    }

    /**
     * get singleton instance
     * @return The instance
     */
    public static ThirdParty getInstance() {
        if (instance == null) {
            instance = new ThirdParty();
        }
        return instance;
    }

    /**
     * Initialize build settings
     */
    public void setBuildSettings() {
        // set disk quota
        MiscSettings.setDiskQuota(GeneralConfig.getDriveSpace());

        // show wizard upon startup
        UISettings.setShowWizardOnStartup(GeneralConfig.getShowWizardOnStartup());

        // show wizard upon drive folder open
        UISettings.setShowWizardOnOpen(GeneralConfig.getShowWizardOnOpen());

        // show wizard from system tray
        UISettings.setShowTrayWizard(GeneralConfig.getShowTrayWizard());
    }

    /**
     * Configuration initialization, this will be called during
     * component startup to check with server if custom configuration
     * is enabled for this build
     * @return success
     */
    public boolean initFromServer() {
        String flavor = GeneralConfig.getFlavor();
        Map conf = null;
        try {
            conf = ServerAPI.getInstance().getConfiguration(flavor);
        } catch (RemoteServerException ignore) {
            log.warn("Could not get configuration from server");
        }

        // by default enable or disable third party based on the flavor
        AppSettings.setThirdParty(!flavor.equals("zumo") &&
                !flavor.equals("virga"));
        // Build defaults are applied even when the fetch failed. The server quota below then
        // overrides the disk quota.
        setBuildSettings();

        if (conf != null) {
            // Get configuration from server

            // Upsell Frequency (in secs)
            UISettings.setFrequencyNotification(
                    APIHelper.getLongValue(conf, "ui.upsell_notification_frequency", -1));
            UISettings.setNotificationTitle(
                    APIHelper.getValue(conf, "ui.upsell_notification_title", ""));
            UISettings.setNotifcationMessage(
                    APIHelper.getValue(conf, "ui.upsell_notification_message", ""));
            // The frequency is in seconds. For example, 3600 gives next = now + 3,600,000 ms, one
            // hour ahead. A frequency of 0 or less leaves next as it was.
            if (UISettings.getFrequencyNotification() > 0) {
                long next = System.currentTimeMillis() +
                        APIHelper.getLongValue(conf, "ui.upsell_notification_frequency", -1) * 1000;
                UISettings.setNextNotification(next);
            }

            // Disk space quota
            // Default on local settings
            MiscSettings.setDiskQuota(
                    APIHelper.getLongValue(conf, "quota.drive_space", GeneralConfig.getDriveSpace()));

            // Auto update triggering
            AutoUpdater auto = AutoUpdater.getForPlatform();
            // The update check runs on every successful fetch, including retries and refreshes
            // after a notification.
            auto.downloadIfNeeded(conf);
            return true;
        }
        // Without a server configuration, only the flavor flag and build defaults were applied.
        return false;
    }

    /**
     * Checks if the application was installed via an affiliate
     * To determine this the caller method verifies if ref_id can be found
     * as an application resource
     * @return boolean
     */
    public static boolean isAffiliate() {
        // The ref_id resource being present is the only test.
        return ResourceHelper.findResource("ref_id") != null;
    }

    /**
     * Gets the affiliate code
     * @return code in string format
     */
    public static String getAffiliateCode() {
        try {
            File file = ResourceHelper.findResource("ref_id");
            // Returns only the first line, or null if the file is empty.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                return reader.readLine();
            } finally {
                reader.close();
            }
        } catch(IOException e) {
            return "";
        }
    }
}

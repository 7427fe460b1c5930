/*
 * Starts installing an update when the notification is acted on. It keeps to the UI-thread
 * dispatch, so execute queues safeRun with ZumoUI.asyncExec. safeRun then gets the updater for the
 * current platform and asks it to install. The URL has no parameters beyond baseUrl.
 */
package com.elrador.callbacks;

import com.elrador.update.AutoUpdater;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class StartUpdateCallback extends NotificationCallback {
    protected static I18n i18n = I18nFactory.getI18n(StartUpdateCallback.class, "com.elrador.i18n.Messages");
    protected Log log = LogFactory.getLog("com.elrador.callbacks.StartUpdateCallback");

    private static final long serialVersionUID = 2269841669503344422L;

    public StartUpdateCallback() {
    }

    @Override
    public boolean shouldUseUIThread() {
        return true;
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        return NotificationCallback.CallbackType.StartUpdate;
    }

    @Override
    public String getUrl() {
        return baseUrl();
    }

    @Override
    public String getDescription() {
        return i18n.tr("Started to install update.");
    }

    @Override
    public void safeRun() {
        // Logs before the updater is fetched, so the log shows that the callback ran even if
        // getting the updater or the install request fails.
        log.info("Safe run is called before installing update");
        AutoUpdater updater = AutoUpdater.getForPlatform();
        updater.askInstallUpdate();
    }
}

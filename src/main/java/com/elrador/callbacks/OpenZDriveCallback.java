/*
 * Opens the branded drive through FileUtility.revealDrive. It takes no parameters: the Map
 * constructor ignores its argument, and the URL is only baseUrl.
 */
package com.elrador.callbacks;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.util.FileUtility;

import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class OpenZDriveCallback extends NotificationCallback {
    protected static I18n i18n = I18nFactory.getI18n(OpenZDriveCallback.class, "com.elrador.i18n.Messages");

    private static final long serialVersionUID = -871779026362267067L;

    public OpenZDriveCallback() {
    }

    protected OpenZDriveCallback(Map<String, String> params) {
        this();
    }

    /**
     * Returning false makes execute call run() on the caller's thread rather than queue it with
     * ZumoUI.asyncExec.
     */
    @Override
    public boolean shouldUseUIThread() {
        return false;
    }

    @Override
    public String getUrl() {
        return baseUrl();
    }

    @Override
    public String getDescription() {
        return i18n.tr("{0} was opened.", GeneralConfig.getBrandName());
    }

    @Override
    public void safeRun() {
        FileUtility.revealDrive();
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        return NotificationCallback.CallbackType.OpenZDrive;
    }
}

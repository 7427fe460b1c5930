/*
 * Gives a notification whose click does nothing. It reports the Activity type, is written as the
 * bare base URL, and returns false from shouldUseUIThread because it has no UI work to do.
 */
package com.elrador.callbacks;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * A notification with no click action.
 */
public class NullCallback extends NotificationCallback {
    protected static I18n i18n = I18nFactory.getI18n(NullCallback.class, "com.elrador.i18n.Messages");

    private static final long serialVersionUID = -6188441402360811645L;

    public NullCallback() {
    }

    @Override
    public boolean shouldUseUIThread() {
        // safeRun touches nothing, so the action has no reason to run on the UI thread.
        return false;
    }

    @Override
    public String getUrl() {
        // No parameters are appended because there is no state to restore.
        return baseUrl();
    }

    @Override
    public String getDescription() {
        return i18n.tr("Nothing was done.");
    }

    @Override
    public void safeRun() {
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        // NewShare and Activity also come back as a NullCallback.
        return NotificationCallback.CallbackType.Activity;
    }
}

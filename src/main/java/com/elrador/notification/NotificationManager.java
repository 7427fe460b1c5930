package com.elrador.notification;

import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.NullCallback;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.os.NativeHelper;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;

/**
 * Shows notification balloons from the tray; a click runs the callback. Nothing is shown in
 * no-UI mode.
 */
public class NotificationManager {

    public static void notifyUser(String title, String message) {
        notifyUser(title, message, new NullCallback());
    }

    public static void notifyUser(String title, String message, NotificationCallback callback) {
        if (MiscSettings.getNoUI()) {
            return;
        }
        NativeHelper.notify(title, message, callback);
    }

    /**
     * Unless the user turned this type off: a dialog when the user is waiting for the result, a
     * balloon when the operation was retried in the background.
     */
    public static void infoDialogOrNotify(NotificationType type, String title, String message,
            boolean isRetry) {
        if (UISettings.getDontBother(type)) {
            return;
        }
        if (isRetry) {
            notifyUser(title, message);
        } else {
            ZumoUI.getInstance().showMessage(message, title, SWT.ICON_INFORMATION);
        }
    }
}

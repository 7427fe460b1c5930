/*
 * Gives a notification whose click brings up the console's transfer status page. The Map
 * constructor exists so a callback can be rebuilt from its URL, but it ignores every parameter,
 * since getUrl writes only the base URL.
 */
package com.elrador.callbacks;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;

import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Opens the console on its transfer status page. The URL carries only the callback type.
 */
public class OpenStatusPageCallback extends NotificationCallback {
    /**
     * Texts are translated through the com.elrador.i18n.Messages bundle.
     */
    protected static I18n i18n = I18nFactory.getI18n(OpenStatusPageCallback.class, "com.elrador.i18n.Messages");

    private static final long serialVersionUID = -3520942437413287512L;

    /**
     * Parameters are ignored.
     */
    protected OpenStatusPageCallback(Map<String, String> params) {
    }

    @Override
    public String getUrl() {
        // Adds no parameters, which matches the constructor that reads none.
        return baseUrl();
    }

    @Override
    public String getDescription() {
        return i18n.tr("Console page was opened to status page.");
    }

    @Override
    public void safeRun() {
        // Reaches the console through the shared ZumoUI instance.
        ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Status);
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        return NotificationCallback.CallbackType.OpenStatusPage;
    }
}

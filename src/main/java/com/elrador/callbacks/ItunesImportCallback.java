/*
 * Ties a notification to the click action that opens the console on one page. getCallbackType
 * tells which callback this is, getUrl writes it as the bare base URL because no state is needed,
 * and safeRun performs the action.
 */
package com.elrador.callbacks;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Opens the console on its iTunes page, where the import is done. The URL carries only the
 * callback type.
 */
public class ItunesImportCallback extends NotificationCallback {
    /**
     * Texts are translated through the com.elrador.i18n.Messages bundle.
     */
    protected static I18n i18n = I18nFactory.getI18n(ItunesImportCallback.class, "com.elrador.i18n.Messages");

    private static final long serialVersionUID = -2035760393866409542L;

    public ItunesImportCallback() {
    }

    @Override
    public String getUrl() {
        return baseUrl();
    }

    @Override
    public String getDescription() {
        return i18n.tr("Console page was opened to iTunes page.");
    }

    @Override
    public void safeRun() {
        // Goes through the shared ZumoUI instance, so the console it reaches is the one the
        // running UI owns.
        ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.iTunes);
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        return NotificationCallback.CallbackType.ItunesImport;
    }
}

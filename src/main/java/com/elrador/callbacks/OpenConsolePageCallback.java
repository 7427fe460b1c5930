package com.elrador.callbacks;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.console.SettingsConsolePage;
import com.elrador.util.APIHelper;

import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Opens the console to a page, and to a settings tab when the page is Settings. page and tab are
 * stored as ordinals in the URL and read back as indexes into values(), so the enum order links
 * getUrl to the Map constructor. Both default to Settings and General.
 */
public class OpenConsolePageCallback extends NotificationCallback {
    protected static I18n i18n = I18nFactory.getI18n(OpenConsolePageCallback.class, "com.elrador.i18n.Messages");

    private static final long serialVersionUID = 871779026362267068L;

    private CentralConsole.Page page;

    private SettingsConsolePage.Tab tab;

    public OpenConsolePageCallback() {
        this.page = CentralConsole.Page.Settings;
        this.tab = SettingsConsolePage.Tab.General;
    }

    /**
     * A missing "page" or "tab" key falls back to the default ordinal, but an index outside
     * values() throws ArrayIndexOutOfBoundsException.
     */
    protected OpenConsolePageCallback(Map<String, String> params) {
        this();
        int pageIndex = APIHelper.getIntValue(params, "page", CentralConsole.Page.Settings.ordinal());
        CentralConsole.Page page = CentralConsole.Page.values()[pageIndex];
        int tabIndex = APIHelper.getIntValue(params, "tab", SettingsConsolePage.Tab.General.ordinal());
        SettingsConsolePage.Tab tab = SettingsConsolePage.Tab.values()[tabIndex];
        setPage(page);
        setTab(tab);
    }

    public void setPage(CentralConsole.Page page) {
        this.page = page;
    }

    public void setTab(SettingsConsolePage.Tab tab) {
        this.tab = tab;
    }

    @Override
    public String getUrl() {
        String base = baseUrl();
        base += urlParameter("page", page.ordinal());
        // When tab is null it is left out of the URL, and the Map constructor then falls back to
        // General.
        if(tab != null) {
            base += urlParameter("tab", tab.ordinal());
        }

        return base;
    }

    @Override
    public String getDescription() {
        return i18n.tr("Console page was opened to settings page.");
    }

    @Override
    public void safeRun() {
        // Only the Settings page is cast to SettingsConsolePage to choose a tab; for other pages
        // the tab is ignored.
        if (page.equals(CentralConsole.Page.Settings)) {
            SettingsConsolePage settingsConsolePage = (SettingsConsolePage)ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Settings);
            settingsConsolePage.openToTab(tab);
        } else {
            ZumoUI.getInstance().getConsole().openTo(page);
        }
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        return NotificationCallback.CallbackType.OpenConsolePage;
    }
}

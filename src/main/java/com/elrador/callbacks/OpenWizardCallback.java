/*
 * Gives a notification whose click shows the setup wizard. It is written as the bare base URL,
 * since it carries no state.
 */
package com.elrador.callbacks;

import com.elrador.ui.wizard.setup.SetupWizard;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Shows the setup wizard. The URL carries only the callback type.
 */
public class OpenWizardCallback extends NotificationCallback {
    protected static I18n i18n = I18nFactory.getI18n(OpenWizardCallback.class, "com.elrador.i18n.Messages");

    private static final long serialVersionUID = 7311938452946071329L;

    public OpenWizardCallback() {
    }

    @Override
    public String getUrl() {
        return baseUrl();
    }

    @Override
    public String getDescription() {
        return i18n.tr("Setup wizard was opened.");
    }

    @Override
    public void safeRun() {
        // Takes the wizard from SetupWizard.getWizard() each time instead of holding its own
        // reference.
        SetupWizard.getWizard().show();
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        return NotificationCallback.CallbackType.OpenWizard;
    }
}

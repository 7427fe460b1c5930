package com.elrador.ui.wizard.setup;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SetupClientException;
import com.elrador.ui.ZumoUI;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * A page of the setup wizard. The wizard shows getHeaderText above the page and builds the page's
 * widgets with getPageContent each time the page is shown. All of it runs on the UI thread.
 */
public abstract class SetupPage {

    protected SetupWizard _parent;

    protected ZumoUI _ui;

    protected Shell _shell;

    /** Options of the page, such as "header" or "show_back"; empty unless set. */
    protected Map<String, String> _params = new HashMap<String, String>();

    public SetupPage(SetupWizard parent) {
        _parent = parent;
        _ui = ZumoUI.getInstance();
        _shell = parent.getShell();
    }

    public abstract String getHeaderText();

    public abstract Composite getPageContent(Composite parent, int style);

    /**
     * Called once when the wizard closes.
     */
    public void cleanup() {
    }

    /**
     * Commits the page before the wizard moves on. An exception keeps the wizard on this page.
     */
    public void onNext() throws SetupClientException {
    }

    /**
     * Runs onNext and moves to the next page. On failure the message is shown and the page is
     * built again, which enables its buttons again.
     */
    protected void next() {
        try {
            onNext();
        } catch (SetupClientException e) {
            showError(e.getMessage());
            _parent.showPage(this);
            return;
        }
        _parent.nextPage();
    }

    protected void showError(String message) {
        MessageBox box = new MessageBox(_shell, SWT.OK | SWT.ICON_ERROR);
        box.setText(GeneralConfig.getBrandName());
        box.setMessage(message);
        box.open();
    }

    protected void previous() {
        _parent.previousPage();
    }
}

package com.elrador.ui.wizard.setup;

import com.elrador.app.AppEventManager;
import com.elrador.app.Application;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupWizardConfig;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The setup wizard: the no-connection page while the service can't be reached, then sign-in, then
 * the choice of media folders. Which page comes next follows from the state (connected, signed
 * in), so a user who is already signed in goes straight to the folders. Finishing records the
 * wizard run for the account and dispatches WIZARD_COMPLETED. Everything but startup runs on the
 * UI thread.
 */
public class SetupWizard implements StartupComponent {
    protected static I18n i18n = I18nFactory.getI18n(SetupWizard.class, "com.elrador.i18n.Messages");

    private static final int WIDTH = 600;

    private static final int HEIGHT = 455;

    protected static SetupWizard _instance;

    protected ZumoUI _ui;

    protected Shell _shell;

    protected Label _headerLabel;

    protected Composite _pageArea;

    protected Composite _pageContent;

    /** The pages shown so far, the current one last. */
    protected List<SetupPage> _pages = new ArrayList<SetupPage>();

    /**
     * Returns the open wizard, or a new one once the last was closed. Must be called on the UI
     * thread, since it builds the window.
     */
    public static synchronized SetupWizard getWizard() {
        if (_instance == null || _instance._shell.isDisposed()) {
            _instance = new SetupWizard();
        }
        return _instance;
    }

    public static boolean shouldShow() {
        return !Authentication.getInstance().isAuthenticated() || !UISettings.getWizardRun(UserSettings.getEmail());
    }

    protected SetupWizard() {
        _ui = ZumoUI.getInstance();
        _shell = new Shell(_ui.getDisplay(), SWT.DIALOG_TRIM);
        _shell.setSize(WIDTH, HEIGHT);
        _shell.setText(i18n.tr("Welcome to {0}", GeneralConfig.getBrandName()));
        _shell.setBackground(_ui.getColor(SetupWizardConfig.getBackgroundColor()));
        _shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        ZumoUI.addShellIcon(_shell);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        _shell.setLayout(layout);

        Composite header = new Composite(_shell, SWT.NONE);
        layout = new GridLayout(2, false);
        layout.marginWidth = 20;
        layout.marginHeight = 10;
        header.setLayout(layout);
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        header.setBackgroundImage(_ui.getImage(SetupWizardConfig.getHeaderGradientImage()));

        Font headerFont = new Font(_ui.getDisplay(), "Verdana", 10, SWT.BOLD);
        _ui.registerResource(headerFont);
        _headerLabel = new Label(header, SWT.WRAP);
        _headerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        _headerLabel.setFont(headerFont);
        _headerLabel.setForeground(_ui.getColor(SetupWizardConfig.getHeaderTextColor()));
        Label headerImage = new Label(header, SWT.NONE);
        headerImage.setImage(_ui.getImage(SetupWizardConfig.getHeaderImage()));

        _pageArea = new Composite(_shell, SWT.NONE);
        layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        _pageArea.setLayout(layout);
        _pageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        _shell.addListener(SWT.Dispose, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                for (SetupPage page : _pages) {
                    page.cleanup();
                }
            }
        });
        ZumoUI.centerShell(_shell);
    }

    public Shell getShell() {
        return _shell;
    }

    /**
     * Runs once: the wizard takes itself out of the startup components and opens on the UI thread.
     */
    public void startup() {
        Application.getInstance().removeStartupComponent(this);
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                show();
            }
        });
    }

    /**
     * Opens the wizard on its first page, or brings it to the front when it is already open.
     */
    public void show() {
        if (_shell.isVisible()) {
            ZumoUI.forceActive(_shell);
            return;
        }
        if (ServerAPI.getInstance().pingNoThrow()) {
            loadWizard();
        } else {
            showPage(new NoConnectionPage(this));
        }
        _shell.open();
    }

    /**
     * Shows the first page that needs the service: sign-in, or the folder choice when the user is
     * already signed in. NoConnectionPage calls it once a ping succeeds.
     */
    public void loadWizard() {
        if (Authentication.getInstance().isAuthenticated()) {
            showPage(new CombinedMediaSelectorPage(this));
        } else {
            showPage(new SigninPage(this));
        }
    }

    /**
     * Shows the page in place of the current one; showing the current page again builds it anew.
     */
    protected void showPage(SetupPage page) {
        if (_pages.isEmpty() || _pages.get(_pages.size() - 1) != page) {
            _pages.add(page);
        }
        if (_pageContent != null && !_pageContent.isDisposed()) {
            _pageContent.dispose();
        }
        _headerLabel.setText(page.getHeaderText());
        _pageContent = page.getPageContent(_pageArea, SWT.NONE);
        _shell.layout(true, true);
    }

    /**
     * Moves on from the current page; the folder page is the last one.
     */
    protected void nextPage() {
        if (_pages.get(_pages.size() - 1) instanceof CombinedMediaSelectorPage) {
            finishWizard();
        } else {
            loadWizard();
        }
    }

    protected void previousPage() {
        if (_pages.size() < 2) {
            return;
        }
        _pages.remove(_pages.size() - 1).cleanup();
        showPage(_pages.get(_pages.size() - 1));
    }

    protected void finishWizard() {
        UISettings.setWizardRun(UserSettings.getEmail());
        AppEventManager.getManager().dispatchEvent(AppEventManager.Event.WIZARD_COMPLETED);
        _shell.dispose();
    }
}

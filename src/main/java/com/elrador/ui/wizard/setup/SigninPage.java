/*
 * Setup page that signs the user in. getPageContent builds the email and password form each time
 * the wizard shows the page and fills in any stored email. signIn checks the fields, disables the
 * button and calls Authentication on a thread named "SetupSignin". It then posts the result back
 * to the UI thread. On success it calls next, which makes the wizard move on to the folder page.
 * On failure it enables the button again and shows the reason, leaving the page in place.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.remote.Authentication;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Setup page that signs the user in through Authentication. The request runs on its own thread;
 * on success the wizard moves on, otherwise the reason is shown and the page stays.
 */
public class SigninPage extends SetupPage {
    protected static I18n i18n = I18nFactory.getI18n(SigninPage.class, "com.elrador.i18n.Messages");

    private static final Log log = LogFactory.getLog(SigninPage.class);

    protected Text emailText;

    protected Text passwordText;

    protected Button signInButton;

    public SigninPage(SetupWizard parent) {
        super(parent);
    }

    @Override
    public String getHeaderText() {
        return i18n.tr("Sign in to {0}", GeneralConfig.getBrandName());
    }

    @Override
    public Composite getPageContent(Composite parent, int style) {
        Composite content = new Composite(parent, style);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 60;
        layout.marginTop = 30;
        layout.verticalSpacing = 10;
        content.setLayout(layout);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        new Label(content, SWT.NONE).setText(i18n.tr("Email:"));
        emailText = new Text(content, SWT.BORDER | SWT.SINGLE);
        emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null stored email leaves the field empty.
        if (UserSettings.getEmail() != null) {
            emailText.setText(UserSettings.getEmail());
        }

        new Label(content, SWT.NONE).setText(i18n.tr("Password:"));
        passwordText = new Text(content, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // The empty label fills the first grid column, so the button lands in the second column,
        // aligned right under the fields.
        new Label(content, SWT.NONE);
        signInButton = new Button(content, SWT.PUSH);
        GridData data = new GridData(SWT.END, SWT.CENTER, false, false);
        data.widthHint = 100;
        signInButton.setLayoutData(data);
        signInButton.setText(i18n.tr("Sign In"));

        SafeListener signIn = new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                signIn();
            }
        };
        signInButton.addListener(SWT.Selection, signIn);
        // Enter in the password field signs in too.
        passwordText.addListener(SWT.DefaultSelection, signIn);
        return content;
    }

    /**
     * Refuses an empty email or password without asking the service.
     */
    protected void signIn() {
        // Only the email is trimmed, so leading or trailing spaces count as part of the password.
        final String email = emailText.getText().trim();
        final String password = passwordText.getText();
        if (email.length() == 0 || password.length() == 0) {
            showError(i18n.tr("Please enter your email address and password."));
            return;
        }

        // The button stays disabled while the request runs, which blocks a second request. It is
        // enabled again only on failure, because success replaces the page.
        signInButton.setEnabled(false);
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The value stays null only when authenticate returns without throwing either of
                // the exceptions caught below, and null means the sign-in succeeded.
                String error = null;
                try {
                    Authentication.getInstance().authenticate(email, password);
                } catch (ServerOfflineException e) {
                    log.info("sign-in: service offline", e);
                    error = i18n.tr("Cannot connect to {0}. Please check your connection and try again.",
                            GeneralConfig.getBrandName());
                } catch (RemoteServerException e) {
                    log.info("sign-in failed", e);
                    error = i18n.tr("Sign-in failed. Please check your email address and password.");
                }
                // error is assigned more than once, so the anonymous class below needs this final
                // copy.
                final String message = error;
                // Widgets can only be touched on the UI thread, so the result is handed back
                // through asyncExec.
                ZumoUI.asyncExec(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        // The wizard may have been closed while the request ran.
                        if (_shell.isDisposed()) {
                            return;
                        }
                        if (message == null) {
                            // This page does not override onNext, so next goes straight to the
                            // wizard's nextPage. The last page is not the folder page, so nextPage
                            // calls loadWizard, which now finds the user authenticated and shows
                            // CombinedMediaSelectorPage.
                            next();
                        } else {
                            // The typed email and password stay in the fields, so the user can
                            // correct them and try again.
                            signInButton.setEnabled(true);
                            showError(message);
                        }
                    }
                });
            }
        }, "SetupSignin").start();
    }
}

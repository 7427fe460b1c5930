/*
 * Shows the setup wizard to a user who is not signed in, with the program pointed at a port where
 * nothing listens yet. The test walks the wizard in order: the no-connection page (including its
 * proxy form and a failed retry), then the stub started on that same port, the sign-in page, a
 * refused empty password, a real sign-in, and finishing with no folders. Modal boxes are detected
 * by counting the program's visible windows with xdotool.
 */
package com.elrador.ui.wizard.setup;

import static com.elrador.ui.UITestSupport.click;
import static com.elrador.ui.UITestSupport.find;
import static com.elrador.ui.UITestSupport.ui;
import static com.elrador.ui.UITestSupport.waitFor;
import static com.elrador.ui.UITestSupport.xdotool;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.TestSupport;
import com.elrador.app.AppEventManager;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.DBServer;
import com.elrador.remote.Authentication;
import com.elrador.ui.UITestSupport;

import java.net.ServerSocket;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.service.ServiceStub;

/** The setup wizard as Application.open shows it to a user who is not signed in. */
public class SetupWizardTest {

    private static int port;
    private static ServiceStub stub;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.freshHome();
        // The socket only reserves a free port number and is closed at once, so the stub can bind
        // it later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AppSettings.setDebugHost("127.0.0.1:" + port);
        AppEventManager.getManager().startup();
        DBServer.getInstance().startup();
        UITestSupport.startUI();
    }

    @AfterClass
    public static void stop() {
        // stub is null if the test failed before the service was started.
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void signsInOnceServiceAnswers() throws Exception {
        final SetupWizard wizard = ui(() -> {
            SetupWizard shown = SetupWizard.getWizard();
            shown.show();
            return shown;
        });
        final Shell shell = wizard.getShell();
        // The service can't be reached: the no-connection page; its proxy form, tried, keeps it.
        ui(() -> {
            click(find(shell, Button.class, "Proxy Settings"));
            click(find(shell, Button.class, "Try Again"));
            return null;
        });
        // The fixed pause gives the retry time to fail before the button's state is checked.
        Thread.sleep(2000);
        final Button tryAgain = ui(() -> find(shell, Button.class, "Try Again"));
        assertTrue(ui(() -> tryAgain.isEnabled()));

        // Started on the port the program already uses, so the next Try Again can reach it.
        stub = ServiceStub.start(String.valueOf(port), "stubs/accounts.txt");
        ui(() -> {
            click(tryAgain);
            return null;
        });
        waitFor("the sign-in page", () -> ui(() -> find(shell, Button.class, "Sign In")) != null);
        // Assumes the sign-in page is the last one added to _pages once the wizard has moved on.
        final SigninPage page = (SigninPage) wizard._pages.get(wizard._pages.size() - 1);
        ui(() -> {
            page.emailText.setText("user@example.com");
            return null;
        });

        // An empty password is refused: a message box, and nobody signed in.
        final int windows = windows();
        // asyncExec keeps the test thread free while the modal message box blocks the UI thread.
        shell.getDisplay().asyncExec(() -> click(page.signInButton));
        waitFor("the message box", () -> windows() > windows);
        assertFalse(Authentication.getInstance().isAuthenticated());
        // Return dismisses the message box, after which the sign-in button must still be usable.
        xdotool("key", "Return");
        assertTrue(ui(() -> !page.signInButton.isDisposed() && page.signInButton.isEnabled()));

        ui(() -> {
            page.passwordText.setText("secret");
            click(page.signInButton);
            return null;
        });
        waitFor("the media folder page", () -> ui(() -> find(shell, Button.class, "Next")) != null);
        assertTrue(Authentication.getInstance().isAuthenticated());

        // Finishing without folders records the wizard as run for the account.
        ui(() -> {
            // The wizard starts with a folder in the list. Removing it leaves a first row whose
            // data is null, which the next wait checks for.
            Tree tree = find(shell, Tree.class, null);
            tree.setSelection(tree.getItem(0));
            click(find(shell, Button.class, "Remove Folder"));
            return null;
        });
        waitFor("the folder list emptied", () -> ui(() -> find(shell, Tree.class, null).getItem(0).getData() == null));
        ui(() -> {
            click(find(shell, Button.class, "Next"));
            return null;
        });
        // With no folders, Next finishes the wizard, closes its shell, and stores the wizard as
        // run for this account.
        assertTrue(shell.isDisposed());
        assertTrue(UISettings.getWizardRun("user@example.com"));
        assertFalse(SetupWizard.shouldShow());
    }

    /** The visible windows of the program. */
    private static int windows() {
        // Counts the lines of xdotool output, one per window. An empty result still splits into
        // one element, so the count is never below 1. The test only compares counts.
        return xdotool("search", "--onlyvisible", "--class", GeneralConfig.getName()).trim().split("\n").length;
    }
}

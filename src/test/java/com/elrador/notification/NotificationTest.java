/*
 * Checks that program events and NotificationManager calls show up as system-tray balloons on the
 * SWT display, and that clicking one, or calling its callback URL, switches the console page. The
 * class setup starts the whole chain once, in order: a fresh home, a ServiceStub that the app is
 * pointed at, events, database, main HTTP server, sign-in, then the UI thread, which both tests
 * share. A balloon is found by its title through balloon, which walks the tray on the UI thread.
 * Every wait goes through waitFor, so it fails after 20 seconds instead of hanging.
 */
package com.elrador.notification;

import static com.elrador.ui.UITestSupport.ui;
import static com.elrador.ui.UITestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.TestSupport;
import com.elrador.app.AppEventManager;
import com.elrador.callbacks.OpenConsolePageCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.remote.Authentication;
import com.elrador.server.MainServer;
import com.elrador.ui.UITestSupport;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.console.CentralConsole.Page;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.service.ServiceStub;

/** Tray balloons for the program's events; their click actions are notification callbacks. */
public class NotificationTest {

    private static File home;
    private static ServiceStub stub;
    private static ZumoUI zumoUI;

    @BeforeClass
    public static void start() throws Exception {
        home = TestSupport.freshHome();
        stub = ServiceStub.start("0", "stubs/accounts.txt");
        // The stub's port is read back with getPort, so the debug host follows wherever the stub
        // actually listens.
        AppSettings.setDebugHost("127.0.0.1:" + stub.getPort());
        AppEventManager.getManager().startup();
        DBServer.getInstance().startup();
        MainServer.getInstance().startup();
        Authentication.getInstance().authenticate("user@example.com", "secret");
        zumoUI = UITestSupport.startUI();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Teardown stops the folder watcher, then the main server, then the stub; the UI thread is
        // a daemon and ends with the JVM.
        FolderWatcher.getWatcher().shutdown();
        MainServer.getInstance().shutdown();
        stub.stop();
    }

    @Test
    public void linkedFolderMissingAtStartShowsBalloon() throws Exception {
        File folder = new File(home, "Photos");
        // The mkdir assertion also proves the fresh home had no Photos folder yet.
        assertTrue(folder.mkdir());
        FolderWatcher.getWatcher().addFolder(folder, true);
        // The folder is linked while it exists and deleted before the watcher starts, so startup
        // finds a linked folder that is missing.
        assertTrue(folder.delete());
        FolderWatcher.getWatcher().startup();
        waitFor("the balloon", () -> balloon("Linked folder does not exist") != null);
        // The message is read in a second UI call once waitFor has seen the balloon, and must name
        // the missing folder.
        assertTrue(ui(() -> balloon("Linked folder does not exist").getMessage()).contains("Photos"));
    }

    @Test
    public void balloonClickAndCallbackUrlOpenTheConsolePage() throws Exception {
        final CentralConsole console = zumoUI.getConsole();
        OpenConsolePageCallback callback = new OpenConsolePageCallback();
        callback.setPage(Page.Manage);
        // Starting on Settings means a later switch to Manage can only come from the callback.
        ui(() -> console.openTo(Page.Settings));
        NotificationManager.notifyUser("Folders", "Click to manage", callback);
        waitFor("the balloon", () -> balloon("Folders") != null);
        ui(() -> {
            ToolTip toolTip = balloon("Folders");
            assertEquals("Click to manage", toolTip.getMessage());
            // Firing Selection with an empty Event does what a user's click on the balloon does.
            toolTip.notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // The listener ran synchronously inside the previous UI call, so the page is checked
        // without waiting.
        assertTrue(ui(() -> console.isVisible(Page.Manage)));

        // Going back to Settings lets the URL route show its own effect.
        ui(() -> console.openTo(Page.Settings));
        String url = callback.getUrl();
        // Only the prefix is checked: the main server's local http port, the actions path and the
        // callback type; the URL is passed as the failure message.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + AppSettings.getServerPort("http")
                + "/actions?action=notificationCallback&callbackType=4"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(10000);
        // A 200 only shows the request was served, so the page switch is awaited afterwards rather
        // than asserted at once.
        assertEquals(200, c.getResponseCode());
        waitFor("the Manage page", () -> ui(() -> console.isVisible(Page.Manage)));
    }

    /**
     * Returns the first live tooltip whose title matches, in tray order, or null; disposed
     * tooltips are skipped so a closed balloon does not count.
     */
    private static ToolTip balloon(String title) {
        return ui(() -> {
            for (TrayItem item : zumoUI.getDisplay().getSystemTray().getItems()) {
                ToolTip toolTip = item.getToolTip();
                if (toolTip != null && !toolTip.isDisposed() && title.equals(toolTip.getText())) {
                    return toolTip;
                }
            }
            return null;
        });
    }
}

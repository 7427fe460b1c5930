/*
 * Drives the signed-in console through SWT. Widget work runs on the UI thread through ui(...), and
 * native dialogs are driven with xdotool keystrokes. start() builds one environment that all tests
 * share: a fresh home, a service stub, and then the event manager, database, sign-in, folder
 * watcher and UI. The debug host is set to the stub's port before anything contacts the service.
 * Each test uses its own folder under the shared home so that tests do not collide.
 */
package com.elrador.ui.console;

import static com.elrador.ui.UITestSupport.click;
import static com.elrador.ui.UITestSupport.find;
import static com.elrador.ui.UITestSupport.ui;
import static com.elrador.ui.UITestSupport.waitFor;
import static com.elrador.ui.UITestSupport.xdotool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrador.TestSupport;
import com.elrador.app.AppEventManager;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.remote.Authentication;
import com.elrador.ui.UITestSupport;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.service.ServiceStub;

/** The console, signed in, with the components its pages use started as Application starts them. */
public class CentralConsoleTest {

    private static File home;
    private static ServiceStub stub;
    private static ZumoUI zumoUI;
    private static CentralConsole console;

    @BeforeClass
    public static void start() throws Exception {
        home = TestSupport.freshHome();
        // The program's address is built from getPort, not from the "0" passed here.
        stub = ServiceStub.start("0", "stubs/accounts.txt");
        AppSettings.setDebugHost("127.0.0.1:" + stub.getPort());
        AppEventManager.getManager().startup();
        DBServer.getInstance().startup();
        Authentication.getInstance().authenticate("user@example.com", "secret");
        FolderWatcher.getWatcher().startup();
        zumoUI = UITestSupport.startUI();
        console = zumoUI.getConsole();
    }

    @AfterClass
    public static void stop() throws Exception {
        // stub stays null if start() failed before the stub was running.
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void opensToEachPage() {
        // The page name is the assertion message, so a failure names the page. Both the console's
        // own visibility check and the page container must report visible.
        for (final Page page : Page.values()) {
            final CentralConsolePage opened = ui(() -> console.openTo(page));
            assertNotNull(page.name(), opened);
            assertTrue(page.name(), ui(() -> console.isVisible(page) && opened.getContainer().isVisible()));
        }
    }

    @Test
    public void manageAddsAndRemovesFolder() throws Exception {
        final File folder = new File(home, "media");
        assertTrue(folder.mkdir());
        final CentralConsolePage page = ui(() -> console.openTo(Page.Manage));
        final Button add = ui(() -> find(page.getContainer(), Button.class, "Add Folder"));
        // The click goes through asyncExec rather than ui, so the test thread is not held while
        // the folder dialog is open. The xdotool steps below then operate that dialog.
        ZumoUI.asyncExec(() -> click(add));
        // With --sync, xdotool blocks until a visible window with that name exists, so the keys
        // below reach the dialog.
        xdotool("search", "--sync", "--onlyvisible", "--name", "Add Folder");
        xdotool("key", "ctrl+l");
        xdotool("type", folder.getPath());
        xdotool("key", "Return");
        // The folder must first reach the local server's top directories, then the page's tree.
        // Each is polled separately.
        waitFor("the folder to be watched", () -> topDirs().contains(folder));
        final Tree tree = ui(() -> find(page.getContainer(), Tree.class, null));
        waitFor("the folder in the tree", () -> ui(() -> item(tree, folder)) != null);

        // setSelection does not fire SWT.Selection. The event is sent by hand, with item set, so
        // the page reacts as it would to a user click and enables Remove.
        ui(() -> {
            TreeItem item = item(tree, folder);
            tree.setSelection(item);
            Event event = new Event();
            event.item = item;
            tree.notifyListeners(SWT.Selection, event);
            Button remove = find(page.getContainer(), Button.class, "Remove Folder");
            assertTrue(remove.isEnabled());
            click(remove);
            return null;
        });
        // Removal is checked in the same two places as adding: the service's top directories, then
        // the tree.
        waitFor("the folder to be unwatched", () -> !topDirs().contains(folder));
        waitFor("the folder out of the tree", () -> ui(() -> item(tree, folder)) == null);
    }

    @Test
    public void generalTabAppliesComputerName() throws Exception {
        // a linked folder gives the computer a watched root, which the new name renames
        File linked = new File(home, "Linked");
        // mkdirs returns false if the folder already exists, so this needs the fresh home from
        // start().
        assertTrue(linked.mkdirs() && FolderWatcher.getWatcher().addFolder(linked, true));
        // The casts and the direct field access (tabs, computerName) rely on the test sharing the
        // console package.
        final SettingsConsolePage page = (SettingsConsolePage) ui(() -> console.openTo(Page.Settings));
        final SettingsGeneralTab general = (SettingsGeneralTab) page.tabs.get(SettingsConsolePage.Tab.General);
        ui(() -> {
            page.openToTab(SettingsConsolePage.Tab.General);
            general.computerName.setText("Den PC");
            Button apply = find(general.getTabContent(), Button.class, "Apply");
            assertTrue(apply.isEnabled());
            click(apply);
            return null;
        });
        // Only the last recorded update_machine_info request is checked, since earlier ones may
        // carry a different name.
        waitFor("the name sent to the service", () -> {
            List<Map<String, String>> sent = stub.records("update_machine_info");
            return !sent.isEmpty() && "Den PC".equals(sent.get(sent.size() - 1).get("name"));
        });
        assertEquals("Den PC", AppSettings.getComputerName());
        assertNotNull("the watched root keeps the old name", RemoteFile.getWatchedRoot());
    }

    /**
     * Maps each top directory to its File so the tests can call contains() with a plain File.
     */
    private static List<File> topDirs() {
        List<File> files = new ArrayList<File>();
        for (LocalServerFile dir : LocalServerFileService.getInstance().findTopDirs()) {
            files.add(dir.getFile());
        }
        return files;
    }

    /**
     * Searches only top-level items, matching by item data. Returns null when the folder is
     * absent. Callers run it inside ui(...).
     */
    private static TreeItem item(Tree tree, File folder) {
        for (TreeItem item : tree.getItems()) {
            if (folder.equals(item.getData())) {
                return item;
            }
        }
        return null;
    }
}

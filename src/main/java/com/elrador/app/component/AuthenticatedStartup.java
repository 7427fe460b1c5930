/*
 * Runs the startup work that applies only to an authenticated user; otherwise it returns at once.
 * It runs the special-file and remote-file startup operations, then queues a system-tray menu
 * rebuild on the UI thread. It registers the free-space checker and playlist importer handling,
 * and finally schedules a single removal of old recent files.
 */
package com.elrador.app.component;

import com.elrador.app.DiskSpaceManager;
import com.elrador.app.RunnableManager;
import com.elrador.file.RecentFile;
import com.elrador.file.RemoteFile;
import com.elrador.file.SpecialFile;
import com.elrador.media.itunes.PlaylistManager;
import com.elrador.remote.Authentication;
import com.elrador.ui.SystemTray;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

public class AuthenticatedStartup implements StartupComponent {

    public void startup() {
        if (!Authentication.getInstance().isAuthenticated()) {
            return;
        }
        
        SpecialFile.performStartupOps();
        RemoteFile.performStartupOps();
        
        // asyncExec only queues this on the UI thread, so startup goes on without waiting for the
        // tray.
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                SystemTray tray = ZumoUI.getInstance().getTray();
                // The menu is emptied first, then the quit, authenticated and default items are
                // added in that order.
                tray.removeAllItems();
                tray.addQuitMenu();
                tray.addAdditionalAuthenticatedItems();
                tray.addDefaultItems();
                tray.refreshSize();
            }
        });
        
        // Register a RunnableManager task to 
        // keep our disk space of cache to within our cache size
        DiskSpaceManager.getInstance().registerFreeSpaceChecker();
        PlaylistManager.getInstance().handleImporterRegistration();
        
        // register a OneTimeTask to remove old recent files (1/2 hour later)
        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
            @Override
            public void safeRun() {
                // This runs once; scheduleOneTimeTask counts in milliseconds, so 30*60*1000 is
                // 1,800,000 ms.
                RecentFile.removeOldItems();
            }
        }, 30*60*1000);
    }
}

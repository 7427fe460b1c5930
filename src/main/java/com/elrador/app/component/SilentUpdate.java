package com.elrador.app.component;

import com.elrador.update.AutoUpdater;

/**
 * Installs a downloaded update that needs no user interaction, before the UI starts. The
 * application then shuts down so the installer can replace it.
 */
public class SilentUpdate implements StartupComponent {

    public void startup() throws ComponentException {
        if (AutoUpdater.getForPlatform().performSilentUpdate()) {
            throw new ShutdownRequest("Installing silent update");
        }
    }
}

package com.elrador.app.component;

import com.elrador.transactions.MoveCacheDirOperation;

/**
 * Finishes a cache directory move that was scheduled before the last restart.
 */
public class CacheDirMover implements StartupComponent {

    public void startup() throws ComponentException {
        MoveCacheDirOperation.performStartupOps();
    }
}

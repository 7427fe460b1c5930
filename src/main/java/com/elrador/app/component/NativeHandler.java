/*
 * Connects the platform's native start-up and shutdown steps to Application's component lists by
 * handing each call straight to NativeHelper.
 */
package com.elrador.app.component;

import com.elrador.os.NativeHelper;

/**
 * The platform's own start-up and shutdown work.
 */
public class NativeHandler implements StartupComponent, ShutdownComponent {

    public void startup() throws ComponentException {
        NativeHelper.handleNativeStartup();
    }

    public void shutdown() throws ComponentException {
        NativeHelper.handleNativeShutdown();
    }
}

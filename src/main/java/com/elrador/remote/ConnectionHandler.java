package com.elrador.remote;

import com.elrador.app.AppEventManager;
import com.elrador.app.RunnableManager;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Says whether the remote service can be reached. ServerAPI reports the outcome of each service
 * call; while offline the service is pinged every 30 s. DISCONNECTED and CONNECTED are dispatched
 * on each change.
 */
public class ConnectionHandler {
    private static final long RETRY_PERIOD = 30000;

    private static Log log = LogFactory.getLog("com.elrador.remote.ConnectionHandler");

    private static volatile boolean offline = false;
    private static long retryId = -1;

    public static boolean isOffline() {
        return offline;
    }

    static synchronized void setOffline(boolean isOffline) {
        if (offline == isOffline) {
            return;
        }
        offline = isOffline;
        log.info(offline ? "service unreachable, now offline" : "service reachable again");
        if (offline) {
            retryId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                public void safeRun() {
                    ServerAPI.getInstance().pingNoThrow();
                }
            }, RETRY_PERIOD, RETRY_PERIOD);
        } else {
            RunnableManager.getInstance().unregisterRunnable(retryId);
            retryId = -1;
        }
        AppEventManager.getManager().dispatchEvent(
                offline ? AppEventManager.Event.DISCONNECTED : AppEventManager.Event.CONNECTED);
    }
}

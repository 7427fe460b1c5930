package com.elrador.local.server.pushnotifications;

import com.elrador.app.RunnableManager;
import com.elrador.util.SafeRunnable;

import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Debounces pushes. Each schedule call restarts a cool-off timer, but once a batch is older than
 * the force period the push runs immediately.
 */
public abstract class PushNotification {

    private static final Log log = LogFactory.getLog("com.elrador.local.server.pushnotifications.PushNotification");

    protected static final long DEFAULT_COOL_OFF_PERIOD = 5 * 1000;
    protected static final long DEFAULT_FORCE_PUSH_FREQUENCY = 30 * 1000;

    private long batchStartTime = -1L;
    private Future<?> pushTaskFuture = null;
    private PushTask pushTask = new PushTask();

    protected void schedulePushNotification() {
        schedulePushNotification(DEFAULT_COOL_OFF_PERIOD, DEFAULT_FORCE_PUSH_FREQUENCY);
    }

    protected synchronized void schedulePushNotification(long coolOffPeriod, long forcePeriod) {

        long currentTime = System.currentTimeMillis();

        // batchStartTime is -1 while no batch is open, and the first schedule call opens one.
        if (batchStartTime < 0) {
            batchStartTime = currentTime;
        }

        // Calculate the delay before the data is pushed to the web application. If the batch
        // started recently then we delay the data so that other metadata updates happening close
        // to this one are also added to this batch and sent all together.
        long scheduledDelay = coolOffPeriod;

        // If it has been a long time since the first update in the batch was registered then we
        // need to force a push so that the web app is updated faster.
        if (currentTime - batchStartTime >= forcePeriod) {
            scheduledDelay = 0;
        }

        if (pushTaskFuture != null && !pushTaskFuture.isDone()) {
            // The pending push is replaced, not added to. cancel(false) leaves a push that is
            // already running to finish.
            pushTaskFuture.cancel(false);
        }
        pushTaskFuture = RunnableManager.getInstance().scheduleOneTimeTask(pushTask, scheduledDelay);
    }
    
    public abstract String getName();
    
    protected abstract void executePushNotification();

    private class PushTask extends SafeRunnable {
        @Override
        public void safeRun() {
            try {
                log.info("Sending push notification: " + getName());
                executePushNotification();
            } finally {
                // The reset happens in finally so the next update opens a new batch even if the
                // push throws.
                synchronized (PushNotification.this) {
                    batchStartTime = -1;
                    pushTaskFuture = null;
                }
            }
        }
    }

}

/*
 * Base for background sync tasks that run on a schedule and back off after failures. run() calls
 * the subclass's runTask(), logs any failure and counts it in numTries, and then always reports
 * completion to SyncManager and reschedules itself. schedule picks the next delay from the task's
 * TaskType, shortened by exponential backoff while failures are recent. A subclass calls
 * runComplete() at the end of a successful runTask() to clear the failure count. Progress updates
 * are recorded in completed and total before they are forwarded to ProgressDispatcher.
 */
package com.elrador.sync;

import com.elrador.exceptions.ServerOfflineException;
import com.elrador.io.ProgressDispatcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SyncTask extends ProgressDispatcher implements Runnable {

    /**
     * SYNC_METADATA copies this value when TaskType initializes, so reassigning it afterwards does
     * not change that type's delay.
     */
    public static int NORMAL_SYNC_DELAY  = (30*1000);         // 30 seconds

    public static int LONG_SYNC_DELAY    = (60*60*1000);      // 1 hour

    protected static final Log log = LogFactory.getLog(SyncTask.class);

    // Base of the exponential backoff used after failed runs
    private static final int BACKOFF_DELAY = 5;
    protected    int     numTries = 0;
    protected long completed = 0, total = 0;

    public abstract TaskType getType();
    public abstract void runTask() throws Exception;

    public void run() {
        try {
            runTask();
        } catch (Exception e) {
            if (e instanceof ServerOfflineException)
                log.info("ServerOffline, could not execute: "+getType());
            else
                log.error("Error when executing task: "+getType(), e);
            // Counted only on failure; finally runs after this, so schedule() already sees the new
            // count.
            numTries++;
        } finally {
            // Inside finally so the manager is told and the next run is queued even when runTask
            // throws.
            SyncManager.getInstance().taskComplete(this);

            schedule();
        }
    }

    protected void runComplete() {
        // Resets the backoff so that the next non-immediate schedule uses the full type delay.
        numTries = 0;
    }

    protected int getImmediateDelay() {
        return 0;
    }

    public void schedule() {
        schedule(false);
    }

    public String getStatus() {
        return getStatus(true);
    }

    public String getStatus(boolean detailed) {
        return null;
    }

    public long getTimeLeft() {
        return 0;
    }

    public long getCompleted() {
        return completed;
    }

    public long getTotal() {
        return total;
    }

    public void dispatchProgress(long progress) {
        dispatchProgress(0, progress);
    }

    @Override
    public void dispatchProgress(long progress, long total) {
        // completed is offset by getStartSize() while total is stored unchanged.
        completed = progress + getStartSize();
        this.total = total;
        super.dispatchProgress(progress, total);
    }

    /**
     * Schedule the next run of the task.
     * @param immediate whether to use the immediate delay instead of the normal or backoff delay
     */
    public void schedule(boolean immediate) {
        TaskType taskType = getType();
        Integer   delay;

        if (immediate) {
            delay = getImmediateDelay();
        } else {
            // Backoff is 1000*5^numTries ms, capped at the type delay. For example, UPLOAD after 3
            // failures waits min(125000, 300000) = 125000 ms, and after 4 failures waits
            // min(625000, 300000) = 300000 ms. At 0 failures or 8 and more, the plain type delay
            // applies.
            if (numTries > 0 && numTries < 8)
                delay = (int)Math.min((long)(1000*Math.pow(BACKOFF_DELAY, numTries)), taskType.getDelay());
            else
                delay = taskType.getDelay();
        }

        SyncManager.getInstance().scheduleTask(taskType, delay);
    }


    // TaskType holds each task's reschedule delay and whether it reports progress.
    public enum TaskType {
        // Delays are specified in milliseconds
        SYNC_METADATA       (NORMAL_SYNC_DELAY,       true),
        UPLOAD              (300000,            true),
        DOWNLOAD            (60000,             true),
        DEFLATE             (600000),
        UPLOAD_SHARE        (600000),
        UPLOAD_PLAYLISTS    (600000),
        DOWNLOAD_CHUNK      (3600000),
        SYNC_SINGLE_METADATA(3600000),
        SYNC_LOCAL_SERVERS  (300000),
        SYNC_AUTO_UPDATE    (3600000),
        ANY                 (600000);

        private boolean hasProgress;
        private int delay;

        TaskType(int delay, boolean reportStatus) {
            this.delay = delay;
            this.hasProgress = reportStatus;
        }

        TaskType(int delay) {
            this(delay, false);
        }

        public boolean shouldReport() {
            return hasProgress;
        }

        public int getDelay() {
            return delay;
        }

        /**
         * The enum constant is shared, so this changes the delay for every task of that type.
         */
        public void setDelay(int delay) {
            this.delay = delay;
        }
    }
}

package com.elrador.app;

import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for regularly running and schedule runnables.
 * Used to prevent threads from being created for each
 * runnable.
 */
public class RunnableManager {
    // Number of threads always active within the runnable pool
    private static final int CORE_POOL_SIZE = 5;

    /**
     * Shared ID counter. It is only changed inside synchronized(this) in registerRunnable.
     */
    private static Long currentID = 0L;

    /**
     * Holds only the repeating tasks, keyed by ID. One-time tasks are not recorded here and can't
     * be unregistered.
     */
    private ConcurrentHashMap<Long, Future<?>> registered;
    private ScheduledThreadPoolExecutor executor;

    private static RunnableManager instance = null;

    public static RunnableManager getInstance() {
        if(instance == null) {
            instance = new RunnableManager();
        }
        return instance;
    }

    /**
     * Create a new runnable manager, specifying the
     * number of threads within the runnable pool
     * and setting the runnable list.
     */
    private RunnableManager() {
        registered = new ConcurrentHashMap<Long, Future<?>>();
        // Five core worker threads, all with the same name. They are daemon threads, so pending
        // tasks don't keep the JVM running at exit.
        executor = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r,"RunnableManager Worker");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Register a runnable with the manager, initializing and
     * running the runnable.
     *
     * @param r
     * @param delay    How long to wait between loops
     * @return ID of the registered runnable
     */
    public long registerRunnable(SafeRunnable r, long delay) {
        return registerRunnable(r, delay, false);
    }

    /**
     * Register a runnable with the manager, initializing and
     * running the runnable.
     *
     * @param r
     * @param delay    How long to wait between loops
     * @param initialDelay How long to wait before the first run
     * @return ID of the registered runnable
     */
    public long registerRunnable(SafeRunnable r, long delay, long initialDelay) {
        return registerRunnable(r, delay, initialDelay, false);
    }


    /**
     * Register a runnable with the manager, initializing and
     * running the runnable.
     *
     * @param r
     * @param delay    How long to wait between loops
     * @param isUI     Whether or not this class is a UI task
     * @return ID of the registered runnable
     */
    public long registerRunnable(SafeRunnable r, long delay, boolean isUI) {
        // An initial delay of 0 makes the first run start right away.
        return registerRunnable(r, delay, 0, isUI);
    }

    /**
     * Register a runnable with the manager, initializing and
     * running the runnable.
     *
     * @param r
     * @param delay    How long to wait between loops
     * @param initialDelay How long to wait before the first run
     * @param isUI     Whether or not this class is a UI task
     * @return ID of the registered runnable
     */
    public long registerRunnable(SafeRunnable r, long delay,
            long initialDelay, boolean isUI) {
        long id;
        
        synchronized(this) {
            // Pre-increment, so the first ID is 1. An ID is never 0 or -1, and ThirdParty uses -1
            // to mean "not registered".
            id = ++currentID;
        }
            
        // With a fixed delay, the wait is measured from the end of one run to the start of the
        // next, in milliseconds, so runs never overlap. If a run throws, the executor suppresses
        // all later runs.
        registered.put(id, executor.scheduleWithFixedDelay(
            new Task(r, isUI), 
            initialDelay,
            delay,
            TimeUnit.MILLISECONDS
            ));
    
        return id;
    }

    
    /**
     * Return a Runnable that when executed will wait for delayedTime and then
     * run the SafeRunnable r. This is useful for tasks that should wait delayedTime
     * until the system has settled down.  The given runnable is not executed
     * in UI Thread.
     * @param r
     * @param delayedTime
     * @return runnable
     */
    public Runnable createDelayedRunnable(final SafeRunnable r,
            final long delayedTime) {
        // The returned runnable does not wait itself. Each time it runs, it schedules r once after
        // delayedTime, so running it twice schedules r twice.
        return new SafeRunnable() {
            @Override
            public void safeRun() {
                scheduleOneTimeTask(r, delayedTime);
            }
        };
    }

    /**
     * Execute a runnable for a one time access
     * @param r
     * @return future
     */
    public Future<?> scheduleOneTimeTask(SafeRunnable r) {
        return scheduleOneTimeTask(r, 0);
    }

    /**
     * Execute a runnable for a one time access
     * after a specified delay
     * @param r
     * @param delay how long to wait before first run of task
     * @return future
     */
    public Future<?> scheduleOneTimeTask(SafeRunnable r, long delay) {
        return scheduleOneTimeTask(r, delay, false);
    }

    /**
     * Execute a runnable for a one time access
     * after a specified delay
     * @param r
     * @param delay  How long to wait before first run of task
     * @param isUI   Whether or not this class is a UI task
     * @return future
     */
    public Future<?> scheduleOneTimeTask(SafeRunnable r, long delay,
            boolean isUI) {
        return executor.schedule(
                new Task(r, isUI), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs task and waits for it to finish up until timeout
     * @param r
     * @throws ExecutionException
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public void runWithTimeout(SafeRunnable r, long timeout, TimeUnit unit)
		throws ExecutionException, TimeoutException, InterruptedException {
	// The task is not a UI task, so get() waits for r itself. On timeout, TimeoutException is
	// thrown but the task is not cancelled.
	scheduleOneTimeTask(r).get(timeout, unit);
    }
    
    /**
     * Stop and remove a runnable
     * @param id
     */
    public void unregisterRunnable(long id) {
        Future<?> f = registered.remove(id);
        if(f != null) {
            // cancel(false) lets a run already in progress finish and stops later runs. An unknown
            // ID is ignored.
            f.cancel(false);
        }
    }

    /**
     * Stop all runnables
     */
    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones, one-time tasks included.
        // After this, scheduling throws RejectedExecutionException.
        executor.shutdownNow();
    }

    private class Task implements Runnable {
        private SafeRunnable runnable;
        private boolean isUI;

        public Task(SafeRunnable runnable, boolean isUI) {
            this.runnable = runnable;
            this.isUI = isUI;
        }

        public void run() {
            // A UI task only posts the runnable to the UI thread. The worker and its Future finish
            // before the runnable runs, and the fixed delay counts from the post.
            if (isUI) {
                // run in UI thread, but just return if underlying UI display is
                // disposed
                if (!ZumoUI.getInstance().getDisplay().isDisposed()) {
                    ZumoUI.asyncExec(runnable);
                }
            } else {
                runnable.run();
            }
        }
    };
}

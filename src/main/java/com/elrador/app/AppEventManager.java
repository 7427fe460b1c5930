/*
 * Queues application events and delivers each one, in arrival order, to every registered listener
 * on one daemon thread. dispatchEvent puts events on an unbounded queue, and the loop built in the
 * constructor takes them one at a time, snapshots the listener set and calls each listener in
 * turn. The shared singleton must be started before queued events are delivered; events queued
 * earlier wait in the queue. Shutdown clears the running flag and interrupts the thread to end the
 * loop.
 */
package com.elrador.app;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.util.SafeRunnable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppEventManager implements StartupComponent, ShutdownComponent {

    public enum Event {
        START_COMPLETE,
        DRIVE_MOUNTED,
        DRIVE_UNMOUNTED,
        AUTHENTICATED,
        DEAUTHENTICATED,
        DB_STARTED,
        DB_SHUTDOWN,
        WIZARD_COMPLETED,
        CONNECTED,
        DISCONNECTED,
        PUSH_SERVER_CONNECTED,
        PUSH_SERVER_DISCONNECTED,
        FOLDER_LINKED,
        FOLDER_UNLINKED,
        WAKE_FROM_SLEEP,
        METADATA_INDEX_STARTED,
        METADATA_INDEX_COMPLETED,
        TRANSCODING_STARTED,
        TRANSCODING_COMPLETED,
        RELAY_PROXY_FAILURE
    };

    private static Log log = LogFactory.getLog(AppEventManager.class);

    private static AppEventManager mgr;

    /**
     * Synchronized lazy creation, so concurrent first callers still share one instance.
     */
    public static synchronized AppEventManager getManager() {
        if (mgr == null) {
            mgr = new AppEventManager();
        }
        return mgr;
    }

    private BlockingQueue<Event> eventQueue;
    private Set<EventListener> eventListeners;
    private volatile boolean isRunning = false;

    private AppEventManager() {
        // Unbounded, so put never waits for space.
        eventQueue     = new LinkedBlockingQueue<Event>();
        eventListeners = Collections.synchronizedSet(new HashSet<EventListener>());

        SafeRunnable loopRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {

                // The flag is checked only between events; a loop blocked in take is woken by
                // shutdown's interrupt, lands in the InterruptedException handler, then sees the
                // cleared flag and exits.
                while (isRunning) {

                    try {
                        Event eventToProcess = eventQueue.take();
                        // assume that most of the time we won't have
                        // many events, so create arrays as we need them
                        EventListener[] listenersToProcess = null;

                        // synchronized block for synchronizing with the
                        // methods that modify the listeners set
                        synchronized (eventListeners) {
                            // Copying under the set's lock lets listeners add or remove listeners
                            // during a callback without breaking this iteration; such changes
                            // apply from the next event.
                            listenersToProcess =
                                (EventListener[])eventListeners.toArray(
                                    new EventListener[0]);
                        }

                        for (EventListener listener : listenersToProcess) {

                            // A throwing listener is logged and skipped, so the remaining
                            // listeners and the loop keep running.
                            try {
                                listener.onApplicationEvent(eventToProcess);
                            }
                            catch (Exception ae) {
                                log.error("Error processing event: " + eventToProcess + " by listener: " + listener, ae);
                            }

                        }
                    }
                    catch (InterruptedException ie) {
                        log.error("Error getting event from queue");
                    }
                    catch (Exception ex) {
                        log.error("Unexpected error in events manager loop", ex);
                    }
                }
            }
        };

        dispatchThread = new Thread(loopRunnable, "App Event Processor");
        // Daemon, so this thread never keeps the JVM alive.
        dispatchThread.setDaemon(true);
    }

    private Thread dispatchThread;

    /**
     * The thread can be started only once; a second call makes Thread.start throw
     * IllegalThreadStateException.
     */
    public void startup() throws ComponentException {
        isRunning = true;
        dispatchThread.start();
    }

    public void shutdown() throws ComponentException {
        isRunning = false;
        dispatchThread.interrupt();
        
        try {
            // Waits at most 2 milliseconds, so shutdown returns almost at once even if a listener
            // is still busy.
            dispatchThread.join(2);
        }
        catch (InterruptedException ie) {
            // we don't care
        }
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    public void dispatchEvent(Event event) {
        try {
            // Since the queue is unbounded, this only fails if the calling thread is interrupted,
            // and the event is then logged and dropped.
            eventQueue.put(event);
        }
        catch (InterruptedException ie) {
            log.error("Could not dispatch event " + event, ie);
        }
    }

}

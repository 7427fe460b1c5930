/*
 * Gives one thread at a time a reentrant hold on a file id. All instances share a static map that
 * records the holders and is also the monitor that waiting threads block on. Each instance counts
 * its own holds, so its release undoes only those.
 */
package com.elrador.filesystem;

import com.elrador.file.RemoteFile;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-process lock on one file, keyed by its id. The thread holding it may take it again;
 * releasing a lock this instance does not hold does nothing.
 */
public class FileLock {

    private static final Map<Long, Holder> locks = new HashMap<Long, Holder>();

    private static class Holder {
        Thread owner;
        int count;
    }

    private final long fileId;
    private int held;

    public FileLock(RemoteFile file) {
        fileId = file.getId();
    }

    public void acquire() {
        synchronized (locks) {
            Holder holder = locks.get(fileId);
            boolean interrupted = false;
            // Loops because notifyAll wakes every waiter, so the map is read again after each
            // wake, and only a free id or one this thread owns ends the wait.
            while (holder != null && holder.owner != Thread.currentThread()) {
                try {
                    locks.wait();
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait; it is remembered and restored once the
                    // lock is taken.
                    interrupted = true;
                }
                holder = locks.get(fileId);
            }
            if (holder == null) {
                holder = new Holder();
                holder.owner = Thread.currentThread();
                locks.put(fileId, holder);
            }
            holder.count++;
            held++;
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        synchronized (locks) {
            if (held == 0) {
                return;
            }
            held--;
            Holder holder = locks.get(fileId);
            // The id is freed, and waiters woken, only when the holder's count drops to zero.
            if (holder != null && --holder.count <= 0) {
                locks.remove(fileId);
                locks.notifyAll();
            }
        }
    }

    public static boolean isLocked(RemoteFile file) {
        synchronized (locks) {
            return locks.containsKey(file.getId());
        }
    }
}

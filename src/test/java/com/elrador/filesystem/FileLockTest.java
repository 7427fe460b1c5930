/*
 * Checks that FileLock is keyed by the file's id rather than the RemoteFile object: separate
 * objects with the same id contend, while another id does not. The first test needs the outer and
 * inner holds released in order before a waiting thread gets the lock.
 */
package com.elrador.filesystem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.TestSupport;
import com.elrador.file.RemoteFile;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The per-file lock the upload, download and folder-watch jobs take around a file. */
public class FileLockTest {

    @BeforeClass
    public static void home() throws Exception {
        TestSupport.freshHome();
    }

    private static RemoteFile file(long id) {
        RemoteFile f = new RemoteFile();
        f.setId(id);
        return f;
    }

    @Test
    public void reentrantForItsThreadAndExclusiveForOthersUntilFullyReleased() throws Exception {
        FileLock outer = new FileLock(file(1));
        // A second acquire on the same thread for the same id does not block, leaving two holds.
        FileLock inner = new FileLock(file(1));
        outer.acquire();
        inner.acquire();

        CountDownLatch taken = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            new FileLock(file(1)).acquire();
            taken.countDown();
        });
        // Daemon, so a thread still waiting after a failed check does not keep the JVM alive.
        other.setDaemon(true);
        other.start();

        inner.release();
        // After one of the two releases a hold remains, so the other thread must still be waiting.
        assertFalse("taken while the outer hold remains", taken.await(300, TimeUnit.MILLISECONDS));
        new FileLock(file(2)).acquire();   // another file is not blocked
        outer.release();
        assertTrue("not handed on after the last release", taken.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void releasingALockNotHeldLeavesTheHoldersLock() {
        FileLock holder = new FileLock(file(3));
        holder.acquire();
        // A release through an object that never acquired leaves the holder's lock in place.
        new FileLock(file(3)).release();
        assertTrue(FileLock.isLocked(file(3)));
        holder.release();
        // An extra release after the last hold leaves the lock free.
        holder.release();
        assertFalse(FileLock.isLocked(file(3)));
    }
}

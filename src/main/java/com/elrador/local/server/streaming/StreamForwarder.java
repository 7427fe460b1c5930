/*
 * Copies an input stream to an optional output stream on its own daemon thread, in 4096-byte
 * chunks, until end of input or a stop request. With no output stream the input is simply drained.
 * Callers construct it, may set a write timeout, call start, then call waitFor or stop. waitFor
 * either joins the copy thread or, when a timeout is set, polls the transferred byte count and
 * stops waiting once progress stalls. When the copy ends, its thread always closes the input, and
 * closes the output too if asked.
 */
package com.elrador.local.server.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamForwarder implements Runnable {

    // Fields
    private InputStream in;
    private OutputStream out;
    private boolean closeOutWhenDone;
    /**
     * Set true by start and false by stop or when the copy ends. It is checked after each read, so
     * a stop takes effect at the next chunk.
     */
    private volatile boolean running;
    private Thread thread;
    private volatile long bytesTransferred; // only valid for out != null
    private long writeTimeout; // only valid for out != null, if < 0, write forever
    private static final Log log = LogFactory.getLog("com.elrador.local.server.streaming.StreamForwarder");

    /**
     * Creates a StreamForwarder that will move data from in to out.
     *
     * @param in input stream to read from.
     * @param out output stream to write to.
     * @param closeOutWhenDone close the output stream when the copy is done.
     */
    public StreamForwarder(InputStream in, OutputStream out,
            boolean closeOutWhenDone) {
        this.in = in;
        this.out = out;
        this.closeOutWhenDone = closeOutWhenDone;
        bytesTransferred = 0;
        writeTimeout = -1; // no timeout, wait forever
    }

    public StreamForwarder(InputStream in) {
        this(in, null, false);
    }

    /**
     * Zero makes waitFor poll until the thread ends without ever timing out, because the stall
     * check needs a positive value; a negative value makes waitFor join instead.
     */
    public void setWriteTimeout(long writeTimeoutMillis) {
        writeTimeout = writeTimeoutMillis;
    }

    public void start() {
        thread = new Thread(this, "Stream Forwarder: " + this);
        thread.setDaemon(true);
        // Setting running before the thread starts means the loop sees true on its first chunk,
        // and a stop issued right after start is not ignored.
        synchronized (this) {
            running = true;
        }
        thread.start();
    }

    public void waitFor() {
        if (writeTimeout >= 0) {
            waitForWithTimeout();
        } else {
            waitForWithJoin();
        }
    }

    /**
     * Returns at once if the forwarder was never started or has already stopped. With interrupt
     * false, it waits through waitFor for the copy thread to end.
     */
    public void stop(boolean interrupt) {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        if (thread.isAlive()) {
            if (interrupt) {
                thread.interrupt();
            } else {
                waitFor();
            }
        }
    }

    @Override
    public void run() {
        try {
            byte[] buffer = new byte[4096];
            try {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    synchronized (this) {
                        // When a stop has been requested, the chunk just read is dropped rather
                        // than written.
                        if (!running) {
                            break;
                        }
                    }
                    if (null != out) {
                        out.write(buffer, 0, count);
                        // Only the copy thread writes this counter; the volatile field lets
                        // waitForWithTimeout see progress without locking.
                        bytesTransferred += count;
                    }
                }
            } finally {
                try {
                    if (closeOutWhenDone && null != out) {
                        out.close();
                    }
                } finally {
                    try {
                        in.close();
                    } finally {
                        // Cleared even if a close throws, so a later stop returns immediately.
                        running = false;
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    private void waitForWithTimeout() {
        try {
            // sleep until thread has finished
            long oldBytesTransferred = 0;
            long lastUpdateTime = System.currentTimeMillis();
            boolean timedOut = false;
            while (null != thread && thread.isAlive() && !timedOut) {
                Thread.sleep(500);

                // Progress is sampled every 500 ms. With writeTimeout 3000, the wait ends at the
                // first poll more than 3000 ms after the last change, about the seventh poll.
                // Timing out ends only the wait; the copy thread keeps running.
                if (bytesTransferred - oldBytesTransferred > 0) {
                    lastUpdateTime = System.currentTimeMillis();
                    oldBytesTransferred = bytesTransferred;
                }
                if (writeTimeout > 0) {
                    timedOut = System.currentTimeMillis() - lastUpdateTime > writeTimeout;
                }
            }
            if (timedOut) {
                log.warn("Timeout expired while streaming");
            }
        } catch (InterruptedException ie) {
        }
    }

    private void waitForWithJoin() {
        // Blocks until the copy thread ends; an interrupt of the waiting thread ends the wait
        // early.
        if (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }
}

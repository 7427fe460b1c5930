/*
 * Drains an InputStream on its own thread into a buffer, line by line, so a caller can collect the
 * stream's text without blocking on it. Start the thread, call waitFor until run finishes, then
 * read getStreamContents. Each line is stored with a "\n" ending, whatever the source's line
 * endings were.
 */
package com.elrador.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FullStreamReader extends Thread {
    private static final Log log =
	LogFactory.getLog("com.elrador.util.FullStreamReader");
    InputStream is;
    StringBuffer buffer;
    boolean isComplete;

    public FullStreamReader(InputStream is) {
        this.is = is;
        buffer = new StringBuffer();
        isComplete = false;
    }

    public String getStreamContents() {
        return buffer.toString();
    }

    /**
     * Polls every 100 ms under the lock instead of relying on notify alone, so it also returns
     * when run finished before waitFor began. An interrupt ends the wait early, and the contents
     * may then be partial.
     */
    public void waitFor() {
        synchronized(this) {
            while(!isComplete) {
                try {
                    this.wait(100);
                } catch (InterruptedException ie) {
		    break;
		}
            }
        }
    }

    @Override
    public void run() {
        synchronized(this) {
            isComplete = false;
        }

        BufferedReader stdOut;
        try {
            stdOut = new BufferedReader(new InputStreamReader(is));
            String line = stdOut.readLine();

            while(line != null) {
                buffer.append(line);
                buffer.append("\n");
                line = stdOut.readLine();
            }
        } catch (IOException ioe) {
            log.error("Couldn't get outputstream of net use", ioe);
        } finally {
            // isComplete is set in finally, so waitFor returns even after an IOException.
            synchronized(this) {
                isComplete = true;
                notify();
            }
        }
    }
}

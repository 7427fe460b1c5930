/*
 * Fetches one byte range from the service on a daemon thread and writes it at the same offset of
 * the file's cache file. Then, under a FileLock, it records a whole-file fetch on the file's
 * record or saves an acquired Chunk for a partial one. StreamerManager starts each thread and is
 * told through streamerDone when it ends; cancel sets a flag and closes the stream.
 */
package com.elrador.filesystem;

import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedProgressDispatcher;
import com.elrador.remote.ServerAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Downloads a byte range of a file from the service into its cache file. A fetch of the whole
 * file marks the file cached; a partial fetch is kept as a chunk.
 */
public class StreamerThread extends Thread {

    /** Why the range is fetched. */
    public enum Source {
        SYNC, PREFETCH
    }

    private static Log log = LogFactory.getLog(StreamerThread.class);

    private final RemoteFile file;
    private final Source source;
    private final long position;
    private final long length;
    private final ProgressDispatcher progress = new ProgressDispatcher();
    private final SpeedProgressDispatcher uiProgress = new SpeedProgressDispatcher(true);
    private volatile boolean canceled;
    private volatile boolean done;
    /**
     * Kept in a field so cancel, running on another thread, can close the stream and unblock a
     * read in run.
     */
    private volatile InputStream in;

    /**
     * @param length bytes to fetch from position, or 0 or less for the rest of the file
     */
    StreamerThread(RemoteFile file, Source source, long position, long length) throws IOException {
        super("Streamer " + file.getName());
        setDaemon(true);
        this.file = file;
        this.source = source;
        this.position = position;
        this.length = length;
        progress.setCurrentFile(file);
        uiProgress.setCurrentFile(file);
        uiProgress.setStartSize(position);
        // the cache file exists before the thread runs, so readers can open it at once
        File local = file.getLocalFile();
        local.getParentFile().mkdirs();
        local.createNewFile();
    }

    public RemoteFile getFile() {
        return file;
    }

    public Source getSource() {
        return source;
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return length;
    }

    public boolean isDone() {
        return done;
    }

    public void addProgressListener(ProgressListener listener) {
        progress.addProgressListener(listener);
    }

    public ProgressDispatcher getUIProgress() {
        return uiProgress;
    }

    public void cancel() {
        canceled = true;
        InputStream stream = in;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // the read in run() fails and ends the thread
            }
        }
    }

    @Override
    public void run() {
        long written = 0;
        // Bytes expected for progress: length when positive, else the rest of the file on the
        // server, e.g. size 1000 from position 200 gives 800.
        long total = length > 0 ? length : file.getServerSize() - position;
        RandomAccessFile out = null;
        try {
            in = ServerAPI.getInstance().download(file, position, length);
            out = new RandomAccessFile(file.getLocalFile(), "rw");
            out.seek(position);
            byte[] buffer = new byte[ServerAPI.BUFFER_SIZE];
            int n;
            // A cancel closes the stream, so the pending read throws; the IOException branch stays
            // silent when canceled is set.
            while (!canceled && (n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                written += n;
                uiProgress.dispatchProgress(written, total);
            }
            // Closed before finished runs so the bytes are written out before the file is marked
            // cached; out is then nulled so the finally block does not close it again.
            out.close();
            out = null;
            if (!canceled) {
                finished(written);
            }
        } catch (IOException e) {
            if (!canceled) {
                log.error("Could not download " + file, e);
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                log.debug("Could not close streams of " + file, e);
            }
            // Runs on success, error and cancel alike, so the manager always drops this thread and
            // listeners always get completion.
            done = true;
            StreamerManager.getInstance().streamerDone(this);
            uiProgress.dispatchComplete();
            progress.dispatchComplete();
        }
    }

    private void finished(long written) {
        FileLock lock = new FileLock(file);
        lock.acquire();
        try {
            // The record is read again under the lock so the update starts from its current state;
            // if it no longer exists nothing is recorded.
            RemoteFile rf = file.reload();
            if (rf == null) {
                return;
            }
            // Only a fetch from 0 with no length counts as the whole file; a range from 0 with a
            // positive length is stored as a chunk.
            if (position == 0 && length <= 0) {
                rf.setLocalSize(written);
                rf.setLocalDigest(rf.getServerDigest());
                rf.setLocalLastModified(rf.getServerLastModified());
                rf.setIsServerChanged(false);
                rf.setIsChunkComplete(true);
                rf.setDeflatedCount(0);
            } else {
                Chunk chunk = new Chunk();
                chunk.setFileId(rf.getId());
                chunk.setPositionStart(position);
                chunk.setPositionEnd(position + written);
                chunk.setAcquired(true);
                chunk.save();
            }
            rf.setLastAccessed(System.currentTimeMillis());
            rf.save();
        } finally {
            // Released in finally so the early return and any exception also free the lock.
            lock.release();
        }
    }
}

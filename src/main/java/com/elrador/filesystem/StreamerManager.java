package com.elrador.filesystem;

import com.elrador.app.component.ShutdownComponent;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerThread.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts and keeps track of the downloads of file contents into the cache.
 */
public class StreamerManager implements ShutdownComponent {

    private static Log log = LogFactory.getLog(StreamerManager.class);
    private static StreamerManager instance;

    private final List<StreamerThread> streamers = new ArrayList<StreamerThread>();

    public static synchronized StreamerManager getInstance() {
        if (instance == null) {
            instance = new StreamerManager();
        }
        return instance;
    }

    public synchronized boolean isQueued(RemoteFile file) {
        for (StreamerThread streamer : streamers) {
            if (streamer.getFile().equals(file)) {
                return true;
            }
        }
        return false;
    }

    public synchronized int numCurrentlyStreaming() {
        return streamers.size();
    }

    /**
     * Cancels the file's downloads of the given source, or all of them when source is null.
     */
    public synchronized void cancelStreamer(RemoteFile file, Source source) {
        for (StreamerThread streamer : new ArrayList<StreamerThread>(streamers)) {
            if (streamer.getFile().equals(file) && (source == null || streamer.getSource() == source)) {
                streamer.cancel();
                streamers.remove(streamer);
            }
        }
    }

    /** Downloads the whole file. */
    public StreamerThread fetchFile(RemoteFile file) {
        return fetchFile(file, Source.SYNC, 0, 0);
    }

    /**
     * Downloads length bytes from position, or the rest of the file when length is 0 or less. A
     * download of the same range already running is returned instead of a new one.
     */
    public synchronized StreamerThread fetchFile(RemoteFile file, Source source, long position, long length) {
        for (StreamerThread streamer : streamers) {
            if (streamer.getFile().equals(file) && streamer.getPosition() == position
                    && streamer.getLength() == length) {
                return streamer;
            }
        }
        StreamerThread streamer;
        try {
            streamer = new StreamerThread(file, source, position, length);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the cache file of " + file, e);
        }
        streamers.add(streamer);
        streamer.start();
        return streamer;
    }

    synchronized void streamerDone(StreamerThread streamer) {
        streamers.remove(streamer);
    }

    public synchronized void shutdown() {
        log.info("Stopping " + streamers.size() + " downloads");
        for (StreamerThread streamer : streamers) {
            streamer.cancel();
        }
        streamers.clear();
    }
}

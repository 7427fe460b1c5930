/*
 * Tracks one audio stream shared between a transcoding worker and the requests reading it.
 * Transcoded entries write to and read from a temp StreamingFile, while pass-through entries point
 * at the source file; started, finished and status together decide isTranscoding, successful and
 * failed.
 */
package com.elrador.local.server.streaming.audio;

import com.elrador.io.StreamingFile;
import com.elrador.io.TempFile;
import com.elrador.local.server.LocalServerFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamingAudio {
    private StreamingFile streamingFile;
    private LocalServerFile sourceFile;

    private int bitrate;
    private String targetFormat;
    private long timestamp;
    private boolean started = false;
    private boolean finished = false;
    private int status;
    private boolean shouldDelete = false;
    
    public StreamingAudio(LocalServerFile file, String targetFormat, int bitrate, boolean transcoding) throws IOException {
        this.sourceFile = file;
        this.targetFormat = targetFormat;
        this.bitrate = bitrate;
    
        setStatus(200);
        
        if (transcoding) {
            // Temp output marked for deletion, so the cache's removal hook can remove it.
            this.streamingFile = new StreamingFile(TempFile.createFile("zumo-audio", this.targetFormat));
            this.shouldDelete = true;
        } else {
            // Without a StreamingFile, reads and getOutputFile go to the source file, which is
            // never marked for deletion.
            this.streamingFile = null;
            this.shouldDelete = false;
        }
        
        // set the timestamp of this object to be when it was created
        updateTimestamp();
    }
    
    public File getOutputFile() {
        if (streamingFile != null) {
            return streamingFile.getOutputFile();
        } else {
            return sourceFile.getFile();
        }
    }
    
    /**
     * Gets the stream for this object, either the transcoding StreamingFile or 
     * the raw LocalServerFile.
     */
    public InputStream openInputStream() throws IOException {
        if (streamingFile != null) {
            return streamingFile.openInputStream();
        } else {
            return new FileInputStream(sourceFile.getFile());
        }
    }
    
    public OutputStream getOutputStream() throws IOException {
        if (streamingFile != null) {
            return streamingFile.getOutputStream();
        } else {
            // A pass-through entry has nothing to write; only transcoded entries are handed to a
            // worker.
            throw new IllegalStateException("can't get OutputStream for non-transcoded StreamingAudio");
        }
    }

    public LocalServerFile getSourceFile() {
        return sourceFile;
    }
    
    public String getTargetFormat() {
        return targetFormat;
    }
    
    public int getBitrate() {
        return bitrate;
    }
    
    public void setStatus(int status) { 
        this.status = status;
    }
    
    public int getStatus() {
        return status; 
    }
    
    public void updateTimestamp() {
        // Set on creation and again when a transcode ends; compared with the source's
        // last-modified time to judge staleness.
        timestamp = System.currentTimeMillis();
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setStarted() {
        started = true;
    }
    
    public void setFinished() {
        finished = true;
    }
    
    public boolean isTranscoding() {
        // True until started; after that, true only while not finished and status is 200, so
        // started with status 500 and not finished gives false and readers stop waiting.
        return (!started || !finished && !failed());
    }
    
    public boolean hasStarted() {
        return started;
    }
    
    public boolean successful() {
        // Needs both finished and status 200; a failed entry is never successful, even once
        // finished.
        return (finished && !failed());
    }
    
    public boolean failed() {
        return (status != 200);
    }
    
    public boolean shouldDelete() {
        return shouldDelete;
    }
    
    public void setShouldDelete(boolean shouldDelete) {
        this.shouldDelete = shouldDelete;
    }
    
    @Override
    public String toString() {
        return "Audio Stream=" + getOutputFile().getAbsolutePath() + ", Format=" 
        + getTargetFormat() + "@" + getBitrate() + ", Original file=" + sourceFile;
    }   

}

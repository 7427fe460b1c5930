package com.elrador.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

/**
 * File abstraction class that maps to a file on disk that can busy-wait for reads when the file isn't fully written.
 * This is synchronized internally to support multiple readers and a single writer (though really only one reader
 * should be using file io at a time since this busy-waits on reads).
 * 
 * This class is pretty much a 1:1 mapping to RandomAccessFile**. Once write is complete (either explicitly or due
 * to a timeout for external files mode), this behaves exactly the same as RandomAccessFile.
 * 
 * ** RandomAccessFile doesn't define interface so we can't use it directly.
 * 
 */

public class StreamingFile {
  private static final int DEFAULT_EXTERNAL_TIMEOUT = 10000; // 10 seconds
  
  private boolean writeComplete;  
  private RandomAccessFile file;
  private File baseFile;
  private FileChannel fileChannel;
  
  private boolean externalMode;
  private int timeoutInterval;
  /**
   * Snapshot used only in external mode to notice when another process stops writing.
   */
  private long lastChecked;
  private long lastMTime;
  private long lastSize;
  
  /**
   * Guards writeComplete and is notified on every write and on completion, waking readers blocked
   * in fillBuffer.
   */
  private Object eventLock = new Object();

//-------------------------------------------------------------------------  
  
  public String toString() {
    return "Streaming File " + baseFile.getAbsolutePath();
  }
  
  public File getOutputFile() {
    return baseFile;
  }
  
  public StreamingFile(File f) throws IOException {
    this(f, false);
  }
  
  public StreamingFile(File f, boolean complete) throws IOException {
    writeComplete = complete;
    // Opened "rw" even when only reading, so the file is created if missing and must be writable.
    file = new RandomAccessFile(f, "rw");
    
    baseFile = f;
    fileChannel = file.getChannel();
    
    externalMode = false;
    lastChecked = 0;
    lastMTime = 0;
    lastSize = 0;
    timeoutInterval = DEFAULT_EXTERNAL_TIMEOUT;
  }
  
  /**
   * Use this method to construct a StreamingFile for an existing file that is not guaranteed to be modified
   * by the same running process.  In this case, we use the last modified time and file size changes to determine
   * when the file is complete.
   * @param f The external file we are reading from.
   * @return The StreamingFile wrapping f.
   * @throws IOException
   */
  
  public static StreamingFile createFromExternalFile(File f) throws IOException {
    StreamingFile result = new StreamingFile(f);
    result.setExternalMode(true);
    return result;
  }
  
//-------------------------------------------------------------------------  
  
  public boolean isWriteComplete() {
    // In external mode, mtime and size are compared with the last snapshot at most every 500 ms.
    // Any change records a new snapshot and time. lastChecked moves only on change, so completion
    // is declared at the first poll more than timeoutInterval (10 s by default) after the last
    // observed change.
    if (externalMode) {
      long now = System.currentTimeMillis();     
      if (now - lastChecked > 500) {
          if ((lastMTime == baseFile.lastModified()) && 
              (lastSize == baseFile.length())) { 
            // Assumes file updating has stopped
            if ((lastChecked > 0) && ((now - lastChecked) > timeoutInterval)) {
              setWriteComplete();
            }
          } else {
            lastMTime = baseFile.lastModified();
            lastSize = baseFile.length();
            lastChecked = now;
          }
      }
    }
    
    synchronized (eventLock) {
      return writeComplete;
    }
  }
  
  public boolean isExternalMode() {
    return externalMode;
  }
  
  public void setExternalMode(boolean value) {
    externalMode = value;
  }
//-------------------------------------------------------------------------

  public InputStream openInputStream() throws IOException {
    return new StreamingFileInputStream();
  }
  
  public OutputStream getOutputStream() throws IOException {
    // Completion is one-way: once it is set, no output stream can be opened.
    if (isWriteComplete()) {
      throw new IOException("A streaming file can only be written to once");
    }
    return new StreamingFileOutputStream();
  }

  public boolean isOpen() {
    return fileChannel.isOpen();
  }
  
  /**
   * Forces a complete write
   * @throws IOException
   */
  public void close() throws IOException {
    // Completion is set even if close throws, so blocked readers stop waiting.
    try {
      file.close();
    } finally {
      setWriteComplete();
    }
  }
  
  /**
   * Wakes both readers waiting on eventLock and callers waiting on the StreamingFile monitor
   * itself.
   */
  public void setWriteComplete() {
    synchronized (eventLock) {
      writeComplete = true;
      eventLock.notifyAll();
    }

    // in case anyone is waiting, let them go
    synchronized (this) {
      notifyAll();
    }
  }
  
//-------------------------------------------------------------------------
  
  private class StreamingFileInputStream extends InputStream {
    private long fileOffset = 0;      // location of buffer end in file
    private ByteBuffer readBuffer;
    
    public StreamingFileInputStream() {
      super();
      
      // Each input stream has its own 64 KiB buffer and file offset, so readers advance
      // independently.
      readBuffer = ByteBuffer.allocateDirect(65536);
      readBuffer.limit(0); // force a buffer fill first time
    }
    
    public int available() throws IOException {
      return readBuffer.remaining();
    }
    
    public int read() throws IOException {
      if (!readBuffer.hasRemaining()) {
        fillBuffer();
        
        if (!readBuffer.hasRemaining()) {
          if (isWriteComplete()) {
            return -1; // EOF
          } else {
            return 0; // Pause, caller can try again
          }
        }
      }
      return readBuffer.get() & 0xff;
    }
    
    public int read(byte[] b) throws IOException {            
      return read(b, 0, b.length);
    }
    
    /**
     * The third argument is a length, not an end index. Only buffered bytes are copied, so a call
     * can return fewer bytes than asked even before the end of the file.
     */
    public int read(byte[] b, int start, int end) throws IOException {
      if (!readBuffer.hasRemaining()) {
        fillBuffer();
        
        if (!readBuffer.hasRemaining()) {
          if (isWriteComplete()) {
            return -1; // EOF
          } else {
            return 0; // Pause, caller can try again
          }
        }
      }
      
      int result = Math.min(end, readBuffer.remaining());
      readBuffer.get(b, start, result);
      return result;
    }
    
    public void close() throws IOException {
      // The contract for InputStream is close() is not guaranteed to be called, so we assume we can leave file open
    }
    
    /**
     * Blocks until the buffer holds data, or until writing is complete and every byte has been
     * read. It waits in 1 s steps so that external-mode completion, which is polled and never
     * notified, and a closed channel are still noticed. An interrupt becomes
     * InterruptedIOException.
     */
    private void fillBuffer() throws IOException {
      boolean eof = false;
      while ((!readBuffer.hasRemaining()) && (!eof)) {
        if (fileOffset < fileChannel.size()) {
          readBuffer.clear();
          
          fileChannel.read(readBuffer, fileOffset);
          // After the read, position equals the bytes read; limit and position are then set by
          // hand to flip the buffer for reading.
          fileOffset += readBuffer.position();
          
          readBuffer.limit(readBuffer.position());
          readBuffer.position(0);
        } else if (!isWriteComplete()) {
          // busy-wait for data
          try {
            synchronized (eventLock) {
              while ((fileOffset >= fileChannel.size()) &&
                     (!isWriteComplete())) {
                if (!fileChannel.isOpen()) { throw new ClosedChannelException(); }
                
                eventLock.wait(1000);
              }
            }
          } catch (InterruptedException e) {
            throw new InterruptedIOException();
          }
        } else {
          eof = true;
        }
      }
    }    
  }
  
  private class StreamingFileOutputStream extends OutputStream {
    public StreamingFileOutputStream() {
      super();
    }
    
    /**
     * An abandoned output stream still marks the file complete, but only when it is garbage
     * collected.
     */
    protected void finalize() throws Throwable {
      try {
        close();
      } finally {
        super.finalize();
      }
    }
    
    public void write(int b) throws IOException {
      byte[] tmp = new byte[1];
      tmp[0] = (byte) b;
      write(tmp);
    }
    
    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }
    
    public void write(byte[] b, int start, int end) throws IOException {      
      // Writes at the channel's own position, and end is a length. Each write wakes waiting
      // readers.
      fileChannel.write(ByteBuffer.wrap(b, start, end));
      
      synchronized (eventLock) {
        eventLock.notifyAll();
      }
    }
    
    /**
     * Nothing is forced here; data is synced to disk only on close.
     */
    public void flush() throws IOException {
    }
    
    public void close() throws IOException {
      try {
        // Syncs data and metadata; completion is signalled even if the sync fails.
        fileChannel.force(true);
      } finally {
        synchronized (eventLock) {
          writeComplete = true;
          eventLock.notifyAll();
        }
        
        // Notify anyone who's waiting on this to finish.
        synchronized (StreamingFile.this) {
          StreamingFile.this.notifyAll();
        }
      }
    }
  }
}

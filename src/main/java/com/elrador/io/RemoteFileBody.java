/*
 * Supplies a multipart upload body that streams a file's bytes to the HTTP output. It streams from
 * a local File when one is given, or else from the remote file through StreamingRandomAccessFile,
 * optionally narrowed to a byte range. While writing it checks for pause or cancel and throttles
 * bandwidth per server on every chunk, and it reports progress to an optional dispatcher.
 */
package com.elrador.io;

import com.elrador.exceptions.OperationCanceledException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamingRandomAccessFile;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * ContentBody used to upload files from the remote service to the web, given a location and the file on the server.
 */
public class RemoteFileBody extends AbstractContentBody {
  // events
  private ProgressDispatcher dispatcher;
  
  // file info
  private RemoteFile rFile;
  private File lFile;
  private long offset;
  /**
   * Zero means the whole source is sent and offset is ignored; the File-only constructor relies on
   * this by passing 0, 0.
   */
  private long length;
  /**
   * Maximum reported with progress; it is set apart from the content length so a sent range can
   * report against a larger whole.
   */
  private long totalSize;
  
  private boolean verboseDispatch;
  
  public RemoteFileBody(ProgressDispatcher d, RemoteFile file, long o, long l) {
    super("application/octet-stream");
    
    dispatcher = d;
    rFile = file;
    offset = o;
    length = l;
  }
  
  public RemoteFileBody(ProgressDispatcher d, RemoteFile file, File local) {
    this(d, file, 0, 0);
    lFile = local;
  }
  
  public RemoteFileBody(ProgressDispatcher d, RemoteFile file, File local, long o, long l) {
    this(d, file, o, l);
    lFile = local;
  }
  
  public void setVerboseDispatch(boolean verbose) {
    verboseDispatch = verbose;
  }
  
  public InputStream getContent() throws IOException, IllegalStateException {
    InputStream inStream;
    if (lFile != null) {     
      inStream = new FileInputStream(lFile);
    } else {
      inStream = new StreamingRandomAccessFile(rFile, "r", true);
    }
    
    // For offset 100 and length 50 only bytes 100 to 149 are streamed, and getContentLength gives
    // 50.
    if (length > 0) {
      inStream = new PartialInputStream(inStream, offset, length);
    } 
    
    return inStream;
  }
  
  @Override
  public long getContentLength() {
    if (length > 0) return length;
    
    if (lFile != null) return lFile.length();    
    else if (rFile != null) return rFile.getLocalSize();
    else return 0;
  }
  
  public void setTotalSize(long t) {
    totalSize = t;
  }
  
  public long getTotalSize() {
    return totalSize;
  }
  
  public void writeTo(OutputStream out) throws IOException {
    // In verbose mode the dispatcher is pointed at this file and reset to zero before any bytes go
    // out.
    if (verboseDispatch && (dispatcher != null)) {
      dispatcher.setCurrentFile(rFile);
      dispatcher.dispatchProgress(0, getTotalSize());
    }
    
    long sent = 0;
    InputStream in = getContent();
    byte[] tmp = new byte[ServerAPI.BUFFER_SIZE];
    try {
      int l;
      while ((l = in.read(tmp)) > 0) {
        if (rFile != null) {
          // Checked before each chunk; the active HTTP request for the file is aborted so the
          // connection stops as well as the loop.
          if (SyncManager.getInstance().isTransferPausedOrFinished() ||
                  SyncManager.getInstance().shouldStopOperation(rFile)) {
            HttpRequestBase request = (HttpRequestBase) ServerAPI.getInstance().
                getActiveMethods().get(rFile);
            if (request != null) {
              request.abort();
            }
            throw new OperationCanceledException("Upload was paused or cancelled.");
          }
        }
        // Throttle speed
        ThrottleManager.requestBandwidth(rFile.getServerId(), l, false);
        out.write(tmp, 0, l);
        sent += l;
        
        if (dispatcher != null) {
          // Reports the running total, e.g. 3 chunks of 8192 bytes give 24576, against
          // getTotalSize() rather than the content length.
          dispatcher.dispatchProgress(sent, getTotalSize());
        }
      }
    } finally {
      // Runs on cancel too, so the source stream is closed whether the loop ends normally or by
      // exception.
      if (in != null) in.close();
    }
  }

  public String getFilename() {
    return rFile.getName();
  }
  
  public String getCharset() {
    return null;
  }

  public String getTransferEncoding() {
    return "identity";
  }
}

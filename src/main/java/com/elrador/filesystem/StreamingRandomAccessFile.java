package com.elrador.filesystem;

import com.elrador.file.RemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

/**
 * Reads the content of a file through its cache file. When the file is not cached yet and fetch
 * is set, its download is started and reads wait for the bytes to arrive.
 */
public class StreamingRandomAccessFile extends InputStream {

    private final RemoteFile file;
    private final RandomAccessFile raf;
    private StreamerThread streamer;
    private boolean closed;

    public StreamingRandomAccessFile(RemoteFile file, String mode, boolean fetch) throws IOException {
        this.file = file;
        if (fetch && !file.isCached()) {
            streamer = StreamerManager.getInstance().fetchFile(file);
        }
        raf = new RandomAccessFile(file.getLocalFile(), mode);
        FileSystemCallback.fileOpened(file);
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        while (true) {
            int n = raf.read(b, off, len);
            if (n > 0 || len == 0) {
                return n;
            }
            if (streamer == null || streamer.isDone()) {
                // the download may have written its last bytes after the read above
                n = raf.read(b, off, len);
                if (n < 0 && streamer != null) {
                    RemoteFile current = file.reload();
                    if (current == null || !current.isCached()) {
                        throw new IOException("Download of the file did not complete");
                    }
                }
                return n;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    @Override
    public long skip(long n) throws IOException {
        long skip = Math.max(0, Math.min(n, raf.length() - raf.getFilePointer()));
        raf.seek(raf.getFilePointer() + skip);
        return skip;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            raf.close();
            FileSystemCallback.fileClosed(file);
        }
    }
}

/*
 * Wraps a stream so that it shows only the bytes from offset up to offset plus length. The offset
 * is used up by the first read, skip or available call, and left then counts down as bytes pass,
 * so no read goes past the window.
 */
package com.elrador.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Yields length bytes of a stream, starting offset bytes in.
 */
public class PartialInputStream extends FilterInputStream {
  private final long offset;
  private long left;
  /**
   * Set before the offset is skipped, so the offset is used up at most once.
   */
  private boolean skipped;

  public PartialInputStream(InputStream in, long offset, long length) {
    super(in);
    this.offset = offset;
    this.left = length;
  }

  private void skipOffset() throws IOException {
    if (skipped) {
      return;
    }
    skipped = true;
    long toSkip = offset;
    // skip may return 0 before the end, so one read either moves ahead a byte or proves the stream
    // too short; offset 10 on a 4-byte stream throws EOFException.
    while (toSkip > 0) {
      long n = in.skip(toSkip);
      if (n <= 0) {
        // skip may stop early; read to make progress or find the end
        if (in.read() < 0) {
          throw new EOFException("Stream ends before offset " + offset);
        }
        n = 1;
      }
      toSkip -= n;
    }
  }

  @Override
  public int read() throws IOException {
    skipOffset();
    if (left <= 0) {
      return -1;
    }
    int b = in.read();
    if (b >= 0) {
      left--;
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    skipOffset();
    if (left <= 0) {
      return -1;
    }
    // Each request is capped at the bytes left: with left 3, a 1024-byte read asks the inner
    // stream for only 3.
    int n = in.read(b, off, (int) Math.min(len, left));
    if (n > 0) {
      left -= n;
    }
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    skipOffset();
    long s = in.skip(Math.min(n, left));
    left -= s;
    return s;
  }

  @Override
  public int available() throws IOException {
    skipOffset();
    return (int) Math.min(in.available(), left);
  }

  @Override
  public boolean markSupported() {
    return false;
  }
}

package com.elrador.io;

import java.util.LinkedList;

/**
 * Measures the rate of one transfer as a moving average over the samples of the last few seconds.
 */
public class SpeedTracker {
  private static final long WINDOW = 5000;

  private final boolean download;
  // pairs of {time, absolute position}
  private final LinkedList<long[]> samples = new LinkedList<long[]>();

  SpeedTracker(boolean download) {
    this.download = download;
  }

  public synchronized void sampleSpeed(long absoluteBytes) {
    long now = System.currentTimeMillis();
    samples.add(new long[] {now, absoluteBytes});
    while (samples.size() > 2 && now - samples.getFirst()[0] > WINDOW) {
      samples.removeFirst();
    }
  }

  /** Bytes per second over the samples kept. */
  public synchronized long getSpeed() {
    if (samples.size() < 2) {
      return 0;
    }
    long[] first = samples.getFirst();
    long[] last = samples.getLast();
    long time = Math.max(1, last[0] - first[0]);
    return Math.max(0, (last[1] - first[1]) * 1000 / time);
  }

  public boolean isDownload() {
    return download;
  }

  public void endTransfer() {
    SpeedManager.removeTracker(this);
  }
}

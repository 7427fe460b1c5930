package com.elrador.io;

import com.elrador.file.RemoteFile;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the speed trackers of the running transfers.
 */
public class SpeedManager {
  private static final CopyOnWriteArrayList<SpeedTracker> trackers = new CopyOnWriteArrayList<SpeedTracker>();

  public static SpeedTracker trackSpeed(boolean download, RemoteFile file) {
    SpeedTracker tracker = new SpeedTracker(download);
    trackers.add(tracker);
    return tracker;
  }

  static void removeTracker(SpeedTracker tracker) {
    trackers.remove(tracker);
  }

  /** Bytes per second summed over the running downloads. */
  public static long currentDownloadSpeed() {
    return currentSpeed(true);
  }

  public static long currentUploadSpeed() {
    return currentSpeed(false);
  }

  private static long currentSpeed(boolean download) {
    long speed = 0;
    for (SpeedTracker tracker : trackers) {
      if (tracker.isDownload() == download) {
        speed += tracker.getSpeed();
      }
    }
    return speed;
  }

  /**
   * Called when nothing streams: drops the trackers of transfers that never ended, so the next
   * measure starts clean.
   */
  public static void doCleanPing() {
    for (SpeedTracker tracker : trackers) {
      if (tracker.isDownload()) {
        trackers.remove(tracker);
      }
    }
  }
}

package com.elrador.io;

/**
 * Extension of ProgressDispatcher that tracks dispatching speed. This
 * is suitable to be used at the top level of transfer abstractions.
 *
 */
public class SpeedProgressDispatcher extends ProgressDispatcher {
  // Used to track transfer speed
  protected SpeedTracker speedTracker;

  // True if download, false if upload
  protected boolean download;

  /**
   * Creates new dispatcher
   * @param download Set true if tracking download speed, false for upload speed
   */
  public SpeedProgressDispatcher(boolean download) {
    this.download = download;
    speedTracker = null;
  }

  public boolean getDownload() {
    return download;
  }

  @Override
  public void dispatchProgress(long current, long max) {
    if (speedTracker == null) {
      // Created on the first progress call, so it uses the currentFile set before the transfer
      // starts. dispatchComplete drops it, so each transfer gets a fresh tracker.
      speedTracker = SpeedManager.trackSpeed(download, currentFile);
    }

    // Samples the absolute position, startSize plus current, so a resumed transfer is measured
    // from where it resumed.
    speedTracker.sampleSpeed(startSize + current);

    long now = System.currentTimeMillis();
    // Listeners get at most one update per frequency ms, but the final update (current >= max)
    // always goes out.
    if (now - lastUpdate > frequency || current >= max) {
      for (ProgressListener l : getListeners()) {
        if (current > max) { current = max; }
        l.progressUpdate(currentFile, startSize + current, max);
        lastUpdate = now;
      }
    }
  }

  @Override
  public void dispatchComplete() {
    super.dispatchComplete();

    if (speedTracker != null) {
      speedTracker.endTransfer();
    }
    speedTracker = null;
  }
}

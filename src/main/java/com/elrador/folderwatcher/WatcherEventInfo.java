/*
 * Carries one file system event from a watcher to its handler: the event code, the id of the watch
 * it belongs to, the path relative to the watched folder, and an extra parameter. Equality and
 * hashing cover all four fields, so two reports of the same event compare equal.
 */
package com.elrador.folderwatcher;

/**
 * A single file system event reported for a watched folder.
 */
public class WatcherEventInfo {

  private int event;
  private long wid;
  private String pathFromWatchDir;
  /**
   * An extra argument whose use depends on the event; LSFolderWatcher reads it as the new relative
   * path for a rename.
   */
  private String additionalParam;

  public WatcherEventInfo(int event, long wid, String pathFromWatchDir, String additionalParam) {
    this.event = event;
    this.wid = wid;
    this.pathFromWatchDir = pathFromWatchDir;
    this.additionalParam = additionalParam;
  }

  public int getEvent() {
    return event;
  }

  public void setEvent(int event) {
    this.event = event;
  }

  public long getWId() {
    return wid;
  }

  public void setWId(long wid) {
    this.wid = wid;
  }

  public String getPathFromWatchDir() {
    return pathFromWatchDir;
  }

  public void setPathFromWatchDir(String pathFromWatchDir) {
    this.pathFromWatchDir = pathFromWatchDir;
  }

  public String getAdditionalParam() {
    return additionalParam;
  }

  public void setAdditonalParam(String additionalParam) {
    this.additionalParam = additionalParam;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    WatcherEventInfo other = (WatcherEventInfo) obj;
    if (event != other.event) {
      return false;
    }
    if (wid != other.wid) {
      return false;
    }
    if (pathFromWatchDir == null ? other.pathFromWatchDir != null : !pathFromWatchDir
        .equals(other.pathFromWatchDir)) {
      return false;
    }
    if (additionalParam == null ? other.additionalParam != null : !additionalParam
        .equals(other.additionalParam)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // A 37-multiplier fold over all four fields, with the long wid folded as its high half xor its
    // low half; for event 1, wid 0 and both strings null the result is 260*37*37*37 = 13169780.
    int hash = 7;
    hash = 37 * hash + event;
    hash = 37 * hash + (int) (wid ^ (wid >>> 32));
    hash = 37 * hash + (pathFromWatchDir != null ? pathFromWatchDir.hashCode() : 0);
    hash = 37 * hash + (additionalParam != null ? additionalParam.hashCode() : 0);
    return hash;
  }
}

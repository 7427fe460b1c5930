package com.elrador.io;

import com.elrador.file.RemoteFile;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the progress of a transfer to its listeners, at most once every frequency ms except for
 * the final update.
 */
public class ProgressDispatcher {
  private final CopyOnWriteArrayList<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

  protected RemoteFile currentFile;
  // bytes already there when the transfer started (a resumed transfer)
  protected long startSize;
  protected long lastUpdate;
  protected long frequency = 500;

  public void addProgressListener(ProgressListener listener) {
    listeners.addIfAbsent(listener);
  }

  public void removeProgressListener(ProgressListener listener) {
    listeners.remove(listener);
  }

  public Iterable<ProgressListener> getListeners() {
    return listeners;
  }

  public void setCurrentFile(RemoteFile file) {
    currentFile = file;
    for (ProgressListener l : listeners) {
      l.currentFileChanged(file);
    }
  }

  public long getStartSize() {
    return startSize;
  }

  public void setStartSize(long startSize) {
    this.startSize = startSize;
  }

  public void dispatchProgress(long current, long total) {
    long now = System.currentTimeMillis();
    if (now - lastUpdate > frequency || current >= total) {
      lastUpdate = now;
      for (ProgressListener l : listeners) {
        l.progressUpdate(currentFile, current, total);
      }
    }
  }

  public void dispatchComplete() {
    for (ProgressListener l : listeners) {
      l.progressComplete(currentFile);
    }
  }
}

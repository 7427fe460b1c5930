package com.elrador.io;

import com.elrador.file.RemoteFile;

/**
 * Receives the progress of a transfer from a ProgressDispatcher.
 */
public interface ProgressListener {
  void progressUpdate(RemoteFile file, long current, long total);

  void progressComplete(RemoteFile file);

  void currentFileChanged(RemoteFile file);
}

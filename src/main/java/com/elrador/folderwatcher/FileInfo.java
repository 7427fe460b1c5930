package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;

import java.io.File;

/**
 * The source of a rename, kept until the event with the new name arrives.
 */
public class FileInfo {
  private final File actualFile;
  private final String remotePath;
  private final RemoteFile remoteFile;

  public FileInfo(File actualFile, String remotePath, RemoteFile remoteFile) {
    this.actualFile = actualFile;
    this.remotePath = remotePath;
    this.remoteFile = remoteFile;
  }

  public File getActualFile() {
    return actualFile;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public RemoteFile getRemoteFile() {
    return remoteFile;
  }
}

/*
 * Database record linking an application's media ID to a local file, with dirty tracking. Changing
 * the application, media ID or file on an object that already holds a value marks it dirty and
 * stamps lastDataModified with the current time in seconds. Setting a value for the first time, as
 * when a fresh object is filled in, does not.
 */
package com.elrador.local.server.metadata.photo;

import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.db.TimestampedDatabaseObject;

import java.io.File;

import net.sf.zalbetec.annotations.NoColumn;

public class ApplicationMedia extends TimestampedDatabaseObject {

  private LocalServerPhotoAlbum.Application application = null;
  private String mediaId = null;
  private File file = null;
  /**
   * Initialised to the creation time in seconds, so new objects start with a current modification
   * stamp.
   */
  private long lastDataModified = (System.currentTimeMillis() / 1000);
  private boolean dirtyMedia = false;

  public static ApplicationMedia findMediaByAppId(LocalServerPhotoAlbum.Application application,
                                                  String mediaId) {
    return DBOps.read(ApplicationMedia.class,
                      SQL.GET_APPLICATION_MEDIA_BY_APP_ID.prepared(),
                      "Could not find application media",
                      application.getDbId(),
                      mediaId);
  }

  public ApplicationMedia() {
  }

  public ApplicationMedia(LocalServerPhotoAlbum.Application application, String mediaId, File file) {
    this();
    this.application = application;
    this.mediaId = mediaId;
    this.file = file;
  }

  public long getApplicationId() {
    // A null application is reported as the Folder application's id.
    return (application != null
            ? application.getDbId()
            : LocalServerPhotoAlbum.Application.Folder.getDbId());
  }

  public void setApplicationId(long appId) {
    if (application != null && application.getDbId() != appId) {
      // Mark media dirty when it moves to a different application
      setDirtyMedia();
    }
    application = LocalServerPhotoAlbum.Application.getApplication(appId);
  }

  public String getApplicationMediaId() {
    return mediaId;
  }

  public void setApplicationMediaId(String mediaId) {
    // Compares with equals, so "a" to "a" stays clean, while "a" to "b" or "a" to null marks the
    // media dirty.
    if (this.mediaId != null && !this.mediaId.equals(mediaId)) {
      setDirtyMedia();
    }
    this.mediaId = mediaId;
  }

  public String getPath() {
    return (file != null ? file.getAbsolutePath() : null);
  }

  /**
   * Goes through setFile so that path changes are dirty-tracked like file changes.
   */
  public void setPath(String path) {
    setFile(path != null ? new File(path) : null);
  }

  public long getLastDataModified() {
    return lastDataModified;
  }

  public void setLastDataModified(long lastDataModified) {
    this.lastDataModified = lastDataModified;
  }

  @NoColumn public boolean getDirtyMedia() {
    return dirtyMedia;
  }

  @NoColumn public void setDirtyMedia() {
    setLastDataModified(System.currentTimeMillis() / 1000);
    dirtyMedia = true;
  }

  @NoColumn public File getFile() {
    return file;
  }

  @NoColumn public final void setFile(File file) {
    if (this.file != null && !this.file.equals(file)) {
      setDirtyMedia();
    }
    this.file = file;
  }
}

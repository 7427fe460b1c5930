/*
 * Keeps a database table of application-managed directories to exclude, currently filled only from
 * the configured iPhoto folder. updateExcludedPathsAndCheckForChanges saves the current set,
 * reports new and stale entries, then deletes the stale rows. getCachedExcludedPaths reads back
 * whatever the table holds. Both are synchronized on the class, so a read never interleaves with
 * an update.
 */
package com.elrador.local.server.metadata.photo;

import com.elrador.configuration.AppSettings;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.db.TimestampedDatabaseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.zalbetec.annotations.NoColumn;

public class ApplicationDirectory extends TimestampedDatabaseObject {

  private File directory = null;

  /**
   * Initial capacity 1 matches the single source; an unset iPhoto folder yields an empty list.
   */
  private static List<File> getCurrentExcludedPaths() {
    List<File> excludedPaths = new ArrayList<File>(1);

    File iPhotoFolder = AppSettings.getIPhotoFolder();
    if (iPhotoFolder != null) {
      excludedPaths.add(iPhotoFolder);
    }

    return excludedPaths;
  }

  private static List<ApplicationDirectory> getStaleExcludedPaths(long minUpdateTime) {
    return DBOps.readList(ApplicationDirectory.class,
                          SQL.GET_STALE_EXCLUDED_DIRECTORIES.prepared(),
                          "Could not find stale excluded directories",
                          minUpdateTime);
  }

  /**
   * Falls back to a new, unsaved object for an unknown path, so callers always get an entry and
   * can tell first-time paths apart through isNewEntry.
   */
  private static ApplicationDirectory getApplicationDirectoryForFile(File file) {
    ApplicationDirectory appDirectory = DBOps.read(ApplicationDirectory.class,
                                                   SQL.GET_APPLICATION_DIRECTORY_BY_PATH.prepared(),
                                                   "Could not find application directory",
                                                   file.getAbsolutePath());
    if (appDirectory == null) {
      appDirectory = new ApplicationDirectory(file);
    }
    return appDirectory;
  }

  public static synchronized List<ApplicationDirectory> updateExcludedPathsAndCheckForChanges() {
    // Seconds since the epoch; the same value is passed to both the stale query and the delete.
    long currentTimestamp = (System.currentTimeMillis() / 1000);
    List<ApplicationDirectory> liveContentChangedDirectories = new ArrayList<ApplicationDirectory>();

    List<File> currentExcludedPaths = getCurrentExcludedPaths();
    for (File excludedPath : currentExcludedPaths) {
      ApplicationDirectory excludedDirectory = getApplicationDirectoryForFile(excludedPath);
      if (excludedDirectory != null) {
        // A path seen for the first time counts as changed content; known paths are saved again
        // without being reported.
        if (excludedDirectory.isNewEntry()) {
          liveContentChangedDirectories.add(excludedDirectory);
        }
        excludedDirectory.save();
      }
    }

    // Stale rows are read before the delete so they can be returned to the caller as changed.
    List<ApplicationDirectory> staleExcludedPaths = getStaleExcludedPaths(currentTimestamp);
    if (staleExcludedPaths != null) {
      liveContentChangedDirectories.addAll(staleExcludedPaths);
    }

    DBServer.getInstance().executeUpdate(SQL.DELETE_STALE_EXCLUDED_DIRECTORIES,
                                         "Could not clear out stale excluded directories",
                                         currentTimestamp);

    return liveContentChangedDirectories;
  }

  public static synchronized List<File> getCachedExcludedPaths() {
    List<ApplicationDirectory> cachedDirectories =
        DBOps.readList(ApplicationDirectory.class,
                       SQL.GET_ALL_EXCLUDED_DIRECTORIES.prepared(),
                       "Could not find excluded directories");

    // Sized to the row count so the mapping loop does not grow the list.
    List<File> excludedPaths = new ArrayList<File>(cachedDirectories.size());
    for (ApplicationDirectory appDirectory : cachedDirectories) {
      excludedPaths.add(appDirectory.getDirectory());
    }

    return excludedPaths;
  }

  public ApplicationDirectory() {
  }

  public ApplicationDirectory(File directory) {
    this();
    this.directory = directory;
  }

  public String getPath() {
    // The path string is the persisted form of the File, and null maps to null in both directions.
    return (directory != null ? directory.getAbsolutePath() : null);
  }

  public void setPath(String path) {
    this.directory = (path != null ? new File(path) : null);
  }

  @NoColumn public File getDirectory() {
    return directory;
  }

  @NoColumn public void setDirectory(File directory) {
    this.directory = directory;
  }
}

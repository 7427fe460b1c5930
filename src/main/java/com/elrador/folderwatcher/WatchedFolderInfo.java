/*
 * Stores one database row per watched folder, with its path, scan state and a set of excluded
 * paths. The excluded set exists in two forms: a live Set of absolute paths used by the exclusion
 * checks, and a serialized byte array that is the stored column. Insert and update serialize the
 * set into the array, and assigning the array deserializes it back. Lookups by row id and folder
 * id share two ten-entry LRU caches, which are filled on a miss and invalidated after a successful
 * save or delete.
 */
package com.elrador.folderwatcher;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.util.AppUtil;
import com.elrador.util.FileUtility;
import com.elrador.util.LRUCache;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Watched Folder Entry Class
 */
public class WatchedFolderInfo extends IdentifiableDatabaseObject {

  private long folderId;
  private String cachePath;
  private long lastScanTime;
  private boolean pendingCancel;
  private static LRUCache<Long, WatchedFolderInfo> folderIdCache = new LRUCache<Long, WatchedFolderInfo>(
      10);
  private static LRUCache<Long, WatchedFolderInfo> idCache = new LRUCache<Long, WatchedFolderInfo>(10);

  protected static I18n i18n = I18nFactory.getI18n(WatchedFolderInfo.class,
      "com.elrador.i18n.Messages");

  /**
   * Serialized form of excludedPaths and the value the database holds; it is rewritten from the
   * set only in insert and update.
   */
  private byte[] excludedPathsInternal;

  /**
   * Live set of absolute paths; it is null when the row was read with no stored bytes and nothing
   * has been excluded since.
   */
  private Set<String> excludedPaths;

  protected static Log log = LogFactory.getLog("com.elrador.folderwatcher.WatchedFolderInfo");

  public WatchedFolderInfo() {

  }

  /** Adds a new watch entry */
  protected WatchedFolderInfo(String cachePath, long folderId) {
    setCachePath(cachePath);
    setFolderId(folderId);
    // A new entry starts with an empty, non-null exclusion set, so the first insert serializes an
    // empty set instead of leaving the column untouched.
    setLastScanTime(0);
    setPendingCancel(false);
    excludedPaths = new HashSet<String>();
  }

  public long getFolderId() {
    return folderId;
  }

  public String getCachePath() {
    return cachePath;
  }

  public long getLastScanTime() {
    return lastScanTime;
  }

  public boolean getPendingCancel() {
    return pendingCancel;
  }

  public void setFolderId(long folderId) {
    this.folderId = folderId;
  }

  public void setCachePath(String path) {
    cachePath = path;
  }

  public void setLastScanTime(long newScanTime) {
    lastScanTime = newScanTime;
  }

  public void setPendingCancel(boolean pendingCancel) {
    this.pendingCancel = pendingCancel;
  }

  public byte[] getExcludedPathsInternal() {
    return excludedPathsInternal;
  }

  // Don't access these excluded paths outside of this class!!
  @NoColumn
  public Set<String> getExcludedPaths() {
    // Deserializes lazily: the set is built from the stored bytes on first access and then reused,
    // so later edits to it win over the bytes until the next serialize.
    if (excludedPaths != null)
      return excludedPaths;
    else if (excludedPathsInternal == null) {
      excludedPaths = null;
      return excludedPaths;
    } else {
      // deserialize
      deserializeAndSetExcludedPaths();
      return excludedPaths;
    }
  }

  public void setExcludedPathsInternal(byte[] excludedPathsInternal) {
    this.excludedPathsInternal = excludedPathsInternal;
    // Deserializing here keeps the live set in step with the bytes each time they are assigned,
    // replacing any unsaved edits to the set.
    deserializeAndSetExcludedPaths();
  }

  /**
   * Stores the absolute path, creating the live set if the entry was loaded without excluded
   * paths. The change reaches the DB only on the next insert or update.
   */
  public void addExcludedFile(File f) {
    // Goes through getExcludedPaths first so that stored exclusions are loaded before the new path
    // is added; assigning a fresh set directly would drop them on the next save.
    if (getExcludedPaths() == null)
      excludedPaths = new HashSet<String>();
    excludedPaths.add(f.getAbsolutePath());
  }

  public void removeExcludedFile(File f) {
    if (getExcludedPaths() != null)
      excludedPaths.remove(f.getAbsolutePath());
  }

  /**
   * Return whether this path is in an excluded directory, or the current directory itself is
   * excluded.
   */
  public boolean isFileExcluded(File f) {
    // Symlinks on Windows are always excluded
    if (Platform.isWindows())
      if (NativeHelper.isSymlink(f.getAbsolutePath()))
        return true;
    if (getExcludedPaths() == null)
      return false;
    // A file is excluded when any stored path relates to it by FileUtility.isChild(excluded,
    // file); for example, with /data/tmp stored, /data/tmp/a.txt is excluded when
    // isChild(/data/tmp, /data/tmp/a.txt) holds.
    for (String path : getExcludedPaths()) {
      if (FileUtility.isChild(new File(path), f)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return whether this path is excluded in the watched folder with the given folder id.
   */
  public static boolean isFileExcluded(long folderId, File f) {
    // Uses the cached folder-id lookup; for a folder with no watch row, every file counts as not
    // excluded.
    WatchedFolderInfo folderEntry = getByFolderId(folderId);
    if (folderEntry == null) {
      return false;
    } else {
      return folderEntry.isFileExcluded(f);
    }
  }

  public static WatchedFolderInfo getById(long id) {
    WatchedFolderInfo info = null;
    // A cache hit skips the database; a miss reads the row and caches it under both the row id and
    // its folder id, so a later getByFolderId finds it too.
    info = idCache.get(id);

    if (info != null) {
      return info;
    }

    info = read(WatchedFolderInfo.class, SQL.GET_WATCHED_FOLDER_INFO_BY_ID.prepared(),
        "Could not get watched folder", id);
    if (info != null) {
      idCache.put(id, info);
      folderIdCache.put(info.getFolderId(), info);
    }
    
    return info;
  }

  public static WatchedFolderInfo getByFolderId(long folderId) {
    WatchedFolderInfo info = null;
    info = folderIdCache.get(folderId);

    if (info != null) {
      return info;
    }

    info = read(WatchedFolderInfo.class, SQL.GET_WATCHED_FOLDER_INFO_BY_FOLDER_ID.prepared(),
        "Could not get watched folder", folderId);
    if (info != null) {
      idCache.put(info.getId(), info);
      folderIdCache.put(folderId, info);
    }

    return info;
  }

  public static WatchedFolderInfo getByCachePath(String cachePath) {
    if (cachePath == null) {
      return null;
    }
    return read(WatchedFolderInfo.class, SQL.GET_WATCHED_FOLDER_INFO_BY_CACHE_PATH.prepared(),
        "Could not get watched folder by path", cachePath);
  }
  
  public static boolean hasWatchedFolderInfo(String cachePath) {
    if (cachePath == null) {
      return false;
    }
    return getByCachePath(cachePath) != null;
  }
  
  public static boolean hasWatchedFolderInfo(long folderId) {
    return getByFolderId(folderId) != null;
  }

  public static List<WatchedFolderInfo> getAllWFIs() {
    List<WatchedFolderInfo> wtis = readList(WatchedFolderInfo.class, SQL.GET_ALL_WATCHED_FOLDERS
        .prepared(), "Could not fetch the watched folders");
    return wtis;
  }

  public static List<WatchedFolderInfo> getFoldersPendingCancel() {
    return readList(WatchedFolderInfo.class,
        SQL.GET_WATCHED_FOLDERS_PENDING_CANCEL.prepared(),
        "Could not get folders that are pending cancel");
  }

  /**
   * Reads only the path column, through DBServer directly, and returns strings rather than
   * WatchedFolderInfo objects.
   */
  public static List<String> getCachePaths() {
    DBServer dbServer = DBServer.getInstance();
    List<String> folderPaths = dbServer.readList(String.class, SQL.GET_ALL_WATCHED_FOLDER_PATHS
        .prepared(), "Could not fetch cache paths for the watched folders");
    return folderPaths;
  }
  
  @Override
  public boolean delete() {
    boolean ret = super.delete();
    if (ret) {
      folderIdCache.invalidate(getFolderId());
      idCache.invalidate(getId());
    }
    return ret;
  }
  
  @Override
  public boolean save() {
    boolean ret = super.save();
    if (ret) {
      folderIdCache.invalidate(getFolderId());
      idCache.invalidate(getId());
    }
    return ret;
  }

  public boolean insert() {
    // Writing the set into the byte column first is what lets excluded-path changes reach the
    // database.
    serializeExcludedPaths();
    return super.insert();
  }

  public boolean update() {
    serializeExcludedPaths();
    return super.update();
  }

  private void serializeExcludedPaths() {
    // A null set leaves excludedPathsInternal unchanged instead of serializing null.
    if (excludedPaths == null)
      return;
    excludedPathsInternal = AppUtil.serialize(excludedPaths);
  }

  private void deserializeAndSetExcludedPaths() {
    excludedPaths = (Set<String>) AppUtil.deserialize(excludedPathsInternal);
  }

}

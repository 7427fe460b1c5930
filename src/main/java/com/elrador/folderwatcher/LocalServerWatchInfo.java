/*
 * Stores one database row per local-server watch, pairing a watched folder's path on disk with the
 * id of its LocalServerFile. Lookups by row id and by LSF id share two ten-entry LRU caches. A
 * miss on either lookup reads the database and fills both caches, and a successful save or delete
 * drops the entry from both, so the next lookup rereads it. Lookups by cache path and the full
 * listing always go to the database.
 */
package com.elrador.folderwatcher;

import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.LRUCache;

import java.util.List;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * This is the class that handles metadata related to local server for each watch instance. It is
 * stored in a table in a database.
 * 
 */

public class LocalServerWatchInfo extends IdentifiableDatabaseObject {

  /**
   * Id of the LocalServerFile behind this watch; LSFolderWatcher resolves it with findByIdSafe
   * when it handles an event.
   */
  private long lsfId;
  
  /**
   * Absolute folder path on disk; validateFolder compares it with File.equals and
   * FileUtility.isChild to reject overlapping watches.
   */
  private String cachePath;
  private static LRUCache<Long, LocalServerWatchInfo> lsfIdCache = new LRUCache<Long, LocalServerWatchInfo>(10);
  private static LRUCache<Long, LocalServerWatchInfo> idCache = new LRUCache<Long, LocalServerWatchInfo>(10);

  protected static I18n i18n = I18nFactory.getI18n(LocalServerWatchInfo.class,
      "com.elrador.i18n.Messages");

  public LocalServerWatchInfo() {
  }

  public LocalServerWatchInfo(String cachePath, long lsfId) {
    setCachePath(cachePath);
    setLSFId(lsfId);
  }
  
  public String toString() {
    return "[LocalServerWatchInfo] id=" + getId() +
    		", lsfId=" + lsfId +
    		", cachePath=" + cachePath;
  }

  public long getLSFId() {
    return lsfId;
  }

  public String getCachePath() {
    return cachePath;
  }

  public void setLSFId(long id) {
    lsfId = id;
  }

  public void setCachePath(String path) {
    cachePath = path;
  }

  public static LocalServerWatchInfo getById(long id) {
    LocalServerWatchInfo wfi = null;
    
    wfi = idCache.get(id);
    if (wfi != null) {
      return wfi;
    }
    
    wfi = read(LocalServerWatchInfo.class, SQL.GET_LOCAL_SERVER_WATCH_INFO_BY_ID.prepared(),
        "Could not get watched folder", id);
    if (wfi != null) {
      idCache.put(id, wfi);
      lsfIdCache.put(wfi.getLSFId(), wfi);
    }
    
    return wfi;
  }

  /**
   * The value -2L is answered with null before the cache or the database is touched.
   */
  public static LocalServerWatchInfo getByLSFId(long lsfId) {
    if (lsfId == -2L){
      return null;
    }
    
    LocalServerWatchInfo wfi = null;
    
    wfi = lsfIdCache.get(lsfId);
    if (wfi != null) {
      return wfi;
    }
    
    wfi = read(LocalServerWatchInfo.class, SQL.GET_LOCAL_SERVER_WATCH_INFO_BY_FOLDER_ID
        .prepared(), "Could not get watched folder", lsfId);
    if (wfi != null) {
      idCache.put(wfi.getId(), wfi);
      lsfIdCache.put(lsfId, wfi);
    }
    
    return wfi;
  }

  /**
   * Not cached, so each call reads the database; a null path returns null without a query.
   */
  public static LocalServerWatchInfo getByCachePath(String cachePath) {
    if (cachePath == null) {
      return null;
    }
    return read(LocalServerWatchInfo.class, SQL.GET_LOCAL_SERVER_WATCH_INFO_BY_CACHE_PATH
        .prepared(), "Could not get watched folder by path", cachePath);
  }
  
  public static boolean hasLocalServerWatchInfo(String cachePath) {
    if (cachePath == null) {
      return  false; 
    }
    return getByCachePath(cachePath) != null;
  }
  
  public static boolean hasLocalServerWatchInfo(long lsfId) {
    return getByLSFId(lsfId) != null;
  }

  public static List<LocalServerWatchInfo> getAllLSWIs() {
    List<LocalServerWatchInfo> lswi = readList(LocalServerWatchInfo.class, SQL.GET_ALL_LOCAL_SERVER_WATCH_INFOS.prepared(),
        "Could not fetch the watched folders");
    return lswi;
  }
  
  @Override
  public boolean delete() {
    boolean ret = super.delete();
    if (ret) {
      lsfIdCache.invalidate(getLSFId());
      idCache.invalidate(getId());
    }
    return ret;
  }
  
  @Override
  public boolean save() {
    // The caches are invalidated rather than updated, so the next getById or getByLSFId rereads
    // the saved row under its current LSF id and row id.
    boolean ret = super.save();
    if (ret) {
      lsfIdCache.invalidate(getLSFId());
      idCache.invalidate(getId());
    }
    return ret;
  }
}

/*
 * Database record tying an iTunes persistent ID and a track ID to a file path, with static lookups
 * by each of the three. MusicFiletypeHandler uses the path lookup to get the persistent IDs it
 * passes to iTunes when fetching album art.
 */
package com.elrador.local.server.metadata.music;

import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.db.TimestampedDatabaseObject;

import java.io.File;
import java.util.List;

import net.sf.zalbetec.annotations.NoColumn;

public class PersistentMusicID extends TimestampedDatabaseObject {

  private String path = null;
  private String persistentID = null;
  private long trackID = -2;

  public static PersistentMusicID findMusicID(String persistentID) {
    return DBOps.read(PersistentMusicID.class,
                      SQL.GET_ITUNES_PERSISTENT_ID.prepared(),
                      "Could not find persistent id",
                      persistentID);
  }

  public static PersistentMusicID findMusicID(long trackID) {
    return DBOps.read(PersistentMusicID.class,
                      SQL.GET_ITUNES_PERSISTENT_ID_BY_TRACK.prepared(),
                      "Could not find persistent id",
                      trackID);
  }

  /**
   * Returns every row whose path equals the file's absolute path, as a list, since one path may
   * have several persistent IDs.
   */
  public static List<PersistentMusicID> findMusicIDs(File file) {
    return DBOps.readList(PersistentMusicID.class,
                          SQL.GET_ITUNES_PERSISTENT_ID_BY_PATH.prepared(),
                          "Could not find persistent id",
                          file.getAbsolutePath());
  }

  public PersistentMusicID() {
  }

  public PersistentMusicID(String persistentID, File file, long trackID) {
    this();
    setPersistentID(persistentID);
    setFile(file);
    setTrackID(trackID);
  }

  /**
   * Builds a fresh File from the stored path on each call, and returns null while no path is set.
   */
  @NoColumn public File getFile() {
      return (path != null ? new File(path) : null);
  }

  /**
   * Stores the absolute path, so a relative File is resolved against the current working directory
   * at call time; a null file throws NullPointerException.
   */
  @NoColumn public final void setFile(File file) {
    setPath(file.getAbsolutePath());
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPersistentID() {
    return persistentID;
  }

  public final void setPersistentID(String persistentID) {
    this.persistentID = persistentID;
  }

  public long getTrackID() {
    return trackID;
  }

  public final void setTrackID(long trackID) {
    this.trackID = trackID;
  }
}

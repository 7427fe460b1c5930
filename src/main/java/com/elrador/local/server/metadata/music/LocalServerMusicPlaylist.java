package com.elrador.local.server.metadata.music;

import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.db.TimestampedDatabaseObject;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.util.AppUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.zalbetec.annotations.NoColumn;

/*
  NOTE: if any of these playlist fields are changed (i.e. add/remove a variable, change the Doc type,
  etc), the structure may need to be changed in the ZLS Import utility:
    The Database definition is maintained via the .sql files located in db/

  Don't forget to MODIFY THE SCHEMA
 */
public class LocalServerMusicPlaylist extends TimestampedDatabaseObject {

    // TODO: move this value to a more global place?
    private final static int DEFAULT_LSF_PLAYLIST_LIMIT = 1300;

    /**
     * Soft-delete flag. delete() sets it instead of removing the row.
     */
    private boolean deleted = false; // denormalized field showing whether or not the object is deleted
    private String persistentID = null;
    private String name = null;
    private long lastDataModified = 0;
    // Deserialized list of music IDs
    private List<Long> playlist = null;

    // Serialized form of the playlist.
    private byte[] playlistRaw = null;

    private boolean dirtyPlaylist = false;

    // ----- beginning of static database manipulation methods -----

    public static LocalServerMusicPlaylist findPlaylist(String persistentID) {
        return DBOps.read(LocalServerMusicPlaylist.class,
                    SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_BY_PERSISTENT_ID.prepared(),
                    "Could not find playlist",
                    persistentID);
    }

    // ----- end of static database manipulation methods -----

    public LocalServerMusicPlaylist() {
    }

    /**
     * setPlaylist marks the new playlist dirty and fills the serialized form.
     */
    public LocalServerMusicPlaylist(String persistentID, String name, List<Long> playlist) {
        this();
        this.persistentID = persistentID;
        this.name = name;
        setPlaylist(playlist);
    }


    // ----- start setter/accessor methods -----

    public String getPersistentID() {
        return persistentID;
    }

    public final void setPersistentID(String persistentID) {
        // Only replacing an existing, different value marks the playlist dirty. The first
        // assignment from null does not.
        if (this.persistentID != null && !this.persistentID.equals(persistentID)) setDirtyPlaylist();
        this.persistentID = persistentID;
    }

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        if (this.name != null && !this.name.equals(name)) setDirtyPlaylist();
        this.name = name;
    }

    public long getLastDataModified() {
        return lastDataModified;
    }

    public void setLastDataModified(long lastDataModified) {
        this.lastDataModified = lastDataModified;
    }

    @NoColumn
    public void setDirtyPlaylist() {
        // Stored in seconds. Example: 5,500 ms gives 5.
        setLastDataModified(System.currentTimeMillis() / 1000);
        dirtyPlaylist = true;
    }

    @NoColumn
    public boolean getDirtyPlaylist() {
        return dirtyPlaylist;
    }

    //FIXME: Get LSF IDs instead
    @NoColumn
    public List<Long> getPlaylist() {
        // The deserialized list is cached. Without raw data an empty list is returned and not
        // cached.
        if (playlist != null) return playlist;
        else if (playlistRaw != null) {
            playlist = (List<Long>) AppUtil.deserialize(playlistRaw);
            return playlist;
        } else return Collections.emptyList();
    }

    /**
     * Translates the playlist first into PersitentMusicIDs, then to LSF ids
     *
     * @return playlist of LocalServerFile ids
     */
    @NoColumn
    public List<Long> getLocalServerFilePlaylist() {
        return getLocalServerFilePlaylist( 0 );
    }
    
    /**
     * Translates the playlist first into PersitentMusicIDs, then to LSF ids
     * @param limit of number of tracks to return, 0 for no limit
     * @return playlist of LocalServerFile ids
     */
    @NoColumn
    public List<Long> getLocalServerFilePlaylist( int limit )
    {
        List<Long> lsfTracks = new LinkedList<Long>();
        for(long musicID : getPlaylist())
        {
            // A limit of zero or less means no limit. The loop stops as soon as the limit is
            // reached.
            if( limit <= 0 || lsfTracks.size() < limit ) {
               // Entries whose music ID or file cannot be resolved are left out, so the result can
               // be shorter than the playlist.
               try {
                   PersistentMusicID pmid = PersistentMusicID.findMusicID(musicID);
                   LocalServerFile lsf =
                       LocalServerFileService.getInstance().findByFile(pmid.getFile(), true, false, true);
                   lsfTracks.add(lsf.getId());
               }
               catch (NullPointerException e) {
               }
            } else {
                break;
            }
        }
        return  lsfTracks;
    }

    @NoColumn
    public final void setPlaylist(List<Long> playlist) {
        // The list and its serialized form are replaced together, so both always describe the same
        // tracks.
        if (getPlaylist() == null || !getPlaylist().equals(playlist)) {
            setDirtyPlaylist();
            this.playlist = playlist;
            this.playlistRaw = AppUtil.serialize(this.playlist);
        }
    }

    public void setPlaylistRaw(byte[] playlistRaw) {
        // Only replacing existing raw data marks the playlist dirty, so the first load of the
        // column leaves it clean.
        if (this.playlistRaw != null) setDirtyPlaylist();
        this.playlistRaw = playlistRaw;
        if (this.playlist != null) {
            this.playlist = null;
            getPlaylist();
        }
    }

    public byte[] getPlaylistRaw() {
        return playlistRaw;
    }

    public boolean getDeleted()
    {
        return deleted;
    }

    public void setDeleted( boolean deleted )
    {
        if (this.deleted != deleted) setDirtyPlaylist();
        this.deleted = deleted;
    }

// ----- end of setter/accessor methods  -----
    /**
     * Get ElradorMediaServer required data
     *
     * @return map of required playlist fields
     */
    @NoColumn
    public Map<String, Object> getInfo() {
        return getInfo(false);
    }

    @NoColumn
    public Map<String, Object> getInfo(boolean limitTracks) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", getId());
        info.put("name", getName());
        info.put("last_modified", getLastModified());
        info.put("deleted", getDeleted());
        // Deleted playlists carry no tracks or truncated keys.
        if (!getDeleted()) {
            boolean truncated = false;
            // With limitTracks, at most 1300 file ids are returned.
            List<Long> tracks = limitTracks ? getLocalServerFilePlaylist(DEFAULT_LSF_PLAYLIST_LIMIT)
                                            : getLocalServerFilePlaylist();
            // Truncated is true whenever the count differs from the stored playlist. That includes
            // entries dropped because they could not be resolved.
            truncated = !(tracks.size() == getPlaylist().size());
            info.put("tracks", tracks);
            info.put("truncated", truncated);
        }
        return info;
    }

    @Override
    public boolean delete() {
        // Soft delete: the row is kept and updated with the deleted flag.
        setDeleted(true);
        return super.update();
    }
}

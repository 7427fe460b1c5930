/*
 * Stores a database record for a playlist: its name, a server ID, a sync state and a deletion
 * flag, plus two track lists that are each kept alongside a serialized byte form. Setting either
 * list re-serializes it, and setting either byte array deserializes it back into the list. Static
 * helpers read playlists by state or by name and state. findOrCreate merges an info map into an
 * existing or new playlist, skipping names that isBlocked rejects.
 */
package com.elrador.util.xml.itunes;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.APIHelper;
import com.elrador.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.zalbetec.annotations.NoColumn;

public class Playlist extends IdentifiableDatabaseObject {
    /**
     * The state is stored as the ordinal, so reordering these constants changes the meaning of
     * values already saved.
     */
    public enum State { 
        LOCAL_CHANGED   , 
        SYNCHRONIZED    , 
        SERVER_CHANGED
    }

    protected long                                 _serverID;
    protected int                                  _state;
    protected boolean                              _deleted;
    /**
     * These byte arrays are the serialized forms of the _rawTracks and _tracks lists, and the
     * paired setters keep each array and its list in step.
     */
    protected byte[]                               _internalRawTracks;
    protected byte[]                               _internalTracks;
    protected List<Map<String, Object>>            _rawTracks;
    protected List<Long>                           _tracks;
    private String                                 _name;
    
    /**
     * A server ID equal to this value means the playlist has no server-side counterpart, and
     * onServer tests for it.
     */
    public static long NO_SERVER_ID = -1L;

    /**
     * These names are blocked only for SERVER_CHANGED lookups; see isBlocked.
     */
    private static String[] syncBlockedPlaylists = new String[] {
        "iTunes DJ",   
        "Recently Added",
    };
    
    public Playlist() {
    }

    public Playlist(Map<String, Object> info) {
        this(info, State.LOCAL_CHANGED);
    }

    public Playlist(Map<String, Object> info, State state) {
        setInfo(info);
        setState(state.ordinal());
    }
    
    public Playlist(String name, long serverID, State state) {
        setName(name);
        setServerID(serverID);
	setState(state.ordinal());
    }

    /**
     * Equality and hashCode both depend only on the name. Two playlists with the same name are
     * equal even if their server ID, state or tracks differ.
     */
    public boolean equals(Object obj) {
       if (obj instanceof Playlist) {
            Playlist p = (Playlist)obj;
            return p.getName().equals(getName());
        }
        return false;
    }

    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * Sets the corresponding server id for the playlist, may be -1 if this playlist does not have a
     * corresponding server side playlist ID
     *
     * @param serverID  the server id
     */
    public void setServerID(long serverID) {
        this._serverID = serverID;
    }

    public long getServerID() {
        return this._serverID;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getName() {
        return this._name;
    }

    public int getState() {
        return _state;
    }

    public void setState(int state) {
        this._state = state;
    }
    
    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    public boolean getDeleted() {
        return _deleted;
    }
    
    @NoColumn
    public void setRawTracks(ArrayList<Map<String, Object>> rawTracks) {
        _rawTracks = rawTracks;
        _internalRawTracks = serializeRawTracks();
    }

    public void setInternalRawTracks(byte[] bytes) {
        _internalRawTracks = bytes;
        // Deserializes straight away, so getRawTracks matches the stored bytes; null bytes give a
        // null list.
        _rawTracks = deSerializeInternalRawTracks();
    }

    public void setTracks(List<Long> tracks) {
        _tracks = tracks;
        _internalTracks = serializeTracks();
    }

    public void setInternalTracks(byte[] bytes) {
        _internalTracks = bytes;
        _tracks = deSerializeInternalTracks();
    }
    
    @NoColumn
    public void setInfo(Map<String, Object> info) {
        // A missing name becomes "", a missing server_id becomes NO_SERVER_ID and a missing
        // deleted flag becomes false. The track values are cast to ArrayList, so any other list
        // type fails with a ClassCastException.
        setName(APIHelper.getValue(info, "name", ""));
        setRawTracks((ArrayList)info.get("rawTracks"));
        setTracks((ArrayList)info.get("tracks"));
        setServerID(APIHelper.getLongValue(info, "server_id", NO_SERVER_ID));
        setDeleted(APIHelper.getBooleanValue(info, "deleted", false));
    }
    
    @NoColumn
    public List<Map<String, Object>> getRawTracks() {
        return _rawTracks;
    }

    @NoColumn
    public List<Long> getTracks() {
        // The empty list created here is not serialized. _internalTracks keeps its previous value
        // until setTracks is called.
        if (_tracks == null) {
            _tracks = new ArrayList<Long>();
        }
        return _tracks;
    }

    public byte[] getInternalRawTracks() {
        return _internalRawTracks;
    }

    public byte[] getInternalTracks() {
        return _internalTracks;
    }

    public boolean onServer() {
        return (getServerID() != NO_SERVER_ID);
    }

    protected byte[] serializeRawTracks() {
        return AppUtil.serialize(_rawTracks);
    }
    
    protected byte[] serializeTracks() {
        return AppUtil.serialize(_tracks);
    }

    protected ArrayList<Map<String, Object>> deSerializeInternalRawTracks() {
        if (_internalRawTracks == null) {
            return null;
        }
        return (ArrayList<Map<String, Object>>)AppUtil.deserialize(_internalRawTracks);
    }
    
    protected ArrayList<Long> deSerializeInternalTracks() {
        if (_internalTracks == null) {
            return null;
        }
        return (ArrayList<Long>)AppUtil.deserialize(_internalTracks);
    }

    public static List<Playlist> getPlaylists(State state) {
        return DBServer.getInstance().readList(
            Playlist.class, SQL.GET_PLAYLISTS_BY_STATE.prepared(), "could not get synced playlists",
            state.ordinal());
    }

    public static Playlist getPlaylist(String pName, State state) {
        return DBServer.getInstance().read(
            Playlist.class, SQL.GET_PLAYLIST_BY_NAME_AND_STATE.prepared(), "could not get playlist " + pName,
            pName, state.ordinal());
    }
    
    public static Playlist findOrCreate(Map<String, Object> info, State state) {
        Playlist       playlist = null;
        String         name     = APIHelper.getValue(info, "name", "");
        // An empty or blocked name returns null without a database lookup. An existing match is
        // updated in memory only; this method writes nothing back.
        if (name.length() > 0 && !isBlocked(name, state)) {
            playlist = getPlaylist(name, state);
            if (playlist == null) {
                playlist = new Playlist(info, state);
            } else {
                playlist.setInfo(info);
            }
        }
        return playlist;
    }
    
    public static boolean isBlocked(String name, State state) {
        // For example, "Recently Added" is blocked for SERVER_CHANGED but not for LOCAL_CHANGED or
        // SYNCHRONIZED.
        if (state != State.SERVER_CHANGED) {
            return false;
        }
        for (String blockedName : syncBlockedPlaylists) {
            if (blockedName.equals(name)) {
                return true;
            }
        }
        return false;
    }
}

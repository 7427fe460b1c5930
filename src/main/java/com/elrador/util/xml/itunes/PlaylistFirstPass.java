package com.elrador.util.xml.itunes;

import com.elrador.util.xml.NonResolvingDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * First pass over an iTunes library plist: collects each synced playlist's name and its Track IDs
 * in order. It reads to the end of the document without throwing, so that the second pass can
 * run on the same parser.
 *
 * Depths: plist 1, library dict 2, its keys 3, a playlist dict 4, its keys and values 5, a
 * playlist item dict 6, its key and Track ID 7.
 */
public class PlaylistFirstPass extends NonResolvingDefaultHandler {

    private final Map<String, Map> playlists = new LinkedHashMap<String, Map>();
    private final Set<String> trackIds = new HashSet<String>();

    private final StringBuilder text = new StringBuilder();
    private int depth = 0;
    private String section = null;
    private String key = null;

    private String name;
    private String persistentId;
    private List<String> orderedTracks;

    /**
     * Playlist persistent ID (or name when it has none) to a map holding "name" and
     * "orderedTracks", the list of its Track IDs in play order.
     */
    public Map<String, Map> getPlaylistsWithOrderedTracks() {
        return playlists;
    }

    /**
     * Every Track ID that one of the playlists holds.
     */
    Set<String> getTrackIds() {
        return trackIds;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        depth++;
        text.setLength(0);
        if (depth == 4 && "Playlists".equals(section) && "dict".equals(qName)) {
            name = null;
            persistentId = null;
            orderedTracks = new ArrayList<String>();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString();
        if ("key".equals(qName)) {
            if (depth == 3) {
                section = value;
            } else {
                key = value;
            }
        } else if ("Playlists".equals(section)) {
            if (depth == 5 && "Name".equals(key) && "string".equals(qName)) {
                name = value;
            } else if (depth == 5 && "Playlist Persistent ID".equals(key) && "string".equals(qName)) {
                persistentId = value;
            } else if (depth == 7 && "Track ID".equals(key) && "integer".equals(qName)) {
                orderedTracks.add(value.trim());
            } else if (depth == 4 && "dict".equals(qName)) {
                addPlaylist();
            }
        }
        text.setLength(0);
        depth--;
    }

    private void addPlaylist() {
        if (name == null || !ITunesPlaylistReader.shouldSyncPlaylist(name)) {
            return;
        }
        Map<String, Object> playlist = new HashMap<String, Object>();
        playlist.put("name", name);
        playlist.put("orderedTracks", orderedTracks);
        playlists.put(persistentId != null ? persistentId : name, playlist);
        trackIds.addAll(orderedTracks);
    }
}

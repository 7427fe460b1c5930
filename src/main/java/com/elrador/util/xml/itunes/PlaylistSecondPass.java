package com.elrador.util.xml.itunes;

import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.NonResolvingDefaultHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Second pass over an iTunes library plist: keeps the fields of every track that a playlist of the
 * first pass holds. It throws FinishedProcessingException at the end of the plist.
 *
 * Depths: plist 1, library dict 2, its keys 3, the Tracks dict 3, a track's key and dict 4, the
 * track's keys and values 5.
 */
public class PlaylistSecondPass extends NonResolvingDefaultHandler {

    private final Set<String> wantedTrackIds;
    private final Map<String, Object> tracks = new HashMap<String, Object>();

    private final StringBuilder text = new StringBuilder();
    private int depth = 0;
    private String section = null;
    private String key = null;
    private Map<String, Object> track;

    public PlaylistSecondPass(PlaylistFirstPass firstPass) {
        wantedTrackIds = firstPass.getTrackIds();
    }

    /**
     * Track ID to that track's map of plist keys to values (Long for integers, Boolean for
     * true/false, the text otherwise).
     */
    public Map<String, Object> getTracksInAPlaylist() {
        return tracks;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        depth++;
        text.setLength(0);
        if (depth == 4 && "Tracks".equals(section) && "dict".equals(qName)) {
            track = new HashMap<String, Object>();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws FinishedProcessingException {
        if ("plist".equals(qName)) {
            throw new FinishedProcessingException();
        }
        String value = text.toString();
        if ("key".equals(qName)) {
            if (depth == 3) {
                section = value;
            } else if (depth == 5) {
                key = value;
            }
        } else if ("Tracks".equals(section)) {
            if (depth == 5 && track != null) {
                track.put(key, toValue(qName, value));
            } else if (depth == 4 && "dict".equals(qName)) {
                String trackId = String.valueOf(track.get("Track ID"));
                if (wantedTrackIds.contains(trackId)) {
                    tracks.put(trackId, track);
                }
                track = null;
            }
        }
        text.setLength(0);
        depth--;
    }

    private static Object toValue(String type, String value) {
        if ("integer".equals(type)) {
            try {
                return Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return value;
            }
        } else if ("true".equals(type) || "false".equals(type)) {
            return Boolean.valueOf(type);
        }
        return value;
    }
}

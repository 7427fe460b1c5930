/*
 * Reads an iTunes library XML file as a stream and hands each track and playlist to a delegate.
 * Each start tag clears the text buffer. Each start or end tag is then passed to nextState, a
 * state machine that moves mostly on the text of key elements. A track dict is collected into a
 * TrackInfo and reported when its end tag arrives, and playlists are collected the same way into a
 * PlaylistInfo. The counters and the library ID grow as parsing goes on, and the end of the plist
 * element stops the parse by throwing FinishedProcessingException.
 */
package com.elrador.util.xml.itunes;

import com.elrador.cache.FileCategory;
import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.NonResolvingDefaultHandler;

import java.io.File;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

/**
 * SAX handler that reads tracks and playlists from an iTunes library XML file
 * and passes them to an {@link ITunesPlaylistReaderDelegate}.
 */
public class LocalServerPlaylistHandler extends NonResolvingDefaultHandler {

    /**
     * The logger is looked up by a literal category string, so renaming or moving the class does
     * not change where its messages are logged.
     */
    protected final Log log = LogFactory.getLog("com.elrador.util.xml.itunes.LocalServerPlaylistHandler");

    /**
     * FIND_* states wait for a key start tag in one scope. FOUND_*_KEY states read the key text
     * when the key's end tag arrives. FOUND_KEY_* states wait for the value element's start tag,
     * and FOUND_VALUE_* states store the text when that value element ends.
     */
    private enum State {
        FIND_HIGH_LEVEL_KEY,        // DEFAULT mode
        FIND_TRACK_KEY,             // search for interesting track properties
        FIND_PLAYLIST_KEY,          // search for interesting playlist properties
        FIND_PLAYLIST_ITEMS_KEY,    // search for keys inside the playlist items array
        FOUND_HIGH_LEVEL_KEY,
        FOUND_TRACK_KEY,
        FOUND_PLAYLIST_KEY,
        FOUND_PLAYLIST_ITEMS_KEY,
        // for reading the iTunes persistent id
        FOUND_KEY_ITUNES_LIBRARY_PERSISTENT_ID,
        FOUND_KEY_TRACKS,
        FOUND_KEY_PLAYLISTS,
        FOUND_VALUE_ITUNES_LIBRARY_PERSISTENT_ID,
        // for reading track properties
        SEARCHING_FOR_TRACK_BEGIN,
        SEARCHING_FOR_PLAYLIST_BEGIN,
        FOUND_KEY_TRACK_ID,
        FOUND_KEY_TRACK_KIND,
        FOUND_KEY_TRACK_TIME,
        FOUND_KEY_TRACK_PERSISTENT_ID,
        FOUND_KEY_TRACK_LOCATION,
        FOUND_VALUE_TRACK_ID,
        FOUND_VALUE_TRACK_KIND,
        FOUND_VALUE_TRACK_TIME,
        FOUND_VALUE_TRACK_PERSISTENT_ID,
        FOUND_VALUE_TRACK_LOCATION,
        // for reading playlist properties
        FOUND_KEY_PLAYLIST_NAME,
        FOUND_KEY_PLAYLIST_PERSISTENT_ID,
        FOUND_KEY_PLAYLIST_ITEMS,
        FOUND_KEY_PLAYLIST_TRACK_ID,
        FOUND_VALUE_PLAYLIST_NAME,
        FOUND_VALUE_PLAYLIST_PERSISTENT_ID,
        FOUND_VALUE_PLAYLIST_TRACK_ID
    }

    /**
     * Holds the raw text values of the track dict being read. Numeric fields stay strings until
     * the dict closes, and any key that is absent stays null.
     */
    private class TrackInfo {
        String persistentID = null;
        String trackID = null;
        String location = null;
        String time = null;
        String kind = null;
        @Override
        public String toString() {
            return "Track PersistentID: " + persistentID + ", TrackID: " + trackID + ", Location: " + location +
                ", Time: " + time + ", Kind: " + kind;
        }
    }

    /**
     * Collects the playlist dict being read. tracks receives only the item IDs that parsed
     * successfully, and only for playlists that pass the sync check.
     */
    private class PlaylistInfo {
        String name = null;
        String persistentID = null;
        String currentTrackID = null;
        List<Long> tracks = new LinkedList<Long>();
        @Override
        public String toString() {
            return "Playlist Name: " + name + ", PersistentID: " + persistentID +
                ", Size: " + tracks.size() + ", CurrentTrackID: " + currentTrackID;
        }
    }

    private enum XMLEvent { START_ELEMENT, END_ELEMENT }

    /**
     * State shared across all SAX callbacks. An instance therefore holds one position in one
     * document and is not meant to be reused for a second parse.
     */
    private State currentState = State.FIND_HIGH_LEVEL_KEY;
    private TrackInfo currentTrack;
    private PlaylistInfo currentPlaylist;

    // stats
    private long totalPlaylists = 0L;
    private long totalTracks = 0L;
    private long totalMillisecondsOfPlay = 0L;
    private String iTunesPersistentID;

    private ITunesPlaylistReaderDelegate delegate = null;
    /**
     * Holds only the text seen since the most recent start tag, so at an end tag it contains the
     * value of a leaf element such as key, string or integer.
     */
    private StringBuffer characterBuffer = null;

    public LocalServerPlaylistHandler(ITunesPlaylistReaderDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @return the total number of songs parsed so far
     */
    public long getSongCount() {
        return totalTracks;
    }

    /**
     * @return the total hours of play of all songs parsed so far
     */
    public float getHoursOfPlay() {
        // Total Time values are summed as milliseconds, so dividing by 3,600,000 gives hours; for
        // example, 7,200,000 ms gives 2.0.
        float  hours = totalMillisecondsOfPlay / 3600000.0f;
        return hours;
    }

    /**
     * @return the total number of playlists parsed so far
     */
    public long getPlaylistCount() {
        return totalPlaylists;
    }
    
    public String getITunesLibraryID() {
        return iTunesPersistentID;
    }


    // DefaultHandler Interface

    /**
     * Called by the parser at the start of an xml element.
     *
     * Starts a new character buffer and advances the state machine.
     *
     * @param uri the uri
     * @param localName the localName
     * @param qName the qualified name of the element
     * @param attributes the attributes for this element
     * @throws FinishedProcessingException
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) 
                             throws FinishedProcessingException {
        // start a new character buffer
        characterBuffer = new StringBuffer();
        // Start tags carry no text. States that read chars act only on end events, and the empty
        // string matches none of the key names they test.
        nextState(XMLEvent.START_ELEMENT, qName, "");
    }

    @Override
    public void endElement(String uri, String localName, String qName) 
                         throws FinishedProcessingException {
        // Reaching the root end tag ends the whole parse by throwing, so the caller must treat
        // FinishedProcessingException as normal completion; for this tag the state machine never
        // runs.
        if ("plist".equals(qName)) {
            throw new FinishedProcessingException();
        } else {
            // The buffered text goes with the end event, which is when key and value states read
            // it.
            nextState(XMLEvent.END_ELEMENT, qName, characterBuffer.toString());
        }
    }

    @Override
    public void characters(final char[] ch,
                           final int start,
                           final int length) 
                           throws FinishedProcessingException {
        // SAX may deliver the text of one element in several chunks, so the chunks are appended
        // rather than replacing the buffer.
        characterBuffer.append(ch, start, length);
    }
    
    /**
     * A track with no Location is accepted. A track with a Location is accepted only if
     * FileCategory classifies it as Music; accepted tracks are counted, but only those with a
     * location reach the delegate.
     */
    private boolean isOurKind() {
        return currentTrack.location == null || com.elrador.cache.FileCategory.detectCategory(currentTrack.location) == FileCategory.Music;
    }

    /**
     * The actual parsing is a state machine, driven
     * mostly by the text of the key elements rather than
     * by the tags themselves.
     *
     * @param event {@link XMLEvent} start/end
     * @param tag the xml element type
     * @param chars the buffer of arriving character data
     * @throws FinishedProcessingException
     */
    private void nextState(XMLEvent event, String tag, String chars) 
                           throws FinishedProcessingException {
        try {
            switch (currentState) {
                case FIND_HIGH_LEVEL_KEY:
                    if ("key".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentState = State.FOUND_HIGH_LEVEL_KEY;
                    }
                    break;
                case FOUND_HIGH_LEVEL_KEY:
                    // Only three top-level keys are of interest. Any other key returns to the
                    // search, and the events of its value element then pass through
                    // FIND_HIGH_LEVEL_KEY without effect.
                    if ("Library Persistent ID".equals(chars)) {
                        currentState = State.FOUND_KEY_ITUNES_LIBRARY_PERSISTENT_ID;
                    } else if ("Tracks".equals(chars)) {
                        currentState = State.FOUND_KEY_TRACKS;
                    } else if ("Playlists".equals(chars)) {
                        currentState = State.FOUND_KEY_PLAYLISTS;
                    } else {
                        currentState = State.FIND_HIGH_LEVEL_KEY;
                    }
                    break;
                case FOUND_KEY_ITUNES_LIBRARY_PERSISTENT_ID:
                    if ("string".equals(tag)) {
                        currentState = State.FOUND_VALUE_ITUNES_LIBRARY_PERSISTENT_ID;
                    }
                    break;
                case FOUND_VALUE_ITUNES_LIBRARY_PERSISTENT_ID:
                    this.iTunesPersistentID = chars;
                    currentState = State.FIND_HIGH_LEVEL_KEY;
                    break;
                case FOUND_KEY_TRACKS:
                    // This step consumes the start tag of the outer Tracks dict. Because of this,
                    // the next dict start tag opens the first track and not the container.
                    currentState = State.SEARCHING_FOR_TRACK_BEGIN;
                    break;
                case FOUND_KEY_PLAYLISTS:
                    // Consumes the Playlists array start tag, so each following dict start is one
                    // playlist.
                    currentState = State.SEARCHING_FOR_PLAYLIST_BEGIN;
                    break;
                case SEARCHING_FOR_TRACK_BEGIN:
                    // Inside the Tracks dict, the key start and end events for each numeric track
                    // key fall through here unchanged, and only a dict start or end tag has an
                    // effect.
                    if ("dict".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentTrack = new TrackInfo();             
                        currentState = State.FIND_TRACK_KEY; 
                    } else if ("dict".equals(tag) && event == XMLEvent.END_ELEMENT) {
                        // End of Tracks dict, move on to playlists
                        currentState = State.FIND_HIGH_LEVEL_KEY;             
                    }
                    break;
                case SEARCHING_FOR_PLAYLIST_BEGIN:
                    if ("dict".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentPlaylist = new PlaylistInfo();             
                        currentState = State.FIND_PLAYLIST_KEY; 
                    } else if ("array".equals(tag) && event == XMLEvent.END_ELEMENT) {
                        // End of Playlists array, we are finished
                        currentState = State.FIND_HIGH_LEVEL_KEY;             
                    }
                    break;
                case FIND_TRACK_KEY:
                    if ("key".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentState = State.FOUND_TRACK_KEY;
                    } else if ("dict".equals(tag) && event == XMLEvent.END_ELEMENT) {
                        // End of this track dict, we have everything, move to search for the next track
                        if (isOurKind()) {
                            // Defaults used when a value is missing or fails to parse are a time
                            // of 0 and a track ID of -1. Both values are parsed in one try block,
                            // so if the ID fails (for example "abc"), the time is never parsed and
                            // stays 0.
                            long time = 0;
                            long trackId = -1L;
                            try {
                                if (currentTrack.trackID != null) {
                                    trackId = Long.parseLong(currentTrack.trackID);
                                }
                                if (currentTrack.time != null) {
                                    time = Long.parseLong(currentTrack.time);
                                }
                            } catch (Exception e) {
                                String msg = "Exception parsing longs in event " + event + " " + currentTrack;
                                // Parse failures are logged at debug level for tracks whose Kind
                                // contains "stream" (case-insensitive), and at warn level for all
                                // others. Either way the track is still reported with the
                                // defaults.
                                if (currentTrack.kind != null && currentTrack.kind.toLowerCase().contains("stream")) {
                                    // reduce the log noise for errors on streams, but preserve some trace of the exception
                                    log.debug(msg, e);
                                } else {
                                    log.warn(msg, e);
                                }
                            }
                            
                            if (currentTrack.location != null) {
                                delegate.saveITunesTrack(currentTrack.persistentID, new File(currentTrack.location), trackId);
                            }

                            // The counters include accepted tracks that have no location, even
                            // though those were not sent to the delegate.
                            totalMillisecondsOfPlay += time;
                            ++totalTracks;
                        }
                        
                        currentState = State.SEARCHING_FOR_TRACK_BEGIN;             
                    }
                    break;
                case FIND_PLAYLIST_KEY:
                    if ("key".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentState = State.FOUND_PLAYLIST_KEY;
                    } else if ("dict".equals(tag) && event == XMLEvent.END_ELEMENT) {
                        // End of this playlist dict, we have everything, move to search for the next playlist
                        delegate.saveITunesPlaylist(currentPlaylist.name, currentPlaylist.persistentID, currentPlaylist.tracks);
                        ++totalPlaylists;
                        currentState = State.SEARCHING_FOR_PLAYLIST_BEGIN;             
                    }
                    break;
                case FOUND_TRACK_KEY:
                    // Keys are matched exactly and case-sensitively. A key that is not listed
                    // returns to FIND_TRACK_KEY, and that key's value element then passes through
                    // without effect.
                    if ("Track ID".equals(chars)) {
                        currentState = State.FOUND_KEY_TRACK_ID;
                    } else if ("Kind".equals(chars)) {
                        currentState = State.FOUND_KEY_TRACK_KIND;
                    } else if ("Total Time".equals(chars)) { 
                        currentState = State.FOUND_KEY_TRACK_TIME;
                    } else if ("Persistent ID".equals(chars)) { 
                        currentState = State.FOUND_KEY_TRACK_PERSISTENT_ID;
                    } else if ("Location".equals(chars)) {
                        currentState = State.FOUND_KEY_TRACK_LOCATION;
                    } else {
                        // Not interested, just continue to find a key
                        currentState = State.FIND_TRACK_KEY;
                    }
                    break;
                case FOUND_KEY_TRACK_ID:
                    // This accepts the integer start tag without checking the event type, because
                    // the key end tag that came before has already been consumed by
                    // FOUND_TRACK_KEY.
                    if ("integer".equals(tag)) {
                        currentState = State.FOUND_VALUE_TRACK_ID;
                    }
                    break;
                case FOUND_VALUE_TRACK_ID:
                    currentTrack.trackID = chars;
                    currentState = State.FIND_TRACK_KEY;
                    break;
                case FOUND_KEY_TRACK_KIND:
                    if ("string".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentState = State.FOUND_VALUE_TRACK_KIND;
                    }
                    break;
                case FOUND_VALUE_TRACK_KIND:
                    currentTrack.kind = chars;
                    currentState = State.FIND_TRACK_KEY;
                    break;
                case FOUND_KEY_TRACK_TIME:
                    if ("integer".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentState = State.FOUND_VALUE_TRACK_TIME;
                    }
                    break;
                case FOUND_VALUE_TRACK_TIME:
                    currentTrack.time = chars;
                    currentState = State.FIND_TRACK_KEY;
                    break;
                case FOUND_KEY_TRACK_PERSISTENT_ID:
                    if ("string".equals(tag)) {
                        currentState = State.FOUND_VALUE_TRACK_PERSISTENT_ID;
                    }
                    break;
                case FOUND_VALUE_TRACK_PERSISTENT_ID:
                    currentTrack.persistentID = chars;
                    currentState = State.FIND_TRACK_KEY;
                    break;
                case FOUND_KEY_TRACK_LOCATION:
                    if ("string".equals(tag)) {
                        currentState = State.FOUND_VALUE_TRACK_LOCATION;
                    }
                    break;
                case FOUND_VALUE_TRACK_LOCATION:
                    // The raw string is kept first, so if it cannot be parsed as a URI the
                    // location stays as the original text and is later used as a file path as-is.
                    currentTrack.location = chars;
                    URI uri = null;
                    try {
                        uri = new URI(currentTrack.location);
                    } catch (Exception e) {
                        log.debug("Badly formed URI in event " + event + " " + currentTrack, e);
                        if (currentTrack.location != null && currentTrack.location.startsWith("://", 0)) {
                            try {
                                currentTrack.location = "file" + currentTrack.location;
                                uri = new URI(currentTrack.location);
                                log.debug("Repaired badly formed URI in event " + event + ": " + currentTrack.location);
                            } catch (Exception e2) {
                                log.debug("Unable to repair badly formed URI in event " + event + ": " + currentTrack.location, e2);
                            }
                        }
                    }
                    if (null != uri && null != uri.getPath()) {
                        currentTrack.location = new File(uri.getPath()).getAbsolutePath();
                    } else if (null != uri) {
                        log.info("Null Track Path in event " + event + ".  URI: " + uri + " " + currentTrack);
                    } else {
                        log.info("Null Track URI in event " + event + ". " + currentTrack);
                    }
                    currentState = State.FIND_TRACK_KEY;
                    break;
                case FIND_PLAYLIST_ITEMS_KEY:
                    // Each playlist item is a small dict holding a Track ID key, and the end tags
                    // of those dicts are ignored here. Only the end tag of the items array returns
                    // to reading playlist keys.
                    if ("key".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentState = State.FOUND_PLAYLIST_ITEMS_KEY;
                    } else if ("array".equals(tag) && event == XMLEvent.END_ELEMENT) {
                        currentState = State.FIND_PLAYLIST_KEY;
                    }
                    break;
                case FOUND_PLAYLIST_KEY:
                    if ("Name".equals(chars)) {
                        currentState = State.FOUND_KEY_PLAYLIST_NAME;
                    } else if ("Playlist Persistent ID".equals(chars)) { 
                        currentState = State.FOUND_KEY_PLAYLIST_PERSISTENT_ID;
                    } else if ("Playlist Items".equals(chars)) {
                        currentState = State.FOUND_KEY_PLAYLIST_ITEMS;
                    } else {
                        // Not interested, just continue to find a key
                        currentState = State.FIND_PLAYLIST_KEY;
                    }
                    break;
                case FOUND_PLAYLIST_ITEMS_KEY:
                    if ("Track ID".equals(chars)) {
                        currentState = State.FOUND_KEY_PLAYLIST_TRACK_ID;
                    } else {
                        currentState = State.FIND_PLAYLIST_ITEMS_KEY;
                    }
                    break;
                case FOUND_KEY_PLAYLIST_NAME:
                    if ("string".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentState = State.FOUND_VALUE_PLAYLIST_NAME;
                    }
                    break;
                case FOUND_VALUE_PLAYLIST_NAME:
                    currentPlaylist.name = chars;
                    currentState = State.FIND_PLAYLIST_KEY;
                    break;
                case FOUND_KEY_PLAYLIST_PERSISTENT_ID:
                    if ("string".equals(tag) && event == XMLEvent.START_ELEMENT) {
                        currentState = State.FOUND_VALUE_PLAYLIST_PERSISTENT_ID;
                    }
                    break;
                case FOUND_VALUE_PLAYLIST_PERSISTENT_ID:
                    currentPlaylist.persistentID = chars;
                    currentState = State.FIND_PLAYLIST_KEY;
                    break;
                case FOUND_KEY_PLAYLIST_ITEMS:
                    currentState = State.FIND_PLAYLIST_ITEMS_KEY;
                    break;
                case FOUND_KEY_PLAYLIST_TRACK_ID:
                    if ("integer".equals(tag)) {
                        currentState = State.FOUND_VALUE_PLAYLIST_TRACK_ID;
                    }
                    break;
                case FOUND_VALUE_PLAYLIST_TRACK_ID:
                    currentPlaylist.currentTrackID = chars;
                    
                    // add track, if we care about this playlist
                    try {
                        // The name is tested when each item is read. Items are kept only if the
                        // Name key came before Playlist Items in the dict and shouldSyncPlaylist
                        // accepts that name.
                        if (currentPlaylist.name != null && ITunesPlaylistReader.shouldSyncPlaylist(currentPlaylist.name)) {
                            currentPlaylist.tracks.add(Long.parseLong(currentPlaylist.currentTrackID));
                        }
                    } catch (Exception e) {
                        // An item ID that is not a number is logged and skipped, and the rest of
                        // the playlist is still read.
                        log.warn("Exception adding track to playlist in event " + event + ". " + currentPlaylist, e);
                    }
                    // Cleared so that each item ID is parsed only from its own integer element.
                    currentPlaylist.currentTrackID = null;
                    currentState = State.FIND_PLAYLIST_ITEMS_KEY;
                    break;
            }
        } catch (Exception e) {
            // Any failure in a step, including an exception from the delegate, is logged with the
            // current track and playlist and then rethrown unchecked, which aborts the parse.
            String s = "Exception in Playlist Handler, Event=" + event + ", tag=" + tag + ", chars=" + chars + ", currentTrack=" + (currentTrack) + ", currentPlaylist=" + (currentPlaylist);
            log.warn(s, e);
            throw new RuntimeException(s, e);
        }
    }
}

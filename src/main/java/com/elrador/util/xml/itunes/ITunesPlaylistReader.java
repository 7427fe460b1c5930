package com.elrador.util.xml.itunes;

import com.elrador.configuration.AppSettings;
import com.elrador.util.FileUtility;
import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * This is a process-wide singleton over the iTunes library XML. The counts are cached, and -1 (or
 * a null root set) means not yet computed.
 */
public class ITunesPlaylistReader {
	
	private Log log = LogFactory.getLog(ITunesPlaylistReader.class);
	
	// Forcing this to be a singleton because it's very memory intensive and we should never have
	// more than one being processed at a time anyway
	private static ITunesPlaylistReader _instance = null;
	private final SAXParserFactory _factory;	
	
	private long _songCount;
	private long _playlistCount;	
	private float _hoursOfPlay;
	private Set<File> _songRoots;
	
	private String iTunesLibraryID = null;

	
    /**
     * Names of the categories and playlists that end up as one of the default, generated
     * playlists. This lists the playlists found at the top level of the iTunes folder view
     * (i.e, the category folders like Library, Genius and Music) as well as the specific
     * playlists found under any of those folders.
     * 
     * If iTunes generates a new "top level" folder/category that ends up including one of the playlists
     * captured in this list, they'll get imported to the ZumoCloud app! It'd be nice if we could
     * capture the ID of those library categories from iTunes so that we don't risk them changing language,
     * but that may not be possible.
     */
    private static final Set<String> ITUNES_CATEGORIES_AND_GENERATED_PLAYLISTS = new HashSet<String>() {{
    	
    	// You have to add all the items persistently, so you'll know when at least one of these new
    	// playlist folders/playlists gets added by iTunes and can then check against it.    	
    	add("Library");
    	add("Music");	    	
    	add("Movies");    	
    	add("TV Shows");
        // The generated playlists are only skipped outside the Virga app.
        if (!AppSettings.isVirgaApp()) {
            // AppSettings.isVirgaApp() is read once, when this class loads. Under Virga, these
            // generated playlists are synced.
            add("Genius");
            add("iTunes DJ");
            add("Music Videos");
            add("Recently Added");
            add("Recently Played");
            add("Top 25 Most Played");
        	add("Classical Music");    	
        	add("90's Music");    	
        	add("00's Music");    	
        }
    }};
    
    /**
     * Returns true if the playlist name provided isn't one of the default, generated playlists
     * found in iTunes.
     * @param playlistName
     * @return true if we should sync this playlist, false otherwise
     */
    public static boolean shouldSyncPlaylist(String playlistName) {
    	// This is an exact, case-sensitive name match, so a user playlist that happens to be named
    	// "Music" is skipped too.
    	return !ITUNES_CATEGORIES_AND_GENERATED_PLAYLISTS.contains(playlistName); 
    }
	
	
	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public synchronized static ITunesPlaylistReader getInstance()
	{
		if (null == _instance)
		{
			_instance = new ITunesPlaylistReader();
		}
		return _instance;
	}
	
	
	private ITunesPlaylistReader()
	{
		_factory = SAXParserFactory.newInstance();
		_factory.setValidating(false);
		// -1 tells the getters that no parse has stored a value yet.
		_playlistCount = -1;
		_songCount = -1;
		_hoursOfPlay = -1;
		_songRoots = null;			
	}
	
	
    public long getSongCount()
    {    	
    	//  since we're calling calculateSongcountAndHoursOfPlay(), which may update _songCount
    	//	we want to check again, or we'll return the stale value.
    	if (-1 == _songCount)
   		{
    		calculateSongCountAndHoursOfPlay();
		}
    	// If the parse fails or the file is missing, the value stays -1. Every later call parses
    	// again, and Math.max reports 0.
    	return Math.max(0, _songCount);
    }
    
    public long getPlaylistCount()
    {
    	//  since we're calling calculateSongcountAndHoursOfPlay(), which may update _playlistCount
    	//	we want to check again, or we'll return the stale value.
    	if (-1 == _playlistCount)
    	{
    		calculateSongCountAndHoursOfPlay();
    	}
    	return Math.max(0, _playlistCount);
    }
    
    public float getHoursOfPlay()
    {
    	//  since we're calling calculateSongcountAndHoursOfPlay(), which may update _hoursOfPlay
    	//	we want to check again, or we'll return the stale value.
    	if (-1 == _hoursOfPlay)
    	{
    		calculateSongCountAndHoursOfPlay();
    	}
    	return Math.max(0F, _hoursOfPlay);
    }
    
    public Set<File> getSongRoots()
    {
    	if (null == _songRoots)
    	{
    		calculateSongCountAndHoursOfPlay();
    	}
    	// When no parse has stored roots, a new empty set is returned each time. The local-server
    	// parse updates the counts but never the roots.
    	return (null != _songRoots) ? _songRoots : new HashSet<File>();
    }
	
	public synchronized void calculateSongCountAndHoursOfPlay() {
		// Parse XML and count songs, playlists and hours of play
		SongCountAndHoursOfPlayHandler handler = new SongCountAndHoursOfPlayHandler();
		File iTunesXML = AppSettings.getITunesXML();
		if (null != iTunesXML && iTunesXML.exists())
		{
			try {
	
				SAXParser parser = _factory.newSAXParser();
				// The handler ends the parse by throwing. Only that path stores results, so a
				// parse that returns normally leaves the previous values untouched.
				parser.parse(iTunesXML, handler);
				
			} catch (FinishedProcessingException e) {
				
				// Save the counts
				_songCount = handler.getSongCount();
				_hoursOfPlay = handler.getHoursOfPlay();
				_playlistCount = handler.getPlaylistCount();
				_songRoots = handler.getSongRoots();
				
			} catch (SAXException e) {
	
				log.error("Error processing iTunes XML", e);
	
			} catch (IOException e) {
	
				log.error("Error processing iTunes XML", e);
	               
			} catch (ParserConfigurationException e) {
	
				log.error("Error processing iTunes XML", e);
			}
		}
	}
    
	/**
	 * Strict comparison: a timestamp equal to the file's modification time means no changes. A
	 * missing file also means no changes.
	 */
	public boolean hasChanges(long lastChangeTimestamp) {
		File iTunesXML = AppSettings.getITunesXML();
		if (null != iTunesXML && iTunesXML.exists()) {
			long iTunesLibModTime = iTunesXML.lastModified(); 
			return (iTunesLibModTime > lastChangeTimestamp);
		}
		return false;
	}
	
	public long getLastChangeTimestamp() {
		File iTunesXML = AppSettings.getITunesXML();
		if (null != iTunesXML && iTunesXML.exists()) {
			return iTunesXML.lastModified();
		}
		// 0 when the library file is missing, so any real modification time compares as newer.
		return 0;
	}
	
	public synchronized List<Map<String,Object>> getZumoDrivePlaylists() throws SAXException, IOException {
            // Parse iTunes lib xml and create a data structure which has the id and name of the playlists,
            // and then an id list of all the songs in that playlist (in their order)

            File library = AppSettings.getITunesXML();
            if (library == null || !library.exists()) {
                return Collections.emptyList();
            }
            
            // The second pass is built from the first pass's results, and both passes run in
            // sequence on one SAXParser.
            PlaylistFirstPass parser = new PlaylistFirstPass();
            PlaylistSecondPass tracksParser = null;
            
            try {
                SAXParser saxParser = _factory.newSAXParser();
                
                saxParser.parse(library, parser);
                tracksParser = new PlaylistSecondPass(parser);
                saxParser.parse(library, tracksParser);
                
            } catch (FinishedProcessingException e) {
                
                // unfortunately, in order to save memory, we have to strip from playlists anything other
                // than tracks and name (because we get the details about the track through the second parser). 
                // we should fix this b/c it means that the map we get here would be _very_ big in the real world.
                Map<String,Map> playlists = parser.getPlaylistsWithOrderedTracks();
                Map<String,Object> tracks = tracksParser.getTracksInAPlaylist();
                List<Map<String,Object>> ret = new ArrayList<Map<String,Object>>();
                
                for (Map.Entry<String, Map> tit : playlists.entrySet()) {
                    Map trackValue = (Map)tit.getValue();
                    Map<String,Object> trackInfo = new HashMap<String,Object>();
                    
                    // overall, we want to send other metadata about the playlist
                    // here -- enough to at least show on an index page, and the
                    // relative path from itunes music folder to the info.rawTracks
                    List<Map<String,Object>> playlist = new ArrayList<Map<String,Object>>();
                    List<String> orderedIds = (List<String>)trackValue.get("orderedTracks");
                                        
                    // IDs without a track entry are logged and dropped, so a playlist can come out
                    // shorter than its ID list.
                    for (String j : orderedIds) {
                        Map<String,Object> track = (Map<String,Object>)tracks.get(j);
                        if (null != track) {
                            playlist.add(track);
                        } else {
                            log.error("***************Got a null value for trackInfo");
                        }
                    }
                    
                    // Each entry holds "rawTracks", the track maps in playlist order, and "name".
                    trackInfo.put("rawTracks", playlist);
                    trackInfo.put("name", trackValue.get("name"));
                    ret.add(trackInfo);
                }
                
                return ret;
            } catch (ParserConfigurationException e) {
                log.error("Error processing iTunes XML", e);
            }
            
            return Collections.emptyList(); 
	}
        
        public String getITunesLibraryID() {
            return iTunesLibraryID;
        }
	
	
    public boolean readAndParseItunesXmlForLocalServer(ITunesPlaylistReaderDelegate itunesPlaylistReaderDelegate) throws FileNotFoundException, SAXException, IOException {
        File iTunesXML = AppSettings.getITunesXML();
        return readAndParseItunesXmlForLocalServer(itunesPlaylistReaderDelegate, iTunesXML);
    }
    
    /**
     * Synchronized with the other parse methods, so only one full parse of the library runs at a
     * time on the singleton.
     */
    private synchronized boolean readAndParseItunesXmlForLocalServer(ITunesPlaylistReaderDelegate itunesPlaylistReaderDelegate, File iTunesXML) throws FileNotFoundException, SAXException, IOException {
    	boolean success = false;
        if (iTunesXML == null || !iTunesXML.exists()) {
            throw new FileNotFoundException("iTunes XML file " + iTunesXML + " does not exist!");
        }
        
        // Parsing a temporary copy keeps later writes to the library file out of this parse.
        File tmp = File.createTempFile("Zumo-iTunes", "xml");
        boolean copied = false;
        try {
            FileUtility.copy(iTunesXML, tmp);
            
            if(!tmp.exists()) {
                throw new FileNotFoundException("Could not copy contents of  " + iTunesXML);
            }
            copied = true;
        } finally {
            if (!copied) {
                FileUtility.delete(tmp);
            }
        }
        
        log.info("Processing iTunes XML File: " + iTunesXML);
        
        // TODO: incapsulate into single call
        
        // Build tracks
        LocalServerPlaylistHandler handler = new LocalServerPlaylistHandler(itunesPlaylistReaderDelegate);
        
        // To avoid false positives in the iTunes cleanup logic we are using the iTunes XML modification time
        // instead of current system time. 
        long xmlCacheUpdateTime = Math.min(iTunesXML.lastModified(), System.currentTimeMillis());
        SAXParser parser = null;
        try {
          // Parse the copied XML, handing tracks and playlists to the delegate
          parser = _factory.newSAXParser();
          parser.parse(tmp, handler);
        } catch (FinishedProcessingException e) {
          iTunesLibraryID = handler.getITunesLibraryID();
          // The cache cleanup runs only after a parse that completed. It uses the capped
          // modification time rather than the current time.
          itunesPlaylistReaderDelegate.cleanupITunesCache(xmlCacheUpdateTime);
          log.info("Finished processing iTunes XML");
          _songCount = handler.getSongCount();
          _hoursOfPlay = handler.getHoursOfPlay();
          _playlistCount = handler.getPlaylistCount();
          success = true;
        } catch (ParserConfigurationException e) {
          log.error("Error processing iTunes XML", e);
        } finally {
          if (parser != null) {
              parser.reset();
          }
          // The temporary copy is deleted on every path, including SAX and IO exceptions that
          // propagate.
          FileUtility.delete(tmp);
        }
        // false when the parse returned without finishing or the parser could not be configured.
        return success;
    }
    
    /**
     * A manual harness that parses a fixed path with a delegate that only prints.
     */
    public static void main(String args[]) {

    	File plist = new File("/Users/example/Documents/Playlists/iTunes.plist");
    	
    	ITunesPlaylistReader i = ITunesPlaylistReader.getInstance();
    	ITunesPlaylistReaderDelegate sh = new ITunesPlaylistReaderDelegate() {

    		public boolean cleanupITunesCache(long lastUpdateTime) {
    			System.err.println("Cleanup iTunes Cache: " + lastUpdateTime);
    			return true;
    		}

			public void saveITunesPlaylist(String name, String persistentID, List<Long> trackIDs) {
				System.err.println("Save iTunes Playlist: " + name);
			}

			public void saveITunesTrack(String artist, File path, long trackID) {
				System.err.println("Save iTunes Track: " + path);
			}
    		
    	};
        try {
			i.readAndParseItunesXmlForLocalServer(sh, plist);
		} catch (Exception se) {
			System.err.println("Exception parsing playlist " + plist);
			se.printStackTrace();
		}
    }
    
}

/*
 * Callbacks that receive parsed iTunes tracks and playlists, plus a cache cleanup call given the
 * library's timestamp.
 */
package com.elrador.util.xml.itunes;

import java.io.File;
import java.util.List;

public interface ITunesPlaylistReaderDelegate {
	boolean cleanupITunesCache(long lastUpdateTime);
	void saveITunesTrack(String persistentID, File path, long trackID);
	void saveITunesPlaylist(String name, String id, List<Long> trackIDs);
}

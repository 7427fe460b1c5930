/*
 * Counts audio tracks, sums their play time and counts playlists in an iTunes-style plist as SAX
 * streams it, and gathers folders that hold the counted songs. Each SAX callback records the event
 * type and the element name or text in shared fields, then calls nextState. nextState is a state
 * machine that steps from a key's text to the value element after it. A track is judged once its
 * Location value is read, using the Kind and Total Time read earlier in the same dict. The closing
 * plist element throws FinishedProcessingException, so the parse ends with that exception rather
 * than normally.
 */
package com.elrador.util.xml.itunes;

import com.elrador.configuration.AppSettings;
import com.elrador.util.FileUtility;
import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.NonResolvingDefaultHandler;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

public class SongCountAndHoursOfPlayHandler extends NonResolvingDefaultHandler {
	/**
	 * Current step of the state machine; every callback moves it forward through nextState.
	 */
	private State _currentState = State.START;
	private EventType _eventType;
	private String _qName;
	/**
	 * Holds only the latest characters chunk and is not cleared on element starts, so later events
	 * still see the last text read.
	 */
	private String _characters = "";

	/**
	 * Per-track values, kept as text and cleared in SEARCHING_FOR_NEXT_SONG when the track's dict
	 * ends.
	 */
	private String _currentTotalTime, _currentKind;
	private String _currentTrackLocation;

	private long _totalTracks;
	private long _totalMillisecondsOfPlay;
	private long _playlistCount;

	/**
	 * Folders that together cover every counted song file; aggregateSong widens or adds entries.
	 */
	private Set<File> _songRoots;

	/**
	 * Shared by all instances and built once, on first use, by disallowedRoots.
	 */
	private static Set<File> _cachedDisallowedRoots = null;

	public SongCountAndHoursOfPlayHandler() {
		_qName = "";
		_currentTotalTime = "";
		_currentKind = "";
		_totalTracks = 0;
		_playlistCount = 0;
		_totalMillisecondsOfPlay = 0;
		_songRoots = new HashSet<File>();
	}

	public long getSongCount() {
		return _totalTracks;
	}

	public float getHoursOfPlay() {
		// Milliseconds to hours, for example 5,400,000 ms gives 1.5.
		return _totalMillisecondsOfPlay / 3600000.0f;
	}

	public long getPlaylistCount() {
		return _playlistCount;
	}

	public Set<File> getSongRoots()
	{
		// Returns the live set, so further parsing with this handler changes what the caller
		// holds.
		return _songRoots;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws FinishedProcessingException {
		_eventType = EventType.END_ELEMENT;
		_qName = qName;

		// The closing plist tag ends the document, so parsing is cut short here and nextState is
		// not run.
		if (_qName.equals("plist") && _eventType == EventType.END_ELEMENT) {
			throw new FinishedProcessingException();
		}

		nextState();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws FinishedProcessingException {
		_eventType = EventType.START_ELEMENT;
		_qName = qName;

		nextState();
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws FinishedProcessingException {
		_eventType = EventType.CHARACTERS;
		// SAX may split one text node into several chunks; only this chunk is kept, and the
		// READING_* states join the rest.
		_characters = new String(ch, start, length);

		nextState();
	}

	private void nextState() throws FinishedProcessingException {
		switch (_currentState) {
		case START:
			// The key's start moves on; its text arrives in the next characters event, which
			// FOUND_KEY reads.
			if (_qName.equals("key") && _eventType == EventType.START_ELEMENT) {
				_currentState = State.FOUND_KEY;
			}
			break;

		case FOUND_KEY:
			// Any other key text leaves the state at FOUND_KEY, so a later matching key is still
			// picked up.
			if (_characters.equals("Total Time")) {
				_currentState = State.FOUND_TOTAL_TIME;
			} else if (_characters.equals("Kind")) {
				_currentState = State.FOUND_KIND;
			} else if (_characters.equals("Playlist Items")) {
				// Each Playlist Items key counts one playlist; events are then ignored until an
				// array end tag.
				_playlistCount++;
				_currentState = State.FOUND_PLAYLISTS;
			} else if (_characters.equals("Location")) {
				_currentState = State.FOUND_TRACK_LOCATION_KEY;
			}
			break;

		case FOUND_PLAYLISTS:
			if (_qName.equals("array") && _eventType == EventType.END_ELEMENT) {
				_currentState = State.START;
			}
			break;

		case FOUND_KIND:
			// Text such as whitespace before the string element is ignored; the value is taken
			// only after the string starts.
			if (_qName.equals("string") && _eventType == EventType.START_ELEMENT) {
				_currentState = State.FOUND_KIND_STRING;
			}
			break;

		case FOUND_KIND_STRING:
			if (_eventType == EventType.CHARACTERS) {
				_currentKind = _characters;
				_currentState = State.READING_KIND_VALUE;
			} else {
				_currentState = State.FOUND_KIND_STRING;
			}
			break;

		case READING_KIND_VALUE:
			if (_eventType == EventType.CHARACTERS) {
				// Later chunks are appended; the first non-text event, the closing string tag,
				// ends the value.
				_currentKind = _currentKind + _characters;
				_currentState = State.READING_KIND_VALUE;
			} else {
				_currentState = State.SAVED_KIND_VALUE;
			}
			break;

		case SAVED_KIND_VALUE:
			if (_qName.equals("key") && _eventType == EventType.START_ELEMENT) {
				_currentState = State.START;
			}
			break;

		case FOUND_TRACK_LOCATION_KEY:
			// This matches the element name on any event type, because characters events keep the
			// last element name.
			if (_qName.equals("string")) {
				_currentState = State.FOUND_TRACK_LOCATION_VALUE;
			} else {
				_currentState = State.FOUND_TRACK_LOCATION_KEY;
			}
			break;

		case FOUND_TRACK_LOCATION_VALUE:
			_currentTrackLocation = _characters;
			_currentState = State.READING_TRACK_LOCATION_VALUE;
			break;

		case READING_TRACK_LOCATION_VALUE:
			if (_eventType == EventType.CHARACTERS) { // more text left?
				_currentTrackLocation = _currentTrackLocation + _characters;
				_currentState = State.READING_TRACK_LOCATION_VALUE;
			} else {
				URI uri = null;

				try {
					uri = new URI(_currentTrackLocation);
				} catch (Exception e) {
					if (_currentTrackLocation.startsWith("://", 0)) { // missing file at the front?
						try {
							_currentTrackLocation = "file"+_currentTrackLocation;
							uri = new URI(_currentTrackLocation);
						} catch (Exception e2) {
							// location stays as read
						}
					}
				}

				if (null != uri) {
					// When no URI could be built the text is kept as read.
					_currentTrackLocation = (new File(uri.getPath())).getAbsolutePath();
				}

				_currentState = State.SAVED_TRACK_LOCATION_VALUE;
			}
			break;

		case SAVED_TRACK_LOCATION_VALUE:
			if ((_qName.equals("key") && _eventType == EventType.START_ELEMENT)
					|| (_qName.equals("dict") && _eventType == EventType.END_ELEMENT)) {
				// A track is judged at the first key after its Location, or at the end of its dict. Kind and Total Time must
				// already have been read in the same dict; they are cleared only when a dict ends
				// in SEARCHING_FOR_NEXT_SONG.
				if (0 <= _currentKind.indexOf("audio") ) { // Can be "Protected AAC audio file" or "MPEG audio file"
					_totalTracks++;
					try
					{
						// Total Time is whole milliseconds; unparsable text is printed and the
						// track still counts, with no time added.
						long millis = Integer.parseInt(_currentTotalTime);
						_totalMillisecondsOfPlay += millis;
					}
					catch(NumberFormatException e)
					{
						System.out.println("NumberFormatException: "+e.getMessage());
					}

					aggregateSong(new File(_currentTrackLocation));
				}
				_currentState = State.SEARCHING_FOR_NEXT_SONG;
			}

			if (_qName.equals("key") && _eventType == EventType.START_ELEMENT) {
				_currentState = State.SEARCHING_FOR_NEXT_SONG;
			}

			// The same dict end is run again, now in SEARCHING_FOR_NEXT_SONG, so the track fields
			// are cleared before the next dict.
			if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT) {
				nextState();
			}
			break;

		case FOUND_TOTAL_TIME:
			if (_qName.equals("integer") && _eventType == EventType.START_ELEMENT) {
				_currentState = State.FOUND_TOTAL_TIME_INTEGER;
			}
			break;

		case FOUND_TOTAL_TIME_INTEGER:
			if (_eventType == EventType.CHARACTERS) {
				_currentTotalTime = _characters;
				_currentState = State.READING_TOTAL_TIME_VALUE;
			} else {
				_currentState = State.FOUND_TOTAL_TIME_INTEGER;
			}
			break;

		case READING_TOTAL_TIME_VALUE:
			if (_eventType == EventType.CHARACTERS) {
				_currentTotalTime = _currentTotalTime + _characters;
				_currentState = State.READING_TOTAL_TIME_VALUE;
			} else {
				_currentState = State.SAVED_TOTAL_TIME_VALUE;
			}
			break;

		case SAVED_TOTAL_TIME_VALUE:
			if (_qName.equals("key") && _eventType == EventType.START_ELEMENT) {
				_currentState = State.START;
			}
			break;

		case SEARCHING_FOR_NEXT_SONG:
			// Clearing keeps a track without Kind or Total Time from reusing the previous track's
			// values.
			if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT) {
				_currentTrackLocation = "";
				_currentTotalTime = "";
				_currentKind = "";
				_currentState = State.FOUND_FIRST_DICT_END;
			}
			break;

		// Both branches return to START, so the event after a track's dict end resumes key
		// scanning.
		case FOUND_FIRST_DICT_END:
			if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT) {
				_currentState = State.START;
			} else {
				_currentState = State.START;
			}
			break;

		case DONE:
			throw new FinishedProcessingException();
		}
	}

	/**
	 * A song already under a root adds nothing; otherwise the first root whose common ancestor
	 * with the song is non-null and not disallowed is replaced by that ancestor, and failing that
	 * the song's parent folder becomes a new root.
	 */
	private void aggregateSong(File songFile)
	{
		File replacedRoot = null;
		File commonAncestor = null;

		for(File root : _songRoots)
		{
			if(FileUtility.isChild(root, songFile))
			{
				return;
			}
			else
			{
				// If the loop ends without a break, this may still hold a rejected ancestor, which
				// is why the check below also needs replacedRoot.
				commonAncestor = FileUtility.getCommonAncestor(root, songFile);
				if(commonAncestor != null && !disallowedRoots().contains(commonAncestor))
				{
					replacedRoot = root;
					break;
				}
			}
		}

		if(replacedRoot != null && commonAncestor != null)
		{
			_songRoots.remove(replacedRoot);
			_songRoots.add(commonAncestor);
		}
		else
		{
			// For example /Music/A/x.mp3 with no usable root adds /Music/A.
			_songRoots.add(songFile.getParentFile());
		}
	}

	/**
	 * Roots are never widened into the file-system root of the configuration directory or into the
	 * user's home folder.
	 */
	private static Set<File> disallowedRoots()
	{
		if(_cachedDisallowedRoots == null)
		{
			_cachedDisallowedRoots = new HashSet<File>();
			_cachedDisallowedRoots.add( FileUtility.getRoot(AppSettings.getConfigDirectory()) );

			String property = System.getProperty("user.home");
			if(property != null)
			{
				_cachedDisallowedRoots.add(new File(property));
			}
		}
		return _cachedDisallowedRoots;
	}

	public enum State {
		START,
		FOUND_KEY,
		FOUND_KIND,
		FOUND_TRACKS,
		FOUND_TRACK_DICT,
		FOUND_TOTAL_TIME,
		FOUND_TRACK_LOCATION_KEY,
		FOUND_TOTAL_TIME_INTEGER,
		FOUND_KIND_STRING,
		FOUND_PLAYLISTS,
		FOUND_TRACK_LOCATION_VALUE,
		READING_TOTAL_TIME_VALUE,
		READING_KIND_VALUE,
		READING_TRACK_LOCATION_VALUE,
		SEARCHING_FOR_NEXT_SONG,
		SAVED_TOTAL_TIME_VALUE,
		SAVED_KIND_VALUE,
		SAVED_TRACK_LOCATION_VALUE,
		FOUND_FIRST_DICT_END,
		FOUND_TRACKS_END,
		DONE
	}

	public enum EventType {
		START_ELEMENT, END_ELEMENT, CHARACTERS
	}
}

/*
 * Counts photos and albums in an iPhoto AlbumData plist as SAX streams it. Each key's text is
 * gathered between its start and end tags. A Master key followed by a true element marks the
 * current album as the master, whose next PhotoCount integer becomes the photo count, while each
 * PhotoCount in any other album counts one album. An AlbumId key clears the master flag, and the
 * closing plist tag stops parsing with FinishedProcessingException.
 */
package com.elrador.util.xml.photo;

import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.NonResolvingDefaultHandler;

import org.xml.sax.Attributes;

public class IPhotoXmlHandler extends NonResolvingDefaultHandler {
	private State _currentState = State.START;
	private EventType _eventType;
	private String _qName;
	private String _characters = "";

	private boolean _isMaster;
	private long _photoCount;
	private long _albumCount;

	public IPhotoXmlHandler() {
		_qName = "";
		_isMaster = false;
		_photoCount = 0;
		_albumCount = 0;
	}

	public long getPhotoCount() {
		return _photoCount;
	}

	public long getAlbumCount() {
		return _albumCount;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws FinishedProcessingException {
		_eventType = EventType.END_ELEMENT;
		_qName = qName;

		if (_qName.equals("plist")) {
			throw new FinishedProcessingException();
		}

		nextState();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws FinishedProcessingException {
		_eventType = EventType.START_ELEMENT;
		_qName = qName;
		// Cleared at each element start so the text seen at an end tag belongs only to that
		// element.
		_characters = "";

		nextState();
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws FinishedProcessingException {
		_eventType = EventType.CHARACTERS;
		// Chunks are joined, since SAX may split one text node.
		_characters += new String(ch, start, length);

		nextState();
	}

	private void nextState() throws FinishedProcessingException {
		switch (_currentState) {
		case START:
			if (_qName.equals("key") && _eventType == EventType.END_ELEMENT) {
				if (_characters.equals("AlbumId")) {
					_isMaster = false;
					_currentState = State.START;
				} else if (_characters.equals("Master")) {
					_currentState = State.FOUND_MASTER;
				} else if (_characters.equals("PhotoCount")) {
					_currentState = State.FOUND_PHOTO_COUNT;
				}
			}
			break;

		case FOUND_MASTER:
			if (_eventType == EventType.START_ELEMENT) {
				// In a plist a boolean is an empty true or false element, so the element name is
				// the value.
				_isMaster = _qName.equals("true");
				_currentState = State.START;
			}
			break;

		case FOUND_PHOTO_COUNT:
			// Counting happens at the integer's end tag, once its full text has been gathered.
			if (_qName.equals("integer")	&& _eventType == EventType.END_ELEMENT) {
				if (_isMaster) {
					_photoCount = Integer.parseInt(_characters);
				} else {
					_albumCount++;
				}
				
				_currentState = State.START;
			}
			break;
		}
	}

	public enum State {
		START, FOUND_PHOTO_COUNT, FOUND_MASTER
	}

	public enum EventType {
		START_ELEMENT, END_ELEMENT, CHARACTERS
	}
}

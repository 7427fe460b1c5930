/*
 * Reports iPhoto photo and album counts by parsing the library's AlbumData.xml with
 * IPhotoXmlHandler and caching the results. Counts start at -1 to mean not yet parsed; each getter
 * parses on demand and returns at least 0. parseXML stores counts only when the handler ends the
 * parse with FinishedProcessingException, so a failed parse leaves them at -1 and the next getter
 * tries again.
 */
package com.elrador.util.xml.photo;

import com.elrador.os.NativeHelper;
import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class IPhotoXmlReader {

	private static IPhotoXmlReader _instance;

	public static synchronized IPhotoXmlReader getInstance() throws ParserConfigurationException, SAXException {
		if (_instance == null) {
			_instance = new IPhotoXmlReader();
		}
		return _instance;
	}

	private Log log = LogFactory.getLog("com.elrador.util.xml.iphoto.IPhotoXmlReader");

	private SAXParser _parser;
	private long _photoCount;
	private long _albumCount;

	private IPhotoXmlReader() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With validation off, the parser does not validate the document against a DTD.
		factory.setValidating(false);
		_parser = factory.newSAXParser();
		_photoCount = -1L;
		_albumCount = -1L;
	}

	public long getPhotoCount() {
		if (-1L == _photoCount) {
			parseXML();
		}

		return Math.max(0L, _photoCount);
	}

	public long getAlbumCount() {
		if (-1L == _albumCount) {
			parseXML();
		}

		return Math.max(0L, _albumCount);
	}

	public synchronized void parseXML() {
		IPhotoXmlHandler handler = new IPhotoXmlHandler();

		File iPhotoXmlFile = getIPhotoXmlFile();           
		if (iPhotoXmlFile == null) {
			log.error("No photo folder found for iPhoto Xml");
			return;
		}
		try {
			_parser.parse(iPhotoXmlFile, handler);
		} catch (FinishedProcessingException e) {
			_photoCount = handler.getPhotoCount();
			_albumCount = handler.getAlbumCount();
		} catch (SAXException e) {
			log.error("Error processing iPhoto Xml", e);
		} catch (IOException e) {
			log.error("Error processing iPhoto Xml", e);
		}
	}

	private File getIPhotoXmlFile() {
		File[] photoFolders = NativeHelper.getPhotoFolder();
		File iPhotoXmlFile = null;

		// Takes the first folder whose iPhoto Library holds AlbumData.xml; if none does, the last
		// candidate is returned anyway, and null only when there are no folders.
		for (File photoFolder : photoFolders) {
			File iPhotoFolder = new File(photoFolder, "iPhoto Library");
			iPhotoXmlFile = new File(iPhotoFolder, "AlbumData.xml");

			// See if it works
			if (iPhotoXmlFile.exists()) {
				break;
			}			
		}
		return iPhotoXmlFile;
	}

}

/*
 * Looks up the iTunes music folder by parsing the library XML at most once, on the first call to
 * getMusicDataPath. A single request asks XmlHandler for the string element that follows the key
 * whose text is Music Folder. The handler ends the parse by throwing FinishedProcessingException,
 * which is the only path that reaches processItems. The parsed flag is set even when the file is
 * missing or parsing fails, so later calls return the cached folder, possibly null, without
 * retrying.
 */
package com.elrador.util.xml.itunes;

import com.elrador.configuration.AppSettings;
import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.XmlDataRequest;
import com.elrador.util.xml.XmlHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Class to read itunes.xml
 */
public class ITunesXmlReader
{
	private Log log = LogFactory.getLog(ITunesXmlReader.class);
	
	private File iTunesMusicFolder;
	private boolean parsed;
        private SAXParser parser;
	private List<XmlDataRequest> elements;

        /**
         * Captures the text of the string element after a key element whose text is Music Folder,
         * and is also the key for reading that text back from the results.
         */
        private static XmlDataRequest MUSIC_FOLDER = new XmlDataRequest(XmlDataRequest.XmlType.DATA, "key", "Music Folder", "string");

        public ITunesXmlReader() throws ParserConfigurationException, SAXException {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            parser = factory.newSAXParser();
            parsed = false;
            iTunesMusicFolder = null;
            elements = new ArrayList<XmlDataRequest>();
            elements.add(MUSIC_FOLDER);
        }

	public File getMusicDataPath()
	{
            if (!parsed) {
                readAndParseItunesXml();
            }
            return iTunesMusicFolder;
	}

        private synchronized void readAndParseItunesXml() {
            try {
                File iTunesXML = AppSettings.getITunesXML();
                if (iTunesXML == null || !iTunesXML.exists()) {
                    log.warn("iTunes XML file is not found."); 
                } else {
                    XmlHandler handler = new XmlHandler(elements);
                    try {
                        // Parse XML and look up the music folder location
                        parser.parse(iTunesXML, handler);
                    } catch(FinishedProcessingException ex) {
                        // A parse that ends without this exception found no match, which leaves
                        // the folder null.
                        processItems(handler.getResults());
                    } catch (SAXException ex) {
                        log.error("Error processing iTunes Xml", ex);
                    } catch (IOException ex) {
                        log.error("Error processing iTunes Xml", ex);
                    }
                }
            } finally {
                parsed = true;
            }
        }

    private void processItems(Hashtable<XmlDataRequest, StringBuilder> data) {
        String iTunesMusicFolderPath = data.get(MUSIC_FOLDER).toString();
        if (iTunesMusicFolderPath != null) {
            try {
                String safePath = iTunesMusicFolderPath.replaceFirst("file://localhost", "file:");
                iTunesMusicFolder = new File(new URI(safePath));
            } catch (Exception e) {
                // not a usable file URI: leave the music folder unknown
                iTunesMusicFolder = null;
            }
        }
    }
}

package com.elrador.util.xml.photo;

import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads Picasa album files (.pal) from one directory and reports each album to a delegate.
 */
public class PicasaAlbumReader {

  private static PicasaAlbumReader _instance;
  private Log log = LogFactory.getLog("com.elrador.util.xml.photo.PicasaAlbumReader");
  private final SAXParserFactory _factory = SAXParserFactory.newInstance();

  /**
   * Matches only names of exactly 32 lowercase hex characters followed by ".pal".
   */
  private static FileUtility.RegexFilenameFilter picasaAlbumFilter = new FileUtility.RegexFilenameFilter("[0-9a-f]{32}\\.pal");

  public static synchronized PicasaAlbumReader getInstance() {
    if (_instance == null) {
      _instance = new PicasaAlbumReader();
    }
    return _instance;
  }

  /**
   * Returns null when the directory is null or missing.
   */
  private File[] getPicasaAlbums(File albumDir) {
      File[] listFiles = null;
      
      if (albumDir != null && albumDir.exists()) {
          listFiles = albumDir.listFiles(picasaAlbumFilter);
      }
      
      return listFiles;
  }

  public boolean hasChanges(File albumDir, long lastScan) {
      // lastScan must be in milliseconds, the unit of File.lastModified().
      return getLastChangeTimestamp(albumDir) > lastScan; 
  }

  /**
   * Newest modification time among the album files in milliseconds, or 0 when there are none.
   */
  public long getLastChangeTimestamp(File albumDir) {
    File[] picasaAlbums = getPicasaAlbums(albumDir);
    if (picasaAlbums == null)
        return 0;
    
    long result = 0;
    for (File picasaAlbum : picasaAlbums) {
        if (result < picasaAlbum.lastModified())
            result = picasaAlbum.lastModified();
    }
    return result; 
  }

  /**
   * The parse runs on a temporary copy, which the finally block deletes whether or not parsing
   * succeeds. Returns false, with the error logged, when parsing fails.
   */
  private boolean readAndParsePicasaAlbumForLocalServer(PicasaXmlHandler picasaXmlHandler, File albumDir) throws FileNotFoundException {
     if (albumDir == null || !albumDir.exists()) {
       // Throw an exception to let the framework know that we're in some state other than success or failure.
       throw new FileNotFoundException("Picasa XML file " + albumDir + " does not exist!");
     }
 
     File workXml = null;
 
     // Even though we check the existence of our working file, an error may still occur here that
     // would stop the whole scan, so contain the creation of this file as well.
     try {
       // An IOException from creating or copying discards the working file here; the check below
       // turns a missing copy into FileNotFoundException.
       workXml = File.createTempFile("Zumo-Picasa", "xml");
 
       FileUtility.copy(albumDir, workXml);
     } catch (IOException e) {
       if (workXml != null) {
         workXml.delete();
       }
       workXml = null;
     }
 
     if (workXml == null || !workXml.exists()) {
       // Throw an exception to let the framework know that we're in some state other than success or failure.
       throw new FileNotFoundException("Could not copy contents of  " + albumDir);
     }
 
     SAXParser saxParser = null;
     boolean returnValue = false;
 
     try {
       saxParser = _factory.newSAXParser();
       saxParser.parse(workXml, picasaXmlHandler);
 
       returnValue = true;
     } catch (Exception e) {
       log.error("Error processing Picasa XML", e);
     } finally {
       if (saxParser != null) {
         // Reset so the parser keeps no state from this document.
         saxParser.reset();
       }
 
       FileUtility.delete(workXml);
     }
 
     return returnValue;
   }
 
   public synchronized boolean readAndParsePicasaAlbumsForLocalServer(PhotoAlbumReaderDelegate photoAlbumReaderDelegate, File albumDir)
       throws FileNotFoundException {
     if (albumDir == null || !albumDir.exists()) {
       // Throw an exception to let the framework know that we're in some state other than success or failure.
       throw new FileNotFoundException("Picasa directory " + albumDir + " does not exist!");
     }
 
     // Capped at the current time so a file stamped in the future cannot push the scan start ahead
     // of now. Example: newest file at 1,700,000,000,500 ms gives 1,700,000,000 seconds.
     long scanStart = Math.min(getLastChangeTimestamp(albumDir), System.currentTimeMillis()) / 1000;
     boolean ok = true;
     try {
       log.info("Processing Picasa path: " + albumDir);
       // One handler serves every file; it clears its album data at each picasa2album start tag.
       PicasaXmlHandler picasaXmlHandler = new PicasaXmlHandler(photoAlbumReaderDelegate);
       File[] picasaAlbums = getPicasaAlbums(albumDir);
       for (File picasaAlbum : picasaAlbums) {
           try {
               readAndParsePicasaAlbumForLocalServer(picasaXmlHandler, picasaAlbum);
           } catch (FileNotFoundException e){
           }
       }
       photoAlbumReaderDelegate.finishApplicationScan(LocalServerPhotoAlbum.Application.Picasa, scanStart);
       log.info("Finished processing Picasa directory");
     } catch (Exception e) {
       ok = false;
       log.error("Error processing Picasa directory", e);
     }
     return ok;
   }

   public static void main(String[] args) {
       File picasaAlbumDir = new File("/Users/sampleuser/Library/Application Support/Google/Picasa3/Picasa3Albums/5e562a6992652a3d8c109408dbf4dda5/");
       try {
           PicasaAlbumReader.getInstance().readAndParsePicasaAlbumsForLocalServer(new PhotoAlbumReaderTestDelegate(), picasaAlbumDir);
       } catch (Exception e) {
           System.err.println("Exception parsing albums in " + picasaAlbumDir);
           e.printStackTrace();
       }
   }
}

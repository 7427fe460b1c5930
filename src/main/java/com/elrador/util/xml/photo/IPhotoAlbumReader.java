/*
 * Reads an iPhoto album XML property list and hands its events, albums and slideshows to a
 * PhotoAlbumReaderDelegate. readAndParseIPhotoXmlForLocalServer copies the file to a temporary
 * file, loads it with Commons Configuration and checks the format version. It then walks the roll
 * list and the album list, saving each referenced image through the delegate before saving the
 * album that lists it. Photo dates are shifted from iPhoto's reference epoch to Unix seconds, and
 * finishApplicationScan is called only when the whole file was processed. hasChanges and
 * getLastChangeTimestamp let callers check the source file's modification time first.
 */
package com.elrador.util.xml.photo;

import com.elrador.configuration.AppSettings;
import com.elrador.local.server.metadata.photo.ApplicationMedia;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads events, albums and slideshows from an iPhoto album XML file.
 */
public class IPhotoAlbumReader {
    /** The unix timestamps for January 1st, 1970 (time_t) */
    private static long t1970 = new GregorianCalendar(1970, 0, 1, 0, 0, 0).getTimeInMillis() / 1000;
    /** The unix timestamp for January 1st, 2001 (the relative time iPhoto uses) */
    private static long t2001 = new GregorianCalendar(2001, 0, 1, 0, 0, 0).getTimeInMillis() / 1000;

    private static IPhotoAlbumReader _instance;

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized IPhotoAlbumReader getInstance() {
        if (_instance == null) {
            _instance = new IPhotoAlbumReader();
        }
        return _instance;
    }

    private Log log = LogFactory.getLog("com.elrador.util.xml.photo.IPhotoAlbumReader");

    /**
     * Compares the file's modification time in milliseconds with modifiedSinceDate; a missing file
     * or unset path reports no change.
     */
    public boolean hasChanges(long modifiedSinceDate) {
        File file = AppSettings.getIPhotoXML();
        if (file == null || !file.exists()) {
            return false;
        }
        long lastModified = file.lastModified();
        return (lastModified > modifiedSinceDate);
    }

    /**
     * Milliseconds since the Unix epoch, or 0 when the file is missing; the parse method reports
     * seconds instead.
     */
    public long getLastChangeTimestamp() {
        File file = AppSettings.getIPhotoXML();
        if (file == null || !file.exists()) {
            return 0;
        }
        long lastModified = file.lastModified();
        return lastModified;
    }

    /**
     * Synchronized so only one parse runs at a time on the shared instance. Returns false when the
     * file is too large, has the wrong version or fails to parse; throws FileNotFoundException
     * only when the source is missing or cannot be copied.
     */
    public synchronized boolean readAndParseIPhotoXmlForLocalServer(PhotoAlbumReaderDelegate delegate,
        File iPhotoDataXML) throws FileNotFoundException
    {
        if (iPhotoDataXML == null || !iPhotoDataXML.exists()) {
            throw new FileNotFoundException("iPhoto XML file " + iPhotoDataXML + " does not exist!");
        }

        // Capped at the current time so a file dated in the future never yields a future scan
        // time, then converted to seconds.
        long lastModified = Math.min(iPhotoDataXML.lastModified(), System.currentTimeMillis()) / 1000;

        File localCopy = null;
        try {
            // Parsing works on a private copy, so changes to the library file during the scan do
            // not reach it; a failed copy deletes the partial temp file.
            localCopy = File.createTempFile("Zumo-iPhoto", "xml");
            FileUtility.copy(iPhotoDataXML, localCopy);
        } catch (IOException e) {
            if (localCopy != null) {
                localCopy.delete();
                localCopy = null;
            }
        }
        if (localCopy == null || !localCopy.exists()) {
            throw new FileNotFoundException("Could not copy contents of  " + iPhotoDataXML);
        }

        try {
            log.info("Processing iPhoto XML File: " + iPhotoDataXML);

            // limit to 30MB for now
            if (localCopy.length() > 30000000) {
                // Caught below, so an oversized file returns false instead of propagating.
                throw new Exception("We've had bad experiences with XML files of this size");
            }

            // Dotted keys such as Master Image List.<key>.ImagePath address nested dictionaries in
            // the loaded plist.
            XMLPropertyListConfiguration config = new XMLPropertyListConfiguration(localCopy);

            // Only format 2.0 is accepted; any other version ends the scan with false.
            if (config.getLong("Major Version") != 2 || config.getLong("Minor Version") != 0) {
                throw new Exception(String.format("Bad iPhoto XML version:  Got %d.%d, expected 2.0",
                    config.getLong("Major Version"), config.getLong("Minor Version")));
            }

            // parse rolls (events)
            @SuppressWarnings("unchecked")
            List<Configuration> rolls = config.getList("List of Rolls");
            for (Configuration eventConfig : rolls) {
                // Rolls without an ID get no identifier, so they are skipped.
                if (!eventConfig.containsKey("RollID")) {
                    continue;
                }
                // The e. and a. prefixes keep event and album identifiers apart: RollID 7 gives
                // e.7 while AlbumId 7 gives a.7.
                String eventIdentifier = "e." + eventConfig.getLong("RollID");
                String keyPhotoIndex = eventConfig.getString("KeyPhotoKey");
                String keyPhotoPath = config.getString(String.format("Master Image List.%s.ImagePath", keyPhotoIndex));

                ApplicationMedia eventCover = null;
                // A cover is saved only when the roll names a key photo that has a path in the
                // master image list.
                if (keyPhotoIndex != null && keyPhotoPath != null) {
                    eventCover = delegate.saveApplicationImage(LocalServerPhotoAlbum.Application.iPhoto,
                        keyPhotoIndex, new File(keyPhotoPath));
                }

                // 0 means no date seen yet; the loop keeps the earliest and latest photo
                // timestamps.
                long startDate = 0;
                long endDate = 0;

                List<String> keyList = eventConfig.getList("KeyList");
                List<ApplicationMedia> photos = new ArrayList<ApplicationMedia>(keyList.size());
                for (String photo : keyList) {
                    long timestamp =
                        config.getLong(String.format("Master Image List.%s.DateAsTimerInterval", photo), 0xdeadbeef);
                    // The sentinel default marks photos without a date, so they are left out of
                    // the range.
                    if (timestamp != 0xdeadbeef) {
                        if (startDate == 0 || timestamp < startDate) {
                            startDate = timestamp;
                        }
                        if (endDate == 0 || timestamp > endDate) {
                            endDate = timestamp;
                        }
                    }
                    String photoPath = config.getString(String.format("Master Image List.%s.ImagePath", photo));
                    if (photoPath != null) {
                        ApplicationMedia appPhoto = delegate.saveApplicationImage(
                            LocalServerPhotoAlbum.Application.iPhoto, photo, new File(photoPath));
                        // Images for which the delegate returns null are left out of the photo
                        // list.
                        if (appPhoto != null) {
                            photos.add(appPhoto);
                        }
                    }
                }

                // Fix the dates here.
                if (startDate != 0) startDate = startDate + t2001 - t1970;
                // Both ends get the same shift: an iPhoto value of 60 becomes 60 + t2001 - t1970,
                // one minute after the reference epoch in Unix seconds; an unset 0 stays 0.
                if (endDate != 0) endDate = endDate + t2001 - t1970;

                // Saved after all its images, so the delegate receives the finished list and
                // cover.
                delegate.saveApplicationAlbum(LocalServerPhotoAlbum.Application.iPhoto, eventIdentifier,
                    LocalServerPhotoAlbum.Type.Event, eventConfig.getString("RollName"), eventCover, startDate, endDate,
                    photos);
            }

            // parse albums and slideshows
            @SuppressWarnings("unchecked")
            List<Configuration> albums = config.getList("List of Albums");
            for (Configuration albumConfig : albums) {
                // a.xxxx;
                String albumType = albumConfig.getString("Album Type");
                // Albums without a type are skipped.
                if (albumType == null) {
                    continue;
                }
                LocalServerPhotoAlbum.Type type = null;

                // Regular and Smart albums both become Album; any other type is skipped.
                if (albumType.equals("Regular") || albumType.equals("Smart")) {
                    type = LocalServerPhotoAlbum.Type.Album;
                } else if (albumType.equals("Slideshow")) {
                    type = LocalServerPhotoAlbum.Type.Slideshow;
                } else {
                    continue;
                }

                if (!albumConfig.containsKey("AlbumId")) {
                    continue;
                }
                String albumIdentifier = "a." + albumConfig.getLong("AlbumId");

                long startDate = 0;
                long endDate = 0;

                List<String> keyList = albumConfig.getList("KeyList");
                List<ApplicationMedia> photos = new ArrayList<ApplicationMedia>(keyList.size());
                for (String photo : keyList) {
                    // Here missing dates default to 0 and only positive values count, unlike the
                    // event loop's sentinel check.
                    long timestamp =
                        config.getLong(String.format("Master Image List.%s.DateAsTimerInterval", photo), 0);
                    if (timestamp > 0) {
                        if (startDate == 0 || timestamp < startDate) {
                            startDate = timestamp;
                        }
                        if (endDate == 0 || timestamp > endDate) {
                            endDate = timestamp;
                        }
                    }
                    String photoPath = config.getString(String.format("Master Image List.%s.ImagePath", photo));
                    if (photoPath != null) {
                        ApplicationMedia appPhoto = delegate.saveApplicationImage(
                            LocalServerPhotoAlbum.Application.iPhoto, photo, new File(photoPath));
                        if (appPhoto != null) {
                            photos.add(appPhoto);
                        }
                    }
                }

                // Fix the dates here.
                if (startDate != 0) startDate = startDate + t2001 - t1970;
                if (endDate != 0) endDate = endDate + t2001 - t1970;

                // The cover is the first image the delegate saved, or null when none was.
                delegate.saveApplicationAlbum(LocalServerPhotoAlbum.Application.iPhoto, albumIdentifier, type,
                    albumConfig.getString("AlbumName"), (photos.size() > 0 ? photos.get(0) : null), startDate, endDate,
                    photos);
            }

            // Reached only after every roll and album was handled; the timestamp is the capped
            // modification time in seconds.
            delegate.finishApplicationScan(LocalServerPhotoAlbum.Application.iPhoto, lastModified);

            log.info("Finished processing iPhoto XML");
            return true;
        } catch (Exception e) {
            // Any failure, including the size and version checks, is logged and reported as false;
            // images and albums saved before it are not undone here.
            log.error("Error processing iPhoto XML", e);
            return false;
        } catch (OutOfMemoryError e) {
            log.error("Out of memory while parsing iPhoto XML", e);
            // Memory exhaustion is logged and rethrown instead of being reported as false.
            throw e;
        } finally {
            // Removes the temporary copy whether the scan succeeds, fails or runs out of memory.
            FileUtility.delete(localCopy);
        }
    }

    /**
     * Scans a fixed local file with PhotoAlbumReaderTestDelegate and prints any exception.
     */
    public static void main(String[] args) {
        File inFile = new File("/Users/sampleuser/Documents/Notes/Albums/Sample/AlbumData.xml");

        try {
            PhotoAlbumReaderDelegate delegate = new PhotoAlbumReaderTestDelegate();
            IPhotoAlbumReader.getInstance().readAndParseIPhotoXmlForLocalServer(delegate, inFile);

        } catch (Exception e) {
            System.err.println("Exception parsing album " + inFile);
            e.printStackTrace();
        }
    }
}

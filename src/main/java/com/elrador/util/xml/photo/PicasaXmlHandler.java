/*
 * Collects one album at a time from SAX events and hands it to the delegate. The start of
 * picasa2album resets all album fields, and the text of DBID, AlbumID and filename elements is
 * buffered. Property elements supply the name and date from their attributes, and the end of
 * picasa2album saves the album. Saving first turns each filename into media through the delegate,
 * then passes the album on with its first media as cover. State is reset at each album start, so
 * one instance can be fed several files in turn.
 */
package com.elrador.util.xml.photo;

import com.elrador.local.server.metadata.photo.ApplicationMedia;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;
import com.elrador.programs.MediaProgram;
import com.elrador.programs.Picasa;
import com.elrador.util.xml.NonResolvingDefaultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.xml.sax.Attributes;

public class PicasaXmlHandler extends NonResolvingDefaultHandler {
    /**
     * Non-null only between the start and end of a DBID, AlbumID or filename element; any other
     * element start discards it.
     */
    private StringBuffer characterBuffer = null;

    // Album data
    private String dbId = null;
    private String albumId = null;
    private String name = null;
    private String date = null;
    /**
     * Filenames of the current album in document order; each one's position becomes its photo key
     * suffix.
     */
    private List<String> fns = new ArrayList<String>();
    
    private PhotoAlbumReaderDelegate delegate;

    public PicasaXmlHandler(PhotoAlbumReaderDelegate picasaAlbumReaderDelegate) {
        delegate = picasaAlbumReaderDelegate;
    }

    private long convertDateToTicks(String str) {
        // Counts whole days from 30 December 1899 and the fraction as part of a day. For example,
        // "1.5" gives 1 day plus round(0.5*86400)=43200 seconds, which is noon on 31 December 1899
        // in the default time zone, returned as seconds since the Unix epoch.
        GregorianCalendar startDateEpoch = new GregorianCalendar(1899,11,30,0,0,0);
        double timestamp = new Double(str);
        int intNum = (int)timestamp;
        int intTime = (int) Math.round((timestamp - intNum)*86400);
        startDateEpoch.add(Calendar.DATE,intNum);
        startDateEpoch.add(Calendar.SECOND, intTime);
        return startDateEpoch.getTimeInMillis() / 1000;
    }
    
    private List<ApplicationMedia> convertFilenamesToMedia(String applicationAlbumKey, List<String> filenames) {
        Picasa medialib = (Picasa) MediaProgram.getInstance(MediaProgram.Type.Picasa);
        List<ApplicationMedia> result = new ArrayList<ApplicationMedia>(filenames.size());
        for (int index = 0; index < filenames.size(); ++index) {
            String filename = filenames.get(index);
            File originalPath = medialib.decodeFilename(new File(filename));

            // Photo keys are the album key plus the file's index, such as "7.3.2" for the third
            // file; a null return drops that file, but its index is still used up.
            ApplicationMedia applicationMedia = delegate.saveApplicationImage(LocalServerPhotoAlbum.Application.Picasa, applicationAlbumKey + "." + index, originalPath);
            if (applicationMedia != null) {
                result.add(applicationMedia);
            }
        }
        return result;
    }
    
    private void clearAlbumData() {
        dbId = null;
        albumId = null;
        name = null;
        date = null;
        fns.clear();
    }
    
    private void saveAlbumData() {
        // An album missing any of the four fields is skipped with no delegate call.
        if (dbId != null && albumId != null && name != null && date != null) {
            String applicationAlbumKey = dbId + "." + albumId;
            long startDate = convertDateToTicks(date);
            List<ApplicationMedia> applicationMedia = convertFilenamesToMedia(applicationAlbumKey, fns);
            
            // The first saved media becomes the cover, or null if none were saved; the one date
            // serves as both start and end.
            delegate.saveApplicationAlbum(LocalServerPhotoAlbum.Application.Picasa,
                    /* album key */ applicationAlbumKey,
                    /* type */ LocalServerPhotoAlbum.Type.Album,
                    /* title */ name,
                    /* cover */ applicationMedia.size() > 0 ? applicationMedia.get(0) : null,
                    /* start date */ startDate,
                    /* end date */ startDate,
                    /* media */ applicationMedia);
        }
    }

    @Override
    public void startElement(String s, String s1, String elementName, Attributes attributes) {
        if ("DBID".equals(elementName) || "AlbumID".equals(elementName) || "filename".equals(elementName)) {
            characterBuffer = new StringBuffer();
        } else {
            characterBuffer = null;
        }
        
        if ("property".equals(elementName)) {
            String attributeName = attributes.getValue("name");
            if ("name".equals(attributeName)) {
                name = attributes.getValue("value");
            } else if ("date".equals(attributeName)) {
                date = attributes.getValue("value");
            }
        } else if ("picasa2album".equals(elementName)) {
            clearAlbumData();
        }
    }

    @Override
    public void characters(char[] chars, int i, int i1) {
        // SAX may deliver an element's text in several chunks, so each chunk is appended rather
        // than replacing the buffer.
        if (characterBuffer != null && chars != null) {
            characterBuffer.append(chars, i, i1);
        }
    }

    @Override
    public void endElement(String s, String s1, String elementName) {
        if ("DBID".equals(elementName)) {
            dbId = characterBuffer.toString();
        } else if ("AlbumID".equals(elementName)) {
            albumId = characterBuffer.toString();
        } else if ("filename".equals(elementName)) {
            fns.add(characterBuffer.toString());
        } else if ("picasa2album".equals(elementName)) {
            saveAlbumData();
        }
    }
}

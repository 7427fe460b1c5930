/*
 * Implements the album reader callbacks by printing each call to standard error instead of storing
 * anything, so a scan can be run and watched without a real store. Image saves return an empty
 * ApplicationMedia, so albums still get media and a cover.
 */
package com.elrador.util.xml.photo;

import com.elrador.local.server.metadata.photo.ApplicationMedia;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

public class PhotoAlbumReaderTestDelegate implements
    PhotoAlbumReaderDelegate {

    /**
     * Month name, day, year and 12-hour time with AM/PM marker, used for both album dates.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy h:mm:ss aa");

    public boolean finishApplicationScan(LocalServerPhotoAlbum.Application application, long scanStart) {
        System.err.println("Finishing " + application.getJsonId() + " scan started at: " + scanStart);
        return true;
    }

    public void saveApplicationAlbum(LocalServerPhotoAlbum.Application application, String albumKey, LocalServerPhotoAlbum.Type type, String title, ApplicationMedia cover, long startDate, long endDate, List<ApplicationMedia> applicationMedia) {
        GregorianCalendar cal = new GregorianCalendar();
        // Album dates arrive in seconds and the calendar takes milliseconds, so 86400 becomes
        // 86400000, one day after the epoch.
        cal.setTimeInMillis(startDate * 1000);
        String startDateStr = formatter.format(cal.getTime());
        cal.setTimeInMillis(endDate * 1000);
        String endDateStr = formatter.format(cal.getTime());
        System.err.println(String.format("Save %s (%s) album \"%s\" (\"%s\") %s cover image -- %s to %s [%d]",
        application.getJsonId(), type.getJsonId(), title, albumKey, (cover == null ? "w/o" : "w/"), startDateStr, endDateStr, applicationMedia.size()));
    }

    public ApplicationMedia saveApplicationImage(LocalServerPhotoAlbum.Application application, String photoKey, File photoPath) {
        System.err.println("Save " + application.getJsonId() + " image: " + photoPath);
        return new ApplicationMedia();
    }
}

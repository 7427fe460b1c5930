/*
 * Callback interface through which the album reader stores images, albums and the end of a scan.
 */
package com.elrador.util.xml.photo;

import com.elrador.local.server.metadata.photo.ApplicationMedia;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;

import java.io.File;
import java.util.List;

/**
 * Receives the images and albums read by IPhotoAlbumReader.
 */
public interface PhotoAlbumReaderDelegate
{
    /**
     * May return null, which the reader treats as an image to leave out.
     */
    public ApplicationMedia saveApplicationImage(LocalServerPhotoAlbum.Application application, String identifier, File image);

    public void saveApplicationAlbum(LocalServerPhotoAlbum.Application application, String identifier, LocalServerPhotoAlbum.Type albumType, String name, ApplicationMedia cover, long startTimestamp, long endTimestamp, List<ApplicationMedia> photos);

    /**
     * Called after every album was saved, with the source modification time in seconds.
     */
    public boolean finishApplicationScan(LocalServerPhotoAlbum.Application application, long timestamp);
}

/*
 * Holds music tag values copied from an AudioMetadata, along with a SHA-1 checksum derived from
 * them. wasRefreshedFromDisk clears the deleted flag through the parent and then recomputes the
 * checksum. getInfo adds the tag fields to the parent's map. insert and delete first mark the
 * iTunes playlists dirty with the current time, because the number of music files changes.
 */
package com.elrador.local.server.metadata.music;

import com.elrador.audio.AudioMetadata;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class LocalServerMusicMetadata extends LocalServerMetadata {

    private String title = "";
    private String album = "";
    private String artist = "";
    private String albumArtist = "";
    private String genre = "";
    private String checksum = "";
    private int year = 0;
    private int track = 0;
    private int disk = 0;
    private int length = 0;
    private int bitrate = 0;
    private boolean drm = false;
    private boolean hasAlbumArt = false;

    public LocalServerMusicMetadata() {
        super(FileCategory.Music);
    }

    /**
     * Overwrites the tag fields from meta, and a null meta leaves everything unchanged. Neither
     * drm nor checksum is set here, so call updateChecksum afterwards if the checksum must match
     * the new values.
     */
    public void copyAudioMetadata(AudioMetadata meta) {
        if(meta == null) {
            return;
        }

        title = meta.getTitle();
        album = meta.getAlbum();
        artist = meta.getArtist();
        albumArtist = meta.getAlbumArtist();
        genre = meta.getGenre();
        year = meta.getYear();
        track = meta.getTrack();
        disk = meta.getDisk();
        length = meta.getSongLength();
        bitrate = meta.getBitrate();
        // Album art counts only when cover art exists and its image data is non-empty; a
        // zero-length array gives false.
        if (meta.getCoverArt() != null && meta.getCoverArt().getImageData().length != 0) {
            hasAlbumArt = true;
        } else {
            hasAlbumArt = false;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void updateChecksum() {
        // Joins ten fields with colons and stores their 40-character SHA-1 hex digest. For
        // example, album A, artist B, an empty album artist, title T, year 0, disk 1, track 3,
        // length 240, size 5000000 and bitrate 320 hash the text "A:B::T:0:1:3:240:5000000:320".
        // Genre and drm are not included, but file size is.
        this.setChecksum(DigestUtils.shaHex(getAlbum() + ":" + getArtist() + ":" + getAlbumArtist() + ":" + getTitle() + ":" +
                getYear() + ":" + getDisk() + ":" + getTrack() + ":" +
                getSongLength() + ":" + getFileSize() + ":" + getBitrate()));
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getSongLength() {
        return length;
    }

    public void setSongLength(int length) {
        this.length = length;
    }

    public int getDisk() {
        return disk;
    }

    public void setDisk(int disk) {
        this.disk = disk;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public boolean getHasAlbumArt() {
        return hasAlbumArt;
    }

    public void setHasAlbumArt(boolean hasAlbumArt) {
        this.hasAlbumArt = hasAlbumArt;
    }

    public boolean getDrm() {
        return drm;
    }

    public void setDrm(boolean drm) {
        this.drm = drm;
    }

    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> info = super.getInfo();
        info.put("title", title);
        info.put("album", album);
        info.put("artist", artist);
        info.put("album_artist", albumArtist);
        info.put("genre", genre);
        
        // Checking if there's data for checksum - if not, create unique fake garbage checksum
        if( StringUtils.isEmpty(title) || StringUtils.isEmpty(artist) ) {
            // An untagged track gets a value unique to its server and file. For example, server 4
            // and file 17 give "Server4File17", so such tracks never share a checksum.
            info.put("checksum", "Server"+LocalServer.getServerId()+"File"+getFileId());
        } else {
            info.put("checksum", checksum);
        }
        // Bitrate and the album-art flag are not sent in this map.
        info.put("year", year);
        info.put("track", track);
        info.put("disk", disk);
        info.put("length", length);
        info.put("drm", drm);
        return info;
    }

    @Override
    public void wasRefreshedFromDisk() {
        super.wasRefreshedFromDisk();
        // The parent call runs first, so deleted is cleared before the checksum is rebuilt from
        // the current fields.
        updateChecksum();
    }

    @Override
    public boolean insert(boolean insertValuesObj)
    {
      // mark playlists dirty as number of music files changes
      LocalServerMetadataService.getInstance().markITunesPlaylistsDirty(System.currentTimeMillis());
      // Playlists are marked dirty before the insert runs, whatever the insert then returns.
      return super.insert(insertValuesObj);
    }

    @Override
    public boolean delete()
    {
      // mark playlists dirty as number of music files changes
      LocalServerMetadataService.getInstance().markITunesPlaylistsDirty(System.currentTimeMillis());
      // The inherited delete is a soft delete: it sets the deleted flag and updates the row
      // instead of removing it.
      return super.delete();
    }
  
    @Override
    public String toString() {
        // The parent's text looks up the file by id to show its name, and the tag values are
        // appended after it.
        return super.toString() + " Title=" + title + " Artist=" + artist + " Album=" + album;
    }
}

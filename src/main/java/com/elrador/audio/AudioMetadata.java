package com.elrador.audio;

/**
 * The tags and stream properties of one audio file, as TagLib reads them. Text fields are empty
 * when the file has no such tag, numbers 0.
 */
public class AudioMetadata {

  /**
   * An embedded cover picture.
   */
  public static class CoverArt {
    private final byte[] imageData;

    CoverArt(byte[] imageData) {
      this.imageData = imageData;
    }

    public byte[] getImageData() {
      return imageData;
    }
  }

  String title = "";
  String album = "";
  String artist = "";
  String albumArtist = "";
  String genre = "";
  int year;
  int track;
  int disk;
  int songLength;
  int bitrate;
  CoverArt coverArt;

  public String getTitle() {
    return title;
  }

  public String getAlbum() {
    return album;
  }

  public String getArtist() {
    return artist;
  }

  public String getAlbumArtist() {
    return albumArtist;
  }

  public String getGenre() {
    return genre;
  }

  public int getYear() {
    return year;
  }

  public int getTrack() {
    return track;
  }

  public int getDisk() {
    return disk;
  }

  /**
   * In seconds.
   */
  public int getSongLength() {
    return songLength;
  }

  /**
   * In kbit/s.
   */
  public int getBitrate() {
    return bitrate;
  }

  /**
   * Null when the file has no embedded picture.
   */
  public CoverArt getCoverArt() {
    return coverArt;
  }
}

/*
 * Turns a file path into an AudioMetadata, or null when the file can't be read as audio.
 * Extensions in UNPARSED_EXTENSIONS skip jaudiotagger and get a blank record if the path is a
 * regular file. Other files are read by jaudiotagger: its header supplies length and bitrate, and
 * its tag supplies the text fields, the number fields and the cover art. Each field is read under
 * its own guard, so a format without one field still yields the rest. A failure of the read itself
 * gives null.
 */
package com.elrador.audio;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

/**
 * Reads the tags and stream properties of audio files, through jaudiotagger.
 */
public class TagLib {

  /**
   * Music extensions that jaudiotagger can't parse. They are indexed with blank tags.
   */
  private static final Set<String> UNPARSED_EXTENSIONS = new HashSet<String>(Arrays.asList("wv", "aac"));

  /**
   * The caret and find() tie the match to the start of the string, and leading spaces are allowed,
   * so " 7 of 9" gives 7 and "Track 7" gives nothing.
   */
  private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+)");

  private TagLib() {
  }

  /**
   * Returns null when the file can't be read as audio.
   */
  public static AudioMetadata tag(String absPath) {
    File file = new File(absPath);
    // substringAfterLast gives "" when the name has no dot, so such files go on to jaudiotagger.
    // Lower-casing in the English locale lets "Song.WV" match "wv".
    String extension = StringUtils.substringAfterLast(file.getName(), ".").toLowerCase(Locale.ENGLISH);
    if (UNPARSED_EXTENSIONS.contains(extension)) {
      // A missing path or a directory gives null, the same result a failed jaudiotagger read
      // gives.
      return file.isFile() ? new AudioMetadata() : null;
    }
    try {
      AudioFile audioFile = AudioFileIO.read(file);
      AudioMetadata meta = new AudioMetadata();
      AudioHeader header = audioFile.getAudioHeader();
      if (header != null) {
        meta.songLength = header.getTrackLength();
        meta.bitrate = (int) header.getBitRateAsNumber();
      }
      Tag tag = audioFile.getTag();
      if (tag != null) {
        meta.title = text(tag, FieldKey.TITLE);
        meta.album = text(tag, FieldKey.ALBUM);
        meta.artist = text(tag, FieldKey.ARTIST);
        meta.albumArtist = text(tag, FieldKey.ALBUM_ARTIST);
        meta.genre = text(tag, FieldKey.GENRE);
        // Year, track and disc arrive as free text, so they are cut down to their leading number
        // and stay 0 when there is none.
        meta.year = number(text(tag, FieldKey.YEAR));
        meta.track = number(text(tag, FieldKey.TRACK));
        meta.disk = number(text(tag, FieldKey.DISC_NO));
        meta.coverArt = coverArt(tag);
      }
      return meta;
    } catch (Exception e) {
      // Any exception from AudioFileIO.read or the header marks the whole file as unreadable, not
      // partly tagged.
      return null;
    }
  }

  private static String text(Tag tag, FieldKey key) {
    try {
      // trimToEmpty turns a null or all-blank field into "", which keeps the empty-string default
      // of AudioMetadata.
      return StringUtils.trimToEmpty(tag.getFirst(key));
    } catch (RuntimeException e) {
      // the tag format has no such field
      return "";
    }
  }

  /**
   * The leading number of a tag: "2009-05-01" gives 2009, "3/12" gives 3, anything else 0.
   */
  private static int number(String value) {
    Matcher m = LEADING_NUMBER.matcher(value);
    if (m.find()) {
      try {
        return Integer.parseInt(m.group(1));
      } catch (NumberFormatException e) {
        // A digit run too long for an int, such as "99999999999", fails parseInt and also gives 0.
        return 0;
      }
    }
    return 0;
  }

  private static AudioMetadata.CoverArt coverArt(Tag tag) {
    try {
      Artwork artwork = tag.getFirstArtwork();
      // An artwork entry without binary data counts as no picture, so getCoverArt stays null.
      if (artwork != null && artwork.getBinaryData() != null) {
        return new AudioMetadata.CoverArt(artwork.getBinaryData());
      }
    } catch (RuntimeException e) {
      // the tag format holds no pictures
    }
    return null;
  }
}

/*
 * Classifies and enriches music files for the local server. shouldIgnore filters out files with an
 * ignored extension, short WAVs, the iTunes "Album Artwork" folder and .itlp directories. process
 * reads tags through TagLib and writes them into the file's music metadata record. getThumbnail
 * searches the requested song first and then the rest of its album, trying iTunes by persistent ID
 * before falling back to cover art embedded in the files. The iTunes directory set is rebuilt from
 * the platform music folders on every call.
 */
package com.elrador.local.server.metadata.music;

import com.elrador.audio.AudioMetadata;
import com.elrador.audio.TagLib;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.FiletypeHandlerInterface;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.media.itunes.artwork.iTunesArtworkParser;
import com.elrador.os.NativeHelper;
import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;
import com.elrador.util.Dimensions;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MusicFiletypeHandler implements FiletypeHandlerInterface {

  private static final Log log = LogFactory.getLog(MusicFiletypeHandler.class);
  private static final int DIRECTORY_CRITERIA = 1;
  /**
   * Measured in bytes, since it is compared against File.length(): a 500,000-byte WAV is ignored,
   * while a 1,000,000-byte one is kept.
   */
  private static final int MINIMUM_WAV_LENGTH = 1000000;
  /**
   * Entries must be lowercase because they are matched against the lowercased extension.
   */
  private static final Set<String> IGNORED_EXTENSIONS =
      new HashSet<String>() {{
        add("m4r");
      }};
  private static MusicFiletypeHandler instance;


  private MusicFiletypeHandler() {
  }

  /**
   * Creates the shared instance on the first call and returns that same object afterwards.
   */
  public static com.elrador.local.server.metadata.FiletypeHandlerInterface getInstance() {
    if (instance == null) {
      instance = new MusicFiletypeHandler();
    }

    return instance;
  }

  public int getDirectoryCriteria() {
    return DIRECTORY_CRITERIA;
  }

  public boolean canAggregate() {
    return false;
  }

  public boolean shouldRefreshOnRename() {
    return false;
  }

  public boolean shouldIgnore(File file) {
    if (file.getName() == null) {
      return true;
    }

    // substringAfterLast yields an empty string when the name has no dot, so "README" gets
    // extension "" and passes every extension check, while lowercasing lets "Song.M4R" match
    // "m4r".
    String extension = StringUtils.substringAfterLast(file.getName(), ".").toLowerCase();

    // Only regular files are dropped by extension; a directory named "x.m4r" falls through to the
    // later checks.
    if (file.isFile()
        && !StringUtils.isEmpty(extension)
        && IGNORED_EXTENSIONS.contains(extension)) {
      return true;
    }

    // Ignore small wav files
    if ("wav".equals(extension)) {
      boolean isSmallWave = file.length() < MINIMUM_WAV_LENGTH;
      if (isSmallWave) {
        return true;
      }
    }

    File parent = file.getParentFile();
    // Only an "Album Artwork" entry directly inside an existing iTunes folder is skipped; the same
    // name elsewhere is kept.
    if (parent != null && getITunesDirs().contains(parent)) {
      if ("Album Artwork".equalsIgnoreCase(file.getName())) {
        return true;
      }
    }

    if (file.isDirectory() && "itlp".equals(extension)) {
      return true;
    }

    return false;
  }

  public boolean process(LocalServerFile lsFile) {
    String extension = StringUtils.substringAfterLast(lsFile.getName(), ".").toLowerCase();
    LocalServerMetadataService metadataService = LocalServerMetadataService.getInstance();
    // A missing record, or one in another category, ends processing with false, so the cast below
    // only ever sees music records.
    LocalServerMetadata metadata = metadataService.getMetadata(lsFile, true);
    if (metadata == null || metadata.getCategory() != FileCategory.Music) {
      return false;
    }
    LocalServerMusicMetadata musicMetadata = (LocalServerMusicMetadata) metadata;
    // Null here means the file is unset or absent on disk, and the record is then left unchanged.
    AudioMetadata audioMetadata = getAudioMetadata(lsFile);
    if (audioMetadata == null) {
      return false;
    }

    // Add additional metadata to results
    log.debug("Processing metadata:" + musicMetadata);
    musicMetadata.copyAudioMetadata(audioMetadata);
    // DRM is only ever set to true here, never cleared, when the extension is in the protected
    // list.
    if (FileCategory.getProtectedExtensions().contains(extension)) {
      musicMetadata.setDrm(true);
    }
    return metadataService.updateMetadata(musicMetadata);
  }

  /**
   * Returns the first image found, or null if no song in the album yields artwork; an IOException
   * from decoding embedded art propagates to the caller.
   */
  public BufferedImage getThumbnail(LocalServerFile lsFile) throws IOException {
    LocalServerFileService fileService = LocalServerFileService.getInstance();
    LocalServerMetadataService metadataService = LocalServerMetadataService.getInstance();

    LocalServerMetadata fileMetadata = lsFile.getMetadata();
    if (fileMetadata == null
        || fileMetadata.getCategory() != FileCategory.Music) {
      return null;
    }

    LocalServerMusicMetadata musicMetadata = (LocalServerMusicMetadata) fileMetadata;

    // Find all of the songs for this album
    List<LocalServerMusicMetadata> songs =
        metadataService.findMusicAlbum(musicMetadata.getAlbumArtist(),
            musicMetadata.getArtist(),
            musicMetadata.getAlbum());
    // A non-empty album list is modified in place by the insertion below; an empty one is swapped
    // for a new list.
    if (songs.isEmpty()) {
      songs = new LinkedList<LocalServerMusicMetadata>();
    }

    // Ensure the original metadata object is in the order to be processed
    songs.add(0, musicMetadata);

    // Attempt to get artwork via iTunes
    try {
      // A NullPointerException outside the inner try, for example while building this parser or
      // when a song's file lookup yields null, abandons the whole iTunes stage and moves on to
      // embedded artwork.
      iTunesArtworkParser artworkParser =
          new iTunesArtworkParser(metadataService.getITunesLibraryID(), getITunesDirs());

      for (LocalServerMusicMetadata songMetadata : songs) {
        LocalServerFile metadataFile = fileService.findById(songMetadata.getFileId(), false, false);
        List<PersistentMusicID> persistentMusicIDs =
            PersistentMusicID.findMusicIDs(metadataFile.getFile());
        // For each persistent ID mapped to the song's path, the iTunes program is asked first and
        // the library parser second; a failure for one ID is swallowed so the next ID or song is
        // tried.
        for (PersistentMusicID persistentID : persistentMusicIDs) {
          try {
            log.info("Attempting to fetch artwork via iTunes: " + songMetadata);
            ITunes iTunes = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
            BufferedImage resizedImage = iTunes.getArtwork(persistentID.getPersistentID());
            if (resizedImage == null) {
              resizedImage = artworkParser.parseArtwork(persistentID.getPersistentID());
            }
            if (resizedImage != null) {
              log.info("Returning iTunes artwork for metadata: " + songMetadata);
              resizedImage.flush();
              return resizedImage;
            }
          } catch (NullPointerException nullPointerException) {
            // Continue on to find other artwork
          } catch (Exception e) {
            // Continue on to find other artwork
            log.warn("iTunes Album Artwork Exception for metadata: " + songMetadata, e);
          }
        }
      }
    } catch (NullPointerException nullPointerException) {
      // Continue on to find other artwork
      if (log.isDebugEnabled()) {
        log.debug("Cannot query iTunes Database");
      }
    }

    // Attempt to get artwork from the music file
    for (LocalServerMusicMetadata songMetadata : songs) {
      // Only songs whose metadata records album art are re-read with TagLib; an image that ImageIO
      // cannot decode gives null, and the loop moves on to the next song.
      if (songMetadata.getHasAlbumArt()) {
        log.info("Fetching album art from file: " + songMetadata);
        LocalServerFile serverFile = fileService.findById(songMetadata.getFileId(), false, false);
        AudioMetadata audioMetadata = getAudioMetadata(serverFile);
        if (audioMetadata != null && audioMetadata.getCoverArt() != null) {
          byte[] artwork = audioMetadata.getCoverArt().getImageData();
          if (artwork != null) {
            InputStream inputStream = new ByteArrayInputStream(artwork);
            BufferedImage image = ImageIO.read(inputStream);
            if (image != null) {
              log.info("Returning embedded artwork for metadata: " + songMetadata);
              image.flush();
              return image;
            }
          }
        }
      }
    }

    log.info("No artwork found for: " + lsFile.getName());
    return null;
  }

  /**
   * Collects the existing "iTunes" subfolder of each platform music folder; folders without one
   * are left out, so the set may be empty.
   */
  private static Set<File> getITunesDirs() {
    Set<File> iTunesPaths = new HashSet<File>();
    for (File musicDir : NativeHelper.getMusicFolder()) {
      File iTunesDir = new File(musicDir, "iTunes");
      if (iTunesDir.exists()) {
        iTunesPaths.add(iTunesDir);
      }
    }
    return iTunesPaths;
  }

  /**
   * Returns the TagLib result for the file's absolute path, or null when the file is unset or does
   * not exist on disk.
   */
  private AudioMetadata getAudioMetadata(LocalServerFile file) {
    // Get audio metadata
    File musicFile = file.getFile();
    if (musicFile != null && musicFile.exists()) {
      File musicFileToTag = musicFile;
      File temp = null;
      try {
        if (musicFileToTag != musicFile) {
          log.debug("TagLib: " + musicFile + " (" + musicFileToTag + ")");
        }
        else {
          log.debug("TagLib: " + musicFile);
        }
        return TagLib.tag(musicFileToTag.getAbsolutePath());
      }
      finally {
        if (temp != null) {
          temp.delete();
        }
      }
    }
    return null;
  }

  public RenderedImage getThumbnail(LocalServerFile file, Dimensions thumbnailSize)
      throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public boolean canResizeThumbnail() {
    return false;
  }

}

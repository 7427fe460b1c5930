/*
 * Drives iTunes through its COM interface (com4j) and reads iTunes library data to implement
 * MusicProgram. The COM-based methods get a controller from initITunesComController, do their
 * work, and release the COM objects they obtained in a finally block. Imports add files one at a
 * time and poll each returned operation status until iTunes reports it finished before moving on.
 * Library statistics and scan roots come from ITunesPlaylistReader, and folder locations are
 * derived from the music data path cached in cachedITunesPath.
 */
package com.elrador.programs;

import com.elrador.WindowsAPI;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.ZumoDriveSongInfo;
import com.elrador.file.RemoteFile;
import com.elrador.itunes.ClassFactory;
import com.elrador.itunes.IITArtwork;
import com.elrador.itunes.IITArtworkCollection;
import com.elrador.itunes.IITLibraryPlaylist;
import com.elrador.itunes.IITOperationStatus;
import com.elrador.itunes.IITTrack;
import com.elrador.itunes.IITUserPlaylist;
import com.elrador.itunes.IiTunes;
import com.elrador.ui.iTunes.ImportHelper;
import com.elrador.ui.iTunes.ImportProgressDispatcher;
import com.elrador.ui.iTunes.PlaylistImportProgressDispatcher;
import com.elrador.util.FileUtility;
import com.elrador.util.GenericContants;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.ITunesXmlReader;

import com4j.ComException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * class that abstracts all itunes interaction in one class.
 */
public class ITunes extends MusicProgram {
  protected static I18n i18n = I18nFactory.getI18n(ITunes.class, "com.elrador.i18n.Messages");
  private static Log log = LogFactory.getLog(ITunes.class);
  /**
   * Attempt limit. In importFilesIntoITunes the test ++tryNumber < TOTAL_TRIES+1 starts from 0, so
   * it allows 3 attempts (0→1, 1→2, then 2→3 stops). In importFileIntoITunes(String) tryNumber
   * starts at 1 with a post-increment, so it allows 2 attempts.
   */
  private static final int TOTAL_TRIES = 2;
  /**
   * Milliseconds between checks of IITOperationStatus.inProgress(), so every add waits at least
   * this long even if iTunes finishes at once.
   */
  private static final long ITUNES_SLEEP_TIME = 250L;
  /**
   * Filled lazily by getITunesPath. It stays null when the XML read fails, so the next call tries
   * again.
   */
  protected File cachedITunesPath = null;

  @Override
  public boolean isInstalled() {
    return WindowsAPI.isITunesInstalled();
  }
  
  
  /**
   * Replaces any same-named playlist with a fresh empty one and adds each remote file that has a
   * physical path, waiting for each add to finish. Returns the ids actually added, so ids with no
   * file or no path are left out. Returns null on cancellation or on any error.
   */
  public List<Long> importTracksIntoPlaylist(String playlistName, List<Long> remoteIds, 
      PlaylistImportProgressDispatcher progressDispatcher, ImportHelper helper) {
    IiTunes iTunes = null;
    IITUserPlaylist playlist = null;
    try {
      iTunes = initITunesComController();
      playlist = (IITUserPlaylist) iTunes.librarySource().playlists().itemByName(playlistName);
      if (playlist != null) {
        // The old playlist is deleted and its COM reference released here because the variable is
        // reassigned next, and the finally block would only release the new one.
        playlist.delete();
        playlist.dispose();
      }
      
      playlist = (IITUserPlaylist) iTunes.createPlaylist(playlistName);
      if (remoteIds != null) {
        // Sets the progress total to all requested ids, including any that are skipped later for
        // lacking a physical path.
        progressDispatcher.setPlaylistInfo(playlistName, remoteIds.size());
      }
      List<Long> importedRemotedIds = new ArrayList<Long>();
      
      for (Long remoteId : remoteIds) {
        RemoteFile remoteFile = RemoteFile.getByRemoteId(remoteId);

        if (remoteFile != null && remoteFile.getPhysicalPath() != null) {
          // Cancellation is checked only before a file that will be added. Files already added
          // stay in the new playlist even though the method returns null.
          if (helper.isCanceled()) {
            return null;
          }
          // addFile runs asynchronously in iTunes. The loop below blocks until the status stops
          // reporting inProgress, then releases the status before the next file.
          IITOperationStatus status = playlist.addFile(remoteFile.getPhysicalPath());
          boolean inProgress;
          do {
            try {
              Thread.sleep(ITUNES_SLEEP_TIME);
            } catch (Exception e) {
            }

            inProgress = status.inProgress();
          } while (inProgress);
          status.dispose();
          importedRemotedIds.add(remoteId);
          progressDispatcher.filesFinished(1);
        }
      }
      return importedRemotedIds;
    } catch (ComException e) {
      log.error("COM Error importing into iTunes", e);
    } catch (Exception e) {
      log.error("Error importing into iTunes", e);
    } finally {
      if (playlist != null) {
        playlist.dispose();
      }
      if (iTunes != null) {
        iTunes.dispose();
      }
    }
    return null;
  }

  /**
   * Adds the files to the main library playlist. An empty list or a cancellation counts as
   * success. Index i lives outside the retry loop, so after a failure a later attempt, on a fresh
   * controller, resumes at the first file not yet completed instead of re-adding earlier ones.
   */
  public boolean importFilesIntoITunes(ImportHelper importHelper, List<RemoteFile> remoteFiles,
                                       ImportProgressDispatcher importProgressDispatcher) {
    if (remoteFiles.size() == 0) {
      // if there are no files.  consider it successfully imported.
      return true;
    }

    boolean success = false;
    IiTunes iTunes = null;
    IITLibraryPlaylist playlist = null;
    RemoteFile remoteFile;

    // try a max of 3 times, resuming with the first file not yet imported
    int tryNumber = 0;
    int i = 0;
    
    do {
      try {
        iTunes = initITunesComController();
        playlist = iTunes.libraryPlaylist();

        while (i < remoteFiles.size()) {
          if (importHelper.isCanceled()) {
            return true;
          }

          // Each file is reloaded before use; a null reload or a missing physical path skips that
          // file without failing the attempt.
          remoteFile = remoteFiles.get(i).reload();
          if (remoteFile == null) {
            log.error("skipping import due to file is null");
            i++;
            continue;
          }
          if (remoteFile.getPhysicalPath() == null) {
            log.warn("skipping import" + remoteFile.getName());
            i++;
            continue;
          }

          // Progress advances when an add starts, not when iTunes finishes it.
          importProgressDispatcher.filesFinished(1);
          IITOperationStatus status = playlist.addFile(remoteFile.getPhysicalPath());
          boolean inProgress;
          do {
            try {
              Thread.sleep(ITUNES_SLEEP_TIME);
            } catch (Exception e) {
            }

            inProgress = status.inProgress();
          } while (inProgress);
          status.dispose();
          // i advances only after the add completes, so an exception during an add makes the next
          // attempt retry that same file.
          i++;
        }
        success = true;

      } catch (ComException e) {
        log.error("COM Error importing into iTunes", e);
      } catch (Exception e) {
        log.error("Error importing into iTunes", e);
      } finally {
        // make sure dispatcher's are disposed of
        log.info("Safe releasing iTunes dispatcher");
        if (playlist != null) {
          playlist.dispose();
        }
        if (iTunes != null) {
          iTunes.dispose();
        }
      }

      // if not successful, take a rest and try again
      if (!success) {
        // pause to be able to try again
        try {
          // One second pause before a new attempt. The loop exits early once an attempt succeeds.
          Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
      }
    } while (!success && ++tryNumber < (TOTAL_TRIES+1));
    return success;  
  }

  /**
   * Finds out whether iTunes copies imported files into its own folder. It imports the bundled
   * test MP3, waits one second, and finds the new track by name. If a folder named after the test
   * album then exists under iTunesPath, the result is COPY, otherwise NOT_COPY. NOT_FOUND remains
   * when the import, the lookup or any COM call fails.
   */
  public GenericContants.ITunesCopySettings detectITunesCopyFlag(File iTunesPath) throws InterruptedException {
    GenericContants.ITunesCopySettings copySettings = GenericContants.ITunesCopySettings.NOT_FOUND;
    IITOperationStatus status = null;
    try {
      status = importFileIntoITunes(
          ZumoDriveSongInfo.getTestMp3File().getAbsolutePath());
    
      if (status == null) {
        return copySettings;
      }
      // wait for itunes to import the file
      Thread.sleep(1000);
      IITTrack testTrack = status.tracks().itemByName(ZumoDriveSongInfo.getTestMp3TrackName());
      if (testTrack == null) {
        return copySettings;
      }

      // now check the file
      File itunesMusicFolder = new File(iTunesPath, ZumoDriveSongInfo.getTestMp3AlbumName());
      // we need to delete this file
      if (itunesMusicFolder.exists()) {
        // The copied album folder is removed so that a leftover folder does not make a later
        // detection report COPY.
        FileUtility.delete(itunesMusicFolder);
        copySettings = GenericContants.ITunesCopySettings.COPY;
      } else {
        copySettings = GenericContants.ITunesCopySettings.NOT_COPY;
      }
      // Removes the test track from the library once the check is done.
      testTrack.delete();
    } catch (ComException e) {
      log.error("COM Error importing into iTunes", e);
    } catch (Exception e) {
      log.error("Error when detecting iTunes copy settings", e);
    } finally {
      if (status != null) {
        status.dispose();
      }
    }
    return copySettings;
  }

  private synchronized IiTunes initITunesComController() throws Exception {
    return initITunesComController(true);
  }

  /**
   * With showWindow false, it records whether iTunes was already running and minimizes the browser
   * window only if it was not. If setup fails after the COM object exists, it is released and quit
   * only when it was not running before, then the exception is rethrown. With showWindow true,
   * wasRunning stays false, so a failure always quits iTunes. Synchronized so controller creation
   * is serialized on this instance.
   */
  private synchronized IiTunes initITunesComController(boolean showWindow) throws Exception {
    boolean wasRunning = false;
    if (!showWindow) {
      wasRunning = WindowsAPI.isAppRunning(1);
    }
    IiTunes iTunes = null;
    try {
      iTunes = ClassFactory.createiTunesApp();
      if (!showWindow) {
        if (!wasRunning) {
            iTunes.browserWindow().minimized(true);
        }
      }
      return iTunes;
    } catch (Exception e) {
      if (iTunes != null) {
        iTunes.dispose();
        if (!wasRunning) {
          iTunes.quit();
        }
        
        ClassFactory.releaseiTunesApp();
      }
      throw e;
    }
  }

  /**
   * Starts the add and returns the status at once without waiting for completion.
   */
  private IITOperationStatus importFileIntoITunes(IITLibraryPlaylist playlist, String physicalPath) {
    return playlist.addFile(physicalPath);
  }

  /**
   * Gets a controller and tells iTunes to quit. Failures are only logged.
   */
  public void quit() {
    IiTunes iTunes = null;
    try {
      iTunes = initITunesComController();
      iTunes.quit();
    } catch (ComException e) {
      log.error("COM Error importing into iTunes", e);
    } catch (Exception e) {
      log.error("unexpected Exception ", e);
    } finally {
      if (iTunes != null) {
        iTunes.dispose();
      }
    }
  }


  /**
   * Reports true when a COM controller can be obtained and false on any exception. The controller
   * is released either way.
   */
  public boolean isITunesOpen() {
    IiTunes iTunes = null;
    try {
      iTunes = initITunesComController();
      return true;
    } catch (ComException e) {
      log.error("COM Error importing into iTunes", e);
    } catch (Exception e) {
      log.error("unexpected Exception ", e);
    } finally {
      if (iTunes != null) {
        iTunes.dispose();
      }
    }
    return false;
  }

  /**
   * Launches the executable that WindowsAPI reports. A null or empty path only logs.
   */
  public void openITunes() {
    String path = WindowsAPI.pathToItunesExe();
    if (path != null && !path.equals("")) {
      WindowsAPI.launchApplication(path, null);
    } else {
      log.info("Couldn't find the path to itunes. Shouldn't happen");
    }
  }

  /**
   * Tries the add up to twice, sleeping one second after every attempt, including a successful
   * one. The controller and library playlist are released before returning, while the returned
   * status is left for the caller to release.
   */
  public IITOperationStatus importFileIntoITunes(String filePath) {
    IiTunes iTunes = null;
    IITLibraryPlaylist playlist = null;
    try {
      iTunes = initITunesComController();
      playlist = iTunes.libraryPlaylist();
      IITOperationStatus status = null;
      // only try a max of 2 times
      int tryNumber = 1;
      do {
        try {
          status = importFileIntoITunes(playlist, filePath);
        } catch (ComException e) {
          log.error("COM could not import test file into iTunes. Try #" + tryNumber, e);
        } catch (Exception e) {
          log.error("Could not import test file into iTunes. Try #" + tryNumber, e);
        } finally {
          // wait 1 second
          Thread.sleep(1000);
        }
      } while (status == null && tryNumber++ < TOTAL_TRIES);
      return status;
    } catch (Exception e) {
      log.error("Error importing temp song into iTunes ", e);
    } finally {
      if (playlist != null) {
        playlist.dispose();
      }
      if (iTunes != null) {
        iTunes.dispose();
      }
    }
    return null;
  }

  @Override
  public String getIconPath() {
    return "wizard/media/itunes_icon_medium.png";
  }

  /**
   * An XML parser or SAX error is swallowed and leaves the cache null, so callers can receive
   * null.
   */
  protected File getITunesPath() {
    if (cachedITunesPath == null) {
      try {
        ITunesXmlReader iTunesXmlReader = new ITunesXmlReader();
        cachedITunesPath = iTunesXmlReader.getMusicDataPath();
      } catch (ParserConfigurationException e) {}
      catch (SAXException e) {}
    }
    return cachedITunesPath;
  }

  @Override
  public String getProgramName() {
    return i18n.tr("iTunes");
  }

  /**
   * Any failure reading the iTunes playlist data yields 0 here and in the two count methods below.
   */
  @Override
  public float getHoursOfPlay() {
    try {
      return ITunesPlaylistReader.getInstance().getHoursOfPlay();
    } catch (Exception ex) {
      return 0.0F;
    }
  }

  @Override
  public long getPlaylistCount() {
    try {
      return ITunesPlaylistReader.getInstance().getPlaylistCount();
    } catch (Exception ex) {
      return 0;
    }
  }

  @Override
  public long getSongCount() {
    try {
      return ITunesPlaylistReader.getInstance().getSongCount();
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Prefers the "Music" subfolder of the music data path and falls back to the data path itself
   * when that folder is missing.
   */
  @Override
  public File getRoot() {
    final File musicFile = new File(getITunesPath(), "Music");
    return (musicFile.exists()) ? musicFile : getITunesPath();
  }

  @Override
  public boolean doScan() {
    return true;
  }

  /**
   * Any failure reading the song roots yields an empty set, so scanning finds no iTunes roots.
   */
  @Override
  public Set<File> getScanRoots() {
    try {
      return ITunesPlaylistReader.getInstance().getSongRoots();
    } catch (Exception ex) {
      // whatever
      return new HashSet<File>();
    }
  }

  /**
   * Returns null unless iTunes is installed and artwork is enabled in AppSettings. Connects
   * without showing the iTunes window. Synchronized so concurrent artwork lookups on this instance
   * run one at a time.
   */
  public synchronized BufferedImage getArtwork(String hexIdentifier) {
    if (!isInstalled() || !AppSettings.getITunesArtworkEnabled()) {
      return null;
    }
    IiTunes iTunes = null;
    File temporaryFile = null;
    IITArtworkCollection artworkCollection;
    IITArtwork artwork;
    try {
      log.debug("Attempting to fetch iTunes Artwork via COM interface.");
      // we don't show iTunes
      iTunes = initITunesComController(false);
      // The 64-bit persistent id is padded to 16 hex digits and split into high and low 32-bit
      // halves. For example, "1A2B" becomes "0000000000001A2B", giving left 0 and right 0x1A2B =
      // 6699. Casting to int keeps the bit pattern, so "FFFFFFFF" parses to 4294967295 and is
      // passed as -1.
      hexIdentifier = StringUtils.leftPad(hexIdentifier, 16, '0');
      long iTunesIdLeft = Long.parseLong(StringUtils.left(hexIdentifier, 8),16);
      long iTunesIdRight = Long.parseLong(StringUtils.right(hexIdentifier,8),16);
      // An unknown id leaves track null, and the NullPointerException on the next line is caught
      // below and turned into null without logging.
      IITTrack track = iTunes.libraryPlaylist().tracks().itemByPersistentID((int)iTunesIdLeft, (int)iTunesIdRight);
      artworkCollection = track.artwork();
      if (artworkCollection.count() > 0) {
        artwork = artworkCollection.item(1);
        // The image is fetched by having iTunes save it to a temporary file and reading that file
        // back with ImageIO. The finally block deletes the file.
        temporaryFile = File.createTempFile("zumo.audio", ".art");
        artwork.saveArtworkToFile(temporaryFile.getAbsolutePath());
        BufferedImage artBufferedImage = ImageIO.read(temporaryFile);
        return artBufferedImage;
      } else {
        return null;
      }
    } catch (NullPointerException e) {
      // this can happen if the iTunes file can't be found in the DB.
      // no reason to log
      return null;
    } catch (Exception e0) {
      log.error("Exception when attempting to find iTunes artwork via COM interface.", e0);
      return null;
    } finally {
      if (iTunes != null) {
        iTunes.dispose();
        iTunes = null;
      }
      // Released on every path, including when controller creation failed.
      ClassFactory.releaseiTunesApp();
      
      if (temporaryFile != null && temporaryFile.exists()) {
        temporaryFile.delete();
      }
    }    
  }


  /**
   * Excludes the Movies and TV Shows folders under the iTunes music data path.
   */
  @Override
  public Set<File> getExclusions() {
    Set<File> blacklist = new HashSet<File>();
    File iTunesPath = getITunesPath();
    blacklist.add(new File(iTunesPath,"Movies"));
    blacklist.add(new File(iTunesPath,"TV Shows"));
    return blacklist;
  }

  @Override
  public String getRootIconPath() {
    return "wizard/media/itunes.png";
  }

  @Override
  public Set<File> getBlacklist() {
    // Blacklists the "Album Artwork" folder that sits beside the music data path, in its parent,
    // and only when that path is known.
    Set<File> blacklist = new HashSet<File>();
    if (getITunesPath() != null)
      blacklist.add(new File(getITunesPath().getParent(), "Album Artwork"));
    return blacklist;
  }

  /**
   * Should not use this function without turning iTunes off or it will try and open a 
   * Dialog box in COM that will be shown to the user.....
   */
  public void safeDeletePlaylist(String playlistName) {
    // Looks the playlist up by name and deletes it. Any exception is logged rather than thrown.
    IiTunes iTunes = null;
    IITUserPlaylist playlist = null;
    try {
      iTunes = initITunesComController();
      playlist = (IITUserPlaylist) iTunes.librarySource().playlists().itemByName(playlistName);
      deletePlaylist(playlist);
    } catch (Exception e) {
      log.error("Error importing into iTunes", e);
    } finally {
      if (playlist != null) {
        playlist.dispose();
      }
      if (iTunes != null) {
        iTunes.dispose();
      }
    }           
  }
  
  /**
   * Releases the playlist whether or not the delete succeeds. Only IllegalStateException is
   * handled here; other exceptions reach the caller.
   */
  private void deletePlaylist(IITUserPlaylist playlist) {
    try {
      playlist.delete();
    } catch (IllegalStateException e) {
      log.error("could not delete playlist " + e);
    } finally {
      playlist.dispose();
    }
  }
}

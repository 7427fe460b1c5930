package com.elrador.media.itunes;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.MiscSettings;
import com.elrador.programs.MediaProgram;
import com.elrador.util.SafeRunnable;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.Playlist;

import java.util.Map;

/**
 * Keeps the periodic iTunes playlist importer registered while playlist sync is on. The importer
 * stores each synced iTunes playlist as a locally changed Playlist.
 */
public class PlaylistManager {

  private static final long IMPORT_PERIOD = 4 * 60 * 1000;

  private static PlaylistManager instance;

  private long importerId = -1;

  private PlaylistManager() {
  }

  public static synchronized PlaylistManager getInstance() {
    if (instance == null) {
      instance = new PlaylistManager();
    }
    return instance;
  }

  /**
   * Registers the importer when MiscSettings.getSyncPlaylists() is on and it is not yet
   * registered; unregisters it when the setting is off.
   */
  public synchronized void handleImporterRegistration() {
    if (MiscSettings.getSyncPlaylists()) {
      if (importerId == -1) {
        importerId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
          @Override
          public void safeRun() throws Exception {
            importPlaylists();
          }
        }, IMPORT_PERIOD);
      }
    } else if (importerId != -1) {
      RunnableManager.getInstance().unregisterRunnable(importerId);
      importerId = -1;
    }
  }

  private void importPlaylists() throws Exception {
    if (!MediaProgram.isInstalled(MediaProgram.Type.iTunes)) {
      return;
    }
    for (Map<String, Object> info : ITunesPlaylistReader.getInstance().getZumoDrivePlaylists()) {
      Playlist playlist = Playlist.findOrCreate(info, Playlist.State.LOCAL_CHANGED);
      if (playlist != null) {
        playlist.save();
      }
    }
  }
}

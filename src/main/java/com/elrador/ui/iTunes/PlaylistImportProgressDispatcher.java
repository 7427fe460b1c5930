package com.elrador.ui.iTunes;

/**
 * Import progress for one playlist at a time: each new playlist restarts the count.
 */
public class PlaylistImportProgressDispatcher extends ImportProgressDispatcher {

    public void setPlaylistInfo(String playlistName, int fileCount) {
        filesDone = 0;
        filesTotal = fileCount;
    }
}

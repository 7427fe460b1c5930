package com.elrador.file;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.ui.ZumoUI;

import java.util.ArrayList;
import java.util.List;

import net.sf.zalbetec.annotations.NoColumn;

/**
 * Tracks which files have been most recently modified, including files in watched folders that are
 * updated locally.
 */
public class RecentFile extends IdentifiableDatabaseObject {

    /**
     * The cutoff is now minus REMOVE_TIME (432,000,000 ms). Rows whose lastModified is earlier are
     * deleted.
     */
    public static void removeOldItems() {
        // remove RecentFiles that are older than 5 days
        DBServer.getInstance()
                .executeUpdate("DELETE FROM RecentFile WHERE lastModified < ?", "error removing RecentFiles",
                        System.currentTimeMillis() - REMOVE_TIME);
    }

    private static final long REMOVE_TIME = 5L * 24 * 60 * 60 * 1000; // Removes items older than 5 days

    // The actual date that was listed as modified
    private long lastModified;

    // The file with the last modified date
    private long fileId;

    /**
     * Gets a list of RecentFiles that have been recently updated. The list may be shorter than
     * <count> because RecentFile is a tracking table that may be stale - referencing deleted files or
     * folders.
     *
     * @param count
     *            the number of recent files
     *
     * @return a list of files (could be less than count but never more).
     *
     * @see {@link RecentFile}
     */
    public static List<RecentFile> getRecentlyChanged(int count) {
        // We want to fetch a surplus of recent files from the SQL because
        // some of them may have been deleted
        int max = Math.max(count, 100);
        // Reads at least 100 rows, since stale rows point at deleted or missing files. Example:
        // count 10 reads 100 rows and returns the first 10 whose files still exist and are not
        // deleted.
        List<RecentFile> recentFiles = readList(RecentFile.class,
                SQL.GET_RECENT_FILE_BY_UPDATE_TIME.prepared(), "cannot get recent files", max);
        List<RecentFile> legitRecentFiles = new ArrayList<RecentFile>();

        if (recentFiles != null) {
            for (RecentFile recentFile : recentFiles) {
                RemoteFile rf = recentFile.getRemoteFile();
                if (rf != null && !rf.getIsDeleted()) {
                    legitRecentFiles.add(recentFile);
                    if (legitRecentFiles.size() == count) {
                        return legitRecentFiles;
                    }
                }
            }
        }

        return legitRecentFiles;
    }

    /**
     * Updates the table of recently changed files.
     *
     * @param rf
     *            the remote file
     * @return the recent file
     *
     * @see {@link RecentFile}
     */
    public static RecentFile updateRecentlyChanged(RemoteFile rf) {
        // We want to avoid tracking changes on folders and empty or temp files
        if (rf == null || rf.getIsDir() || rf.getLatestSize() == 0 || rf.isTemp() || rf.shouldIgnoreRecursive()) {
            return null;
        }
        RecentFile recentFile = create(rf);
        // The tray menu is refreshed only when a row was actually saved.
        if (recentFile != null) {
            ZumoUI.getInstance().getTray().requestRecentMenuRefresh();
        }
        return recentFile;
    }

    /**
     * Only files already stored with an id of 1 or more are tracked. There is one row per file id:
     * an existing row is updated, otherwise a new one is created.
     */
    public static RecentFile create(RemoteFile rf) {
        long remoteFileId = rf.getId();
        if (remoteFileId < 1) {
            return null;
        }

        RecentFile recentFile = null;

        // Read it from the DB if it exists
        recentFile = read(RecentFile.class, SQL.GET_RECENT_FILE_BY_FILE_ID.prepared(),
                "Error getting recent file by file id", remoteFileId);

        // Create it if it doesn't exist
        if (recentFile == null) {
            recentFile = new RecentFile(remoteFileId);
        }

        // Update it with the appropriate date
        if (rf.isWatchedChild()) {
            // Timestamp source in priority order: the local file time for watched children, the
            // server time for files on the server, otherwise the current time.
            recentFile.setLastModified(rf.getLocalFile().lastModified());
        } else if (rf.isOnServer()) {
            recentFile.setLastModified(rf.getServerLastModified());
        } else {
            recentFile.updateLastModified();
        }

        // Save it
        recentFile.save();
        return recentFile;
    }

    public RecentFile() {
    }

    public RecentFile(long fileId) {
        this.setFileId(fileId);
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void updateLastModified() {
        this.setLastModified(System.currentTimeMillis());
    }

    @NoColumn
    public RemoteFile getRemoteFile() {
        return RemoteFile.getById(fileId);
    }
}

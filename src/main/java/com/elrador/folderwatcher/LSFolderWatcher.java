package com.elrador.folderwatcher;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.server.ShellExtCacheHandler;
import com.elrador.sync.SyncManager;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Folder watch implementation for the local server.
 */

public class LSFolderWatcher {

  private static LSFolderWatcher watcher;

  protected static I18n i18n = I18nFactory.getI18n(LSFolderWatcher.class,
      "com.elrador.i18n.Messages");

  protected static Log log = LogFactory.getLog("com.elrador.folderwatcher.LSFolderWatcher");

  private Map<Long, LocalServerFile> renameFromList = null;

  private LocalServerFileService lsfService = LocalServerFileService.getInstance();

  /**
   * Lazily creates the one instance on first call; every later call returns that same instance.
   */
  public static LSFolderWatcher getWatcher() {
    if (watcher == null) {
      watcher = new LSFolderWatcher();
    }
    return watcher;
  }

  private LSFolderWatcher() {
    // Keyed by watch id, so each watched folder holds at most one pending rename source; a second
    // FILE_RENAMED_OLD before its FILE_RENAMED_NEW replaces the first.
    renameFromList = new ConcurrentHashMap<Long, LocalServerFile>();
  }

  /**
   * Adds a local server folder and refreshes it from disk. Returns the existing watch info if the
   * folder is already added, or null if it cannot be added.
   */
  public LocalServerWatchInfo addLocalServerWatch(String canonPath) {
    // A path that no longer exists on disk is not added and yields null.
    File fullPathName = new File(canonPath);

    if (!fullPathName.exists()) {
      return null;
    }


    if (!Platform.isWindows() && fullPathName.isHidden()) {
      // hidden folders are skipped outside of Windows
      return null;
    }

    String rootId = LocalServer.getServerId();

    // Must also check if name exists under local server folder in server DB!
    RemoteFile remoteRoot = RemoteFile.getRemoteRoot(rootId);
    String remoteParentPath = remoteRoot.getRemotePath();
    // Makes sure the parent path ends in a slash so appending the name gives a child path, e.g.
    // "/X" becomes "/X/" and then "/X/Photos".
    if (!StringUtils.endsWith(remoteParentPath, "/")) {
      remoteParentPath += "/";
    }

    String name = FileUtility.getDisplayFileName(fullPathName);
    String appendedName = name;
    int count = 1;

    RemoteFile existingRemoteFile;
    // Resolves name clashes under the remote root. If "Photos" is taken by a different folder, it
    // tries "Photos_1", then "Photos_2", and so on. If the taken name already maps to watch info
    // for this same disk folder, that info is returned and nothing new is added.
    while ((existingRemoteFile = RemoteFile.getByPath(rootId, remoteParentPath + appendedName)) != null) {
      LocalServerWatchInfo existingInfo = LocalServerWatchInfo.getByLSFId(existingRemoteFile
          .getLocalServerFileId());
      if (existingInfo != null && fullPathName.equals(new File(existingInfo.getCachePath()))) {
        return existingInfo;
      } else {
        appendedName = name + "_" + count++;
      }
    }
    // Create folder in LocalServer (in Db)
    // This call creates a backing document (LocalServerFile) in local
    // server
    LocalServerFile lsf = LocalServer.getInstance().addFolder(fullPathName, appendedName);
    // The DB row and the upload below depend on the new backing file's id, so a failed add stops
    // here.
    if (lsf == null) {
      log.error("failed to add folder to local server");
      return null;
    }

    // Create local-server directory in DB
    RemoteFile remoteDir = RemoteFile.getByPath(rootId, remoteParentPath + appendedName, true,
        true);
    // Only a new row, or one without a server id, is filled in and saved; an existing linked row
    // keeps its values and forces no upload.
    if (!remoteDir.existsInDB() || !remoteDir.hasServerId()) {
      remoteDir.setParent(remoteRoot);
      remoteDir.setServerId(rootId);
      remoteDir.setCanShare(false);
      remoteDir.setIsDir(true);
      remoteDir.setLocalServerFileId(lsf.getId());
      remoteDir.setLocalServerBackingDir(canonPath);
      remoteDir.setNextUploadTime(System.currentTimeMillis());
      remoteDir.setIsLocalChanged(true);
      remoteDir.save();

      // Triggers an upload right after the directory row is saved as locally changed with its next
      // upload time set to now.
      SyncManager.getInstance().forceUpload(true);

    }

    // refresh the added folder from disk
    lsfService.refreshFromDisk(true, lsf, true);

    // Can be null when no watch info row exists for the new backing file.
    return LocalServerWatchInfo.getByLSFId(lsf.getId());
  }

  /**
   * Test if this is a new folder; if not, disallow creating it.
   * 
   * @throws FolderWatcherException
   */
  protected static void validateFolder(File folderPath) throws FolderWatcherException {

    // 2 checks: is the last path a child of original path?
    // or is the original path a child of the last path?
    // if not, allow new path to be watched
    for (LocalServerWatchInfo w : LocalServerWatchInfo.getAllLSWIs()) {
      // The three checks throw on the first conflict; with no watched folders, any folder passes.
      File oldPath = new File(w.getCachePath());
      if (oldPath.equals(folderPath))
        // if the folder is already being watched
        throw new FolderWatcherException(i18n.tr("{0} is already added to {1}.", folderPath
            .getName(), GeneralConfig.getBrandName()));
      if (FileUtility.isChild(oldPath, folderPath))
        // We can't watch a subfolder of an already watched folder
        throw new FolderWatcherException(i18n.tr(
            "{0} is a subfolder of {1}, which is already added to {2}.", folderPath.getName(),
            oldPath.getName(), GeneralConfig.getBrandName()));
      if (FileUtility.isChild(folderPath, oldPath))
        // We can't watch a folder that contains an already watched
        // folder
        throw new FolderWatcherException(i18n.tr(
            "{0} has already been added to {1} and is a parent of {2}", oldPath.getName(),
            GeneralConfig.getBrandName(), folderPath.getName()));

    }
  }

  /**
   * A null directory counts as removed. The directory's server id, backing dir and backing file id
   * are cleared first, and the id read while clearing is then used to remove the folder from the
   * local server.
   */
  protected boolean removeFolder(RemoteFile remoteDir, LocalServerWatchInfo wfi, boolean recursive) {
    if (remoteDir == null)
      return true;

    // Remove the folder from server DB tracking first
    remoteDir.setServerId(null);
    remoteDir.removeLocalServerBackingDir();
    long lsfId = remoteDir.removeLocalServerFileId();

    return LocalServer.getInstance().removeFolder(
        lsfService.findByIdSafe(lsfId, false, false));
  }

  /**
   * Always succeeds for the local server.
   */
  protected boolean switchWatchState(RemoteFile remoteDir, long watchedAncestorId) {
    return true;
  }

  /**
   * A null entry does nothing; otherwise the native watch is dropped and the shell extension
   * caches are updated for its path.
   */
  protected void prepareForCancel(LocalServerWatchInfo wfi) {
    // stop the native watch and update the shell extension caches
    if (wfi != null) {
      NativeHelper.removeFolderUnique(wfi.getCachePath(), FolderWatcher
          .transformToWatcherEventInfoId(wfi.getId()));
      ShellExtCacheHandler.updateFWCaches(wfi.getCachePath(), false);
    }
  }

  protected void startup() {
    // none for now
  }

  protected void stop() {
    // none for now
  }

  protected void onWatcherFail(long folderId) {
  }

  /**
   * Local Server Event Handling
   */
  protected void handleEvent(WatcherEventInfo wei) {

    int event = wei.getEvent();
    String path = wei.getPathFromWatchDir();
    String additionalParam = wei.getAdditionalParam();
    long wfiId = wei.getWId();

    // if the path is empty then something is really wrong
    if (path == null || path.length() == 0) {
      log.error("Sanity check for empty path failed. ");
      return;
    }

    // do a DB lookup - if this fails then something is really wrong.
    LocalServerWatchInfo wfi = LocalServerWatchInfo.getById(wfiId);

    if (wfi == null) {
      log.error("Local Server Watched folder doesn't exist");
      return;
    }

    // Events for a watch whose backing folder can't be found are dropped without logging.
    LocalServerFile lsf = lsfService.findByIdSafe(wfi.getLSFId(), true, false);
    if (lsf == null)
      return;
    // DB path of the affected file, e.g. folder "/data/Music" with event path "a/b.mp3" gives
    // "/data/Music/a/b.mp3"; file is null when that path isn't in the DB yet.
    String filePath = FileUtility.getCleanPath(new File(lsf.getPath(), path).getAbsolutePath());
    LocalServerFile file = lsfService.findByPath(filePath, false, true, false);

    switch (FsEvent.Event.getEvent(event)) {

    case FILE_ADDED:
    case FILE_EDITED:
      // Resolved against the folder's location on disk and canonicalized before marking; if
      // canonicalizing fails, the event is only logged.
      File f = new File(lsfService.getPathOnDisk(lsf), path);
      try {
        lsfService.markFile(file, f.getCanonicalFile());
        log.info("file added/edited and marked for aggregation: " + filePath);

      } catch (IOException e) {
        log.warn("IO Exception canonicalizing file " + f, e);
      }
      break;
    case FILE_REMOVED:
      lsfService.deleteAllFromDb(file);
      log.info("file deleted: " + filePath);
      break;

    case FILE_RENAMED:
      // For this event the additional param holds the new path relative to the watched folder;
      // when the old file isn't in the DB, only the log line runs.
      String newFilePath = FileUtility.getCleanPath(new File(lsf.getPath(), additionalParam)
          .getAbsolutePath());
      // Rename the file within our database
      if (file != null) {
        try {
          lsfService.move(file, newFilePath);
        } catch (IOException e) {
          log.error("could not move " + file + " to " + newFilePath, e);
        }
      }
      log.info("file renamed: " + filePath + " => " + newFilePath);
      break;
    // A rename split into two events: OLD stores the source here, and NEW for the same watch id
    // takes it and moves it to its new path.
    case FILE_RENAMED_OLD:
      if (file != null) {
        renameFromList.put(wfiId, file);
      }
      break;
    case FILE_RENAMED_NEW:
      LocalServerFile fileRenamedFrom = renameFromList.remove(wfiId);
      // No stored source (unknown file, or the OLD event never came), so the destination is
      // handled like an added file.
      if (fileRenamedFrom == null) {
        File f1 = new File(lsfService.getPathOnDisk(lsf), path);
        try {
          lsfService.markFile(file, f1.getCanonicalFile());
          log.info("file added from rename since source file doesn't exist " + filePath);
        } catch (IOException e) {
          log.warn("IO Exception canonicalizing file " + f1, e);
        }
      } else {
        try {
          lsfService.move(fileRenamedFrom, filePath);
        } catch (IOException e) {
          log.error("could not move " + fileRenamedFrom + " to " + filePath);

        }
      }
      break;
    // Unknown event codes are only logged.
    default:
      log.error("Unexpected event to process. for " + path);
    }
  }
}

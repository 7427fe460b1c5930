/*
 * Dispatches metadata work to one of four singleton handlers, chosen by running a file through
 * FileCategory.detectCategory and switching on the category. The query methods first check
 * canHandle and fall back to false, null or -1 for files without a handler. The handle method uses
 * shouldHandle to decide whether a file needs work, then wraps that work in a saved
 * MediaMetadataTransaction. The realHandle method calls the handler directly and then runs the
 * combined handler for combined categories.
 */
package com.elrador.local.server.metadata;

import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.combined.CombinedAggregateFiletypeHandler;
import com.elrador.local.server.metadata.music.MusicFiletypeHandler;
import com.elrador.local.server.metadata.photo.PhotoFiletypeHandler;
import com.elrador.local.server.metadata.video.VideoFiletypeHandler;
import com.elrador.util.Dimensions;
import com.elrador.util.PhotoHelper;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FiletypeHandler {
  protected static final Log log = LogFactory.getLog("com.elrador.local.server.metadata.FiletypeHandler");

  public static boolean canHandle(LocalServerFile _lsf) {
    if (_lsf == null) {
      return false;
    }

    return getHandler(_lsf) != null;
  }

  public static boolean canHandle(File _file) {
    if (_file == null) {
      return false;
    }

    return getHandler(_file) != null;
  }

  public static boolean canHandle(FileCategory _category) {
    // The guard is needed because getHandler switches on the category, and switching on a null
    // enum throws NullPointerException.
    if (_category == null) {
      return false;
    }

    return getHandler(_category) != null;
  }

  /**
   * Returns false both for files with no handler and for handlers that don't aggregate.
   */
  public static boolean canAggregate(LocalServerFile _lsf) {
    if (canHandle(_lsf)) {
      return getHandler(_lsf).canAggregate();
    }

    return false;
  }

  public static boolean canAggregate(File _file) {
    if (canHandle(_file)) {
      return getHandler(_file).canAggregate();
    }

    return false;
  }

  public static boolean canAggregate(FileCategory _category) {
    if (canHandle(_category)) {
      return getHandler(_category).canAggregate();
    }

    return false;
  }

  public static boolean shouldRefreshOnRename(LocalServerFile _lsf) {
    if (canHandle(_lsf)) {
      return getHandler(_lsf).shouldRefreshOnRename();
    }

    return false;
  }

  public static boolean shouldRefreshOnRename(File _file) {
    if (canHandle(_file)) {
      return getHandler(_file).shouldRefreshOnRename();
    }

    return false;
  }

  public static boolean shouldRefreshOnRename(FileCategory _category) {
    if (canHandle(_category)) {
      return getHandler(_category).shouldRefreshOnRename();
    }

    return false;
  }

  public static boolean shouldHandle(LocalServerFile _lsf) {
    // An ignored file is never handled, even when it has no metadata yet. For example, stored
    // modified time 1000 against a current 1200 means re-handling; equal times with sizes 500 and
    // 600 also mean re-handling.
    if (canHandle(_lsf) && !shouldIgnore(_lsf)) {
      LocalServerMetadata lsm = LocalServerMetadataService.getInstance().getMetadata(_lsf, false);

      // There is no metadata, so this is a new item.  We need to handle it.
      // Or the metadata is dirty, so we should re-run it.
      // Or the new file modified time is newer than what's in the database.
      // Or the file size changed on us.
      return (lsm == null)
              || lsm.getDirty()
              || (lsm.getLastFileModified() < _lsf.getLastModified())
              || (lsm.getFileSize() != _lsf.getSize());
    }

    return false;
  }

  public static boolean shouldAggregate(FileCategory _category, long _countOfType, boolean _hasSubtypeAggregate) {
    FiletypeHandlerInterface handler = getHandler(_category);

    if (handler == null) {
      return false;
    }
    else if (!handler.canAggregate()) {
      return false;
    }

    // A subtype aggregate lowers the bar to a single file. Otherwise the count must be strictly
    // above the criteria: with criteria 10, a count of 10 gives false and 11 gives true.
    if (_hasSubtypeAggregate && (_countOfType > 0)) {
      return true;
    }
    else if (_countOfType > handler.getDirectoryCriteria()) {
      return true;
    }

    return false;
  }

  /**
   * A null file counts as ignored. A file with a handler follows that handler's rule. A directory
   * without a handler is ignored if it is the config directory or if any category handler ignores
   * it. Any other file is not ignored.
   */
  public static boolean shouldIgnore(File _file) {
    if (_file == null) {
      return true;
    }
    FiletypeHandlerInterface handler = getHandler(_file);

    if (handler != null) {
      return handler.shouldIgnore(_file);
    }
    else {
      if (_file.isDirectory()) {
        if (_file.equals(AppSettings.getConfigDirectory())) {
          return true;
        }

        // If it's a directory, do we want to ignore it for one of the types it aggregates?
        FileCategory[] categories = FileCategory.values();
        for (FileCategory category : categories) {
          // Categories outside the switch in getHandler yield null and are skipped.
          FiletypeHandlerInterface categoryHandler = getHandler(category);

          if (categoryHandler != null) {
            if (categoryHandler.shouldIgnore(_file)) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  public static boolean shouldIgnore(LocalServerFile _lsf) {
    if (_lsf == null) {
      return true;
    }

    return shouldIgnore(_lsf.getFile());
  }

  /**
   * Saves and runs a metadata transaction for the file if it needs handling.
   *
   * @param _lsf The file to handle.
   * @return Whether the transaction succeeded.
   */
  public static boolean handle(LocalServerFile _lsf) {
    boolean status = false;

    if (shouldHandle(_lsf)) {
      // The transaction is saved before it runs, and the result of run becomes the return value.
      // When no handling is needed, nothing is created and false is returned.
      MediaMetadataTransaction mct = new MediaMetadataTransaction(_lsf);
      mct.save();

      status = mct.run("Could not handle lsf: " + _lsf);
    }

    return status;
  }

  /**
   * Unlike handle, this skips the shouldHandle check and the transaction, calling the handler's
   * process directly.
   */
  public static boolean realHandle(LocalServerFile _lsf) {
    boolean status = false;

    FiletypeHandlerInterface handler = getHandler(_lsf);
    if (handler != null) {
      status = handler.process(_lsf);

      // The combined handler runs only after the sub-category handler reports success.
      if (status && CombinedAggregateFiletypeHandler.COMBINED_CATEGORIES.contains(_lsf.getCategory())) {
        // If we're part of the combined type handler and a sub-category type
        // (i.e. photo or music), see if we should kick off now too.
        CombinedAggregateFiletypeHandler.getInstance().process(_lsf);
      }
    }

    return status;
  }

  public static RenderedImage getThumbnail(LocalServerFile _lsf, Dimensions _dimensions) throws IOException, TimeoutException {
    // Uses the file's own category, while the three-argument form lets a caller pick another
    // category's handler.
    return getThumbnail(_lsf, _lsf.getCategory(), _dimensions);
  }

  public static RenderedImage getThumbnail(LocalServerFile _lsf, FileCategory _category, Dimensions _dimensions) throws IOException, TimeoutException {
    FiletypeHandlerInterface handler = getHandler(_category);

    if ((_lsf == null) || (handler == null)) {
      return null;
    }
    else if (handler.canResizeThumbnail()) {
      return handler.getThumbnail(_lsf, _dimensions);
    }
    else {
      BufferedImage base = handler.getThumbnail(_lsf);
      return PhotoHelper.getThumbnailImage(base, _dimensions);
    }
  }

  public static int getDirectoryCriteria(FileCategory _category) {
    if (canHandle(_category)) {
      return getHandler(_category).getDirectoryCriteria();
    }

    // -1 marks a category with no handler.
    return -1;
  }

  private static FiletypeHandlerInterface getHandler(LocalServerFile _lsf) {
    // This dereferences _lsf without a check, so the public callers test for null first.
    return getHandler(_lsf.getFile());
  }

  private static FiletypeHandlerInterface getHandler(File _file) {
    return getHandler(FileCategory.detectCategory(_file));
  }

  private static FiletypeHandlerInterface getHandler(FileCategory _category) {
    // Categories not listed fall through to the null return.
    switch (_category) {
      case Music:
        return MusicFiletypeHandler.getInstance();

      case Video:
        return VideoFiletypeHandler.getInstance();

      case Photo:
        return PhotoFiletypeHandler.getInstance();

      case CombinedAggregate:
        return CombinedAggregateFiletypeHandler.getInstance();
    }

    return null;
  }
}

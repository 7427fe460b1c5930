/*
 * Contract each per-category metadata handler fulfils for FiletypeHandler: processing a file,
 * making thumbnails, a directory file-count threshold, and flags for aggregation, rename refresh
 * and ignoring files.
 */
package com.elrador.local.server.metadata;

import com.elrador.local.server.LocalServerFile;
import com.elrador.util.Dimensions;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface FiletypeHandlerInterface {
  public boolean process(LocalServerFile _lsf);
  /**
   * When this returns false, FiletypeHandler calls the one-argument getThumbnail and scales the
   * image itself.
   */
  public boolean canResizeThumbnail();
  public BufferedImage getThumbnail(LocalServerFile _lsf) throws IOException, TimeoutException;
  public RenderedImage getThumbnail(LocalServerFile _lsf, Dimensions _dimensions) throws IOException, TimeoutException;
  public int getDirectoryCriteria();
  public boolean canAggregate();
  public boolean shouldRefreshOnRename();
  public boolean shouldIgnore(File _file);
}

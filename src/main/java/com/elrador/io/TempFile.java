package com.elrador.io;

import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Represents a temporary file or directory on the disk. This class is mainly to help
 * manage the lifetime of temp files. The create methods only create entries
 * in a folder inside the system temp folder.
 */
public class TempFile extends File {
  private static final long serialVersionUID = 4230673490816447476L;

  private static final int MAX_NUM = 10000;

  /**
   * Creates a temp file or dir with a given prefix and optional extension.
   * A file is created if isFile is true, otherwise a directory.
   *
   * This method makes sure the new entry doesn't already exist
   * @throws java.io.IOException if fails to create the temp file
   */
  public static TempFile create(boolean isFile, String prefix, String ext)
      throws IOException {
    // Every entry is made under a "zumo" folder in java.io.tmpdir.
    File zumotmp = new File(System.getProperty("java.io.tmpdir"), "zumo");
    if (!zumotmp.exists()) {
      zumotmp.mkdirs();
    }
    TempFile result;
    do {
      // Name is prefix-N with N rounded from 0 to 10000, e.g. "upload-4821.tmp". Names are retried
      // until unused; a null ext gives no dot.
      String base = prefix + "-" + Math.round(Math.random() * MAX_NUM);
      String name = ext == null  ? base : base + "." + ext;

      result = new TempFile(zumotmp, name);
    } while (isFile ? !result.createNewFile() : (!result.mkdirs() && result.exists()));

    return result;
  }

  public static TempFile createFile(String prefix, String ext)
      throws IOException {
    return create(true, prefix, ext);
  }

  public static TempFile createDir(String prefix) throws IOException {
    return create(false, prefix, null);
  }
  //-----------------------------------------------------------------
  // Overrides
  //-----------------------------------------------------------------

  public TempFile(String pathname) {
    super(pathname);
  }

  public TempFile(URI uri) {
    super(uri);
  }

  public TempFile(String parent, String child) {
    super(parent, child);
  }

  public TempFile(File parent, String child) {
    super(parent, child);
  }

  /**
   * Deletes the file or directory when it's garbage collected
   */
  protected void finalize() {
    // The entry is deleted when this object is collected, so callers must hold a reference for as
    // long as the file is needed.
    FileUtility.delete(this);
  }
}

/*
 * Names Windows update files as installer exe or zip and, for zip downloads, extracts the archive
 * to a directory that must hold the launcher before the update counts as ready.
 */
package com.elrador.update;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;

public class WindowsUpdater extends AutoUpdater
{
  protected String getUpdateFileName(boolean withExtension)
  {
    String fileName = GeneralConfig.getName().toLowerCase() +
      "-installer-" + updateVersion;

    if (withExtension)
      fileName += (updateFromZip ? ".zip" : ".exe");

    return fileName;
  }

  /**
   * Non-zip downloads need no work; for zips, a missing launcher throws so the base class resets
   * the downloaded version.
   */
  protected void postDownload() throws Exception
  {
    if (!updateFromZip)
      return;

    File appDir = new File(AppSettings.getAppTempDir(), "app");
    appDir.mkdirs();
    File bootstrapper = new File(appDir, getUpdateFileName(false));

    // A stale extraction from an earlier attempt is removed before unzipping.
    if (bootstrapper.exists())
      FileUtility.delete(bootstrapper);

    // Extract the zipped installer

    if (!FileUtility.unzip(updateFile, bootstrapper))
      throw new IOException("Couldn't extract zipped file");

    // Check if the bootstrapper exists

    File launcherFile = new File(bootstrapper, NativeHelper.launcherNameWithExt());

    if (launcherFile.exists())
    {
      AppSettings.setLauncherPath(launcherFile.getAbsolutePath());
      AppSettings.save();

      // After the zip is deleted, updateFile points at the directory, so the base class records
      // that directory as the update path.
      FileUtility.delete(updateFile);   // delete the zipped file

      // Point the update file at the extracted directory

      updateFile = bootstrapper;
    }
    else
    {
      throw new IOException("Zip did not contain bootstrapper. Time to revert");
    }
  }
}

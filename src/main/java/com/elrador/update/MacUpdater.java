/*
 * Names macOS update files as zip or disk image and can unpack a mounted disk image into an
 * installer package in the update directory.
 */
package com.elrador.update;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;
import com.elrador.util.FileUtility;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacUpdater extends AutoUpdater
{
  protected String getUpdateFileName(boolean withExtension)
  {
    String fileName = GeneralConfig.getName().toLowerCase() + "-" +
                        updateVersion;

    if (withExtension)
      fileName += (updateFromZip ? ".zip" : ".dmg");

    return fileName;
  }

  /**
   * Mounts the image, finds the mount point in the hdiutil output, copies the install package out,
   * unmounts the volume, deletes the image and points updateFile at the copied package.
   */
  private void doDmg() throws Exception
  {
    String command = NativeHelper.runCommand(new String[] { "hdiutil",
        "mount", updateFile.getAbsolutePath() }, true);

    // The default path is still the one unmounted if the output cannot be matched.
    File updateFilePath = new File("/Volumes/" + GeneralConfig.getName() + " Install");
    File tempPkg = null;

    try
    {
      // The leading .* with DOTALL and \Z means the path must be the last text in the output;
      // group 1 keeps any suffix after "Install" on the volume name.
      String volumePathPatternS = ".*(\\/Volumes\\/" +
          GeneralConfig.getName() + "\\s*Install(.*\\S)?)\\s*\\Z";
      Pattern volumePathPattern = Pattern.compile(volumePathPatternS,
          Pattern.MULTILINE | Pattern.DOTALL);

      Matcher m = volumePathPattern.matcher(command);

      if (!m.matches())
      {
        log.error("Update mount path not found: " + command);
        throw new Exception("Could find mount path");
      }

      updateFilePath = new File(m.group(1));

      File volume = new File(updateFilePath, "Install " +
          GeneralConfig.getName() + ".pkg");

      if (!volume.exists())
        throw new Exception("Source package doesn't exist");

      tempPkg = new File(AppSettings.getUpdateDirectory(), "Install " +
          GeneralConfig.getName() + ".pkg");

      if (tempPkg.exists())
        FileUtility.delete(tempPkg);

      FileUtility.copy(volume, tempPkg);
    }
    finally
    {
      NativeHelper.runCommand(new String[] { "umount",
          updateFilePath.getAbsolutePath() });

      // The downloaded image is deleted even when copying fails.
      if (updateFile.exists())
        updateFile.delete();
    }

    if (tempPkg != null)
      updateFile = tempPkg;
  }

  protected void postDownload() throws Exception
  {
  }
}

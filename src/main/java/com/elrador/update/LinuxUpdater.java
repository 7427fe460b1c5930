/*
 * Names Linux update files from the package format listed in a bundled resource; no post-download
 * step is needed.
 */
package com.elrador.update;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LinuxUpdater extends AutoUpdater
{
  protected String getUpdateFileName(boolean withExtension)
  {
    String extension = "";
    
    File packageInfo = ResourceHelper.findResource("package_format");

    if (packageInfo != null)
    {
      try
      {
        BufferedReader in = new BufferedReader(new FileReader(packageInfo));
        try
        {
          // Takes the text after the first colon of the first line, so "format:deb" gives
          // "name-2.3.deb"; any failure leaves the extension empty, giving a trailing dot.
          String packageType = in.readLine().split(":")[1];
      
          extension = packageType;
        }
        finally
        {
          in.close();
        }
      }
      catch (Exception e) {}
    }
    
    String fileName = GeneralConfig.getName().toLowerCase() + "-" + updateVersion;

    if (withExtension)
      fileName += "." + extension;

    return fileName;
  }

  protected void postDownload() throws Exception
  {
  }
}

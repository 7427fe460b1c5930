/*
 * Downloads a newer client build in the background and installs it on a later start or on request,
 * keeping its progress in persisted AppSettings so that progress survives restarts.
 * downloadIfNeeded filters a server result by version and starts a daemon thread whose run method
 * calls downloadAndProcess, which streams the file, checks its MD5 digest, lets the platform
 * subclass post-process it and records the file path. At startup, performUpdate reads that
 * persisted state through getUpdateType and installs, notifies or clears it. getForPlatform builds
 * the static updater lazily, and every download attempt sets it back to null so the next call
 * builds a fresh instance.
 */
package com.elrador.update;

import com.twmacinta.util.MD5InputStream;
import com.elrador.app.Application;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.app.component.StartupComponent;
import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.UpdateDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public abstract class AutoUpdater implements Runnable, StartupComponent
{
  /**
   * Set together under the lock in downloadIfNeeded before the download thread starts, then read
   * by that thread and by the subclasses' file naming.
   */
  protected float updateVersion;
  protected File updateFile;
  /**
   * Starts as the zip digest; downloadAndProcess replaces it with updateExeDigest when it
   * downloads the full installer.
   */
  protected String updateDigest;
  protected String updateExeDigest;
  protected boolean updateRebootNeeded;
  /**
   * Seeded from the persisted setting here, overwritten by downloadIfNeeded, and narrowed to false
   * by downloadAndProcess on the non-zip attempt.
   */
  protected boolean updateFromZip;

  protected Log log = LogFactory.getLog("com.elrador.update.AutoUpdater");

  /**
   * Assigned once and not cleared, so each instance starts at most one download; a retry needs the
   * fresh instance that getForPlatform builds after updater is reset.
   */
  private Thread downloadThread;
  
  protected UpdateDialog dialog;
  protected static AutoUpdater updater;
  
  public enum UpdateType
  {
    NONE,
    SILENT,
    UI,
    MANUAL
  }

  protected static I18n i18n = I18nFactory.getI18n(AutoUpdater.class,
                               "com.elrador.i18n.Messages");

  /**
   * Any platform that is neither macOS nor Linux gets the Windows updater.
   */
  public static AutoUpdater getForPlatform()
  {
    if (updater != null)
      return updater;

    if (Platform.isMacOS())
      updater = new MacUpdater();
    else
    if (Platform.isLinux())
      updater = new LinuxUpdater();
    else
      updater = new WindowsUpdater();
    
    return updater;
  }

  public AutoUpdater()
  {
    updateFromZip = AppSettings.getInstallFromZip();
  }

  public void startup() throws ShutdownRequest
  {
    if (performUpdate())
      throw new ShutdownRequest("Installing auto update");
  }

  /**
   * The version must arrive as a String; any other type or an unparseable value throws from this
   * method.
   */
  public void downloadIfNeeded(Map<String,Object> result)
  {
    if (result == null || !result.containsKey("update_version"))
      return;
    
    float version = Float.parseFloat((String)result.get("update_version"));

    // The offer must be strictly newer than the running, already downloaded and skipped versions:
    // with 2.2 already downloaded, an offer of 2.2 returns here and 2.3 goes on; a NaN version
    // fails every comparison and also returns.
    if (!(version > Application.getVersion()) ||
        !(version > AppSettings.getDownloadedClientVersion()) ||
        !(version > MiscSettings.getSkipUpdateVersion()) ||
        !NativeHelper.canAutoUpdate(version))
      return;

    boolean fromZip = APIHelper.getBooleanValue(result, "update_from_zip", false);
    boolean withReboot = APIHelper.getBooleanValue(result, "update_with_reboot", false);
    String digest = (String)result.get("update_digest");

    // The lock keeps two concurrent calls from both creating a thread, and all fields are written
    // before the thread is visible.
    synchronized(this)
    {
      if (downloadThread != null)
        return;

      updateVersion = version;
      updateDigest = digest;
      updateRebootNeeded = withReboot;
      updateFromZip = fromZip;
      updateExeDigest = (String)result.get("update_exe_digest");
      
      downloadThread = new Thread(this, "AutoUpdate");
      downloadThread.setDaemon(true);
    }

    // Started outside the lock; Thread.start makes the fields written above visible to run.
    downloadThread.start();
  }

  /**
   * A cleared state (downloaded version 0.0) falls into the first NONE branch, and the tried flag
   * switches the path to a manual download.
   */
  public UpdateType getUpdateType()
  {
     if (AppSettings.getDownloadedClientVersion() <=
            Application.getVersion())
      return UpdateType.NONE;

    // an earlier install attempt did not finish; fall back to a manual download

    if (AppSettings.hasTriedUpdate())
    {
      // The tried state is kept here, so a later call after login can still return MANUAL.
      if (!Authentication.getInstance().isAuthenticated())
        return UpdateType.NONE;

      return UpdateType.MANUAL;
    }

    if (Platform.isMacOS())
      return UpdateType.SILENT;

    if (AppSettings.getInstallFromZip())
      return UpdateType.SILENT;

    return UpdateType.UI;
  }

  /**
   * Only the SILENT case is handled; a missing file wipes the stored update so the next check
   * returns NONE.
   */
  public boolean performSilentUpdate()
  {
    if (getUpdateType() != UpdateType.SILENT)
      return false;

    String updateFilePath = AppSettings.getUpdateFile();
    File updateFile = updateFilePath == null ? null : new File(updateFilePath);

    if (updateFile == null || !updateFile.exists())
    {
      clearLastUpdate();
      return false;
    }

    // Saved before launching so that an install that never finishes is seen as tried on the next
    // start.
    AppSettings.setTriedUpdate(true);
    AppSettings.save();

    NativeHelper.installSilently();
    
    try
    {
      // A short pause after launching the silent installer; an interruption is ignored and the
      // result stays true.
      Thread.sleep(100);
    }
    catch (InterruptedException e)
    {
    }
    
    return true;
  }
  
  /**
   * Returns true only when install() returned normally, which callers take as the signal to shut
   * down; SILENT and UI both install here.
   */
  public boolean performUpdate()
  {
    final UpdateType updateType = getUpdateType();
    
    if (updateType == UpdateType.NONE)
    {
      clearLastUpdate();
      return false;
    }

    if (updateType == UpdateType.MANUAL)
    {
      OpenWebPageCallback callback = new OpenWebPageCallback();

      callback.setLaunchUrl(
          URLHelper.constructURL("/download/" +
              GeneralConfig.getName().toLowerCase(),
              false));
      
      NotificationManager.notifyUser(
          i18n.tr("A new update is available"),
          i18n.tr("Please click here to install the update."),
          callback);

      // Read before clearLastUpdate resets it, then stored as skipped so downloadIfNeeded refuses
      // the same version again.
      float skippedVersion = AppSettings.getDownloadedClientVersion();
      clearLastUpdate();

      MiscSettings.setSkipUpdateVersion(skippedVersion);
      MiscSettings.save();

      return false;
    }
    
    String updateFilePath = AppSettings.getUpdateFile();

    File updateFile = null; 

    if (updateFilePath != null)
      updateFile = new File(updateFilePath);

    if (updateFile == null || !updateFile.exists())
    {
      clearLastUpdate();
      return false;
    }

    ZumoUI.asyncExec(new SafeRunnable()
    {
      public void safeRun()
      {
        dialog = new UpdateDialog();
        dialog.open();
      }
    });
    
    // Persisted before installing so that a failed or interrupted install leads to MANUAL next
    // time.
    AppSettings.setTriedUpdate(true);
    AppSettings.save();

    try
    {
      log.info("Installing");
      install();
      return true;
    }
    catch (Exception e)
    {
      log.error("Error installing update", e);
    }
    finally
    {
      ZumoUI.asyncExec(new SafeRunnable()
      {
        public void safeRun()
        {
          if (dialog != null)
            dialog.dispose();
        }
      });
    }

    return false;
  }

  public void askInstallUpdate()
  {
    String choiceMsg = i18n.tr("{0} will be shut down while it''s being " +
    		"updated. It will automatically start after the installation " +
    		"is complete.\n\nClick OK to install the update now.",
		    GeneralConfig.getBrandName());

    // style 290: OK/Cancel buttons with an information icon; 32 is the OK result
    int choice = ZumoUI.getInstance().showMessage(choiceMsg,
          i18n.tr("Install {0} update now?",
          GeneralConfig.getBrandName()),
          290);

    if (choice == 32)
    {
      if (performUpdate())
        Application.getInstance().shutdown();
    }
  }

  /**
   * Deletes the downloaded file and resets every persisted update setting; the 0.0 version makes
   * getUpdateType return NONE.
   */
  public void clearLastUpdate()
  {
    if (AppSettings.getUpdateFile() != null)
      FileUtility.delete(new File(AppSettings.getUpdateFile()));
    
    AppSettings.setDownloadedClientVersion(0.0f);
    AppSettings.setUpdateFile(null);
    AppSettings.setInstallFromZip(false);
    AppSettings.setTriedUpdate(false);
    AppSettings.setInstallUpdateWithReboot(false);

    AppSettings.save();
  }

  public void install() throws Exception
  {
    NativeHelper.installUpdate(AppSettings.getUpdateFile());
  }

  /**
   * Without the extension the name is the bare base name, which WindowsUpdater uses as an
   * extraction directory.
   */
  protected abstract String getUpdateFileName(boolean withExtension);

  /**
   * Runs after the digest check and may replace updateFile; a thrown exception cancels the
   * prepared update.
   */
  protected abstract void postDownload() throws Exception;

  /**
   * A zip attempt comes first when the server allowed it; if it fails, the full installer is
   * fetched instead.
   */
  public void run()
  {
    // We tried to update from the zip, and it succeeded
    if (updateFromZip && downloadAndProcess(true))
      return;

    // Don't update until the user is logged in
    if (Authentication.getInstance().isAuthenticated())
      downloadAndProcess(false);
  }
  
  /**
   * Returns false for a failed download or a digest mismatch (state reset), and also when
   * postDownload fails or the file cannot be read back.
   */
  public boolean downloadAndProcess(boolean tryFromZip)
  {
    HttpResponse response = null;
    boolean success = true;
    
    try
    {
      // Cleared first so a crash mid-download leaves no recorded path; performUpdate then finds
      // none and clears the rest.
      AppSettings.setUpdateFile(null);
      // On the fallback call this becomes false, which switches the file extension and the server
      // request to the full installer.
      updateFromZip = tryFromZip && updateFromZip;
      updateDigest = tryFromZip ? updateDigest : updateExeDigest;

      log.info("Downloading update: " + updateVersion + ", digest: " + updateDigest);
      
      // Recorded before the transfer; the catch block below undoes these on any failure.
      AppSettings.setDownloadedClientVersion(updateVersion);
      AppSettings.setInstallUpdateWithReboot(updateRebootNeeded);
      AppSettings.setInstallFromZip(updateFromZip);
      
      updateFile = new File(AppSettings.getUpdateDirectory(),
          getUpdateFileName(true));

      response = ServerAPI.getInstance().getClientUpdate(Float
          .toString(updateVersion), tryFromZip);

      // Any status other than 200 goes to the catch branch and resets the state.
      if (response.getStatusLine().getStatusCode() != 200)
        throw new RemoteServerException();

      InputStream in = response.getEntity().getContent();
      OutputStream out = new FileOutputStream(updateFile);
      try
      {
        int bytesRead;
        byte[] buffer = new byte[10 * 1024];
      
        while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1)
          out.write(buffer, 0, bytesRead);

        out.flush();
      }
      finally
      {
        out.close();
      }
      
      log.info("Finished downloading update to: " + updateFile);
    }
    catch (Exception e)
    {
      AppSettings.setDownloadedClientVersion(0.0f);
      AppSettings.setInstallUpdateWithReboot(false);
      AppSettings.setInstallFromZip(false);

      log.error("Error downloading update", e);
      
      // Dropping the singleton lets the next getForPlatform call build an instance that can start
      // a new download.
      updater = null;
      return false;
    }
    finally 
    {
      // Runs on both outcomes, so settings changed in either branch are persisted.
      ServerAPI.getInstance().finishResponse(response);
      AppSettings.save();
    }

    // Stays empty if the file cannot be read, which then mismatches any non-empty expected digest.
    String digest = "";

    try
    {
      MD5InputStream md5In = new MD5InputStream(new FileInputStream(updateFile));
      try
      {
        byte[] md5buf = new byte[100 * 1024];

        while (md5In.read(md5buf) != -1) {}

        digest = md5In.getMD5().asHex();
      }
      finally
      {
        md5In.close();
      }
      
    }
    catch (IOException e)
    {
      success = false;
    }

    // The check is skipped when the server sent no digest.
    if (updateDigest != null && updateDigest.length() > 0)
    {
      if (!digest.equals(updateDigest))
      {
        log.error("Update digest mismatch, expected: " + updateDigest + ", actual: " + digest);

        updater = null;
        AppSettings.setDownloadedClientVersion(0.0f);
        AppSettings.setInstallUpdateWithReboot(false);
        AppSettings.setInstallFromZip(false);
      
        AppSettings.save();
        
        FileUtility.delete(updateFile);
        return false;
      }
    }

    try
    {
      log.info("Executing postDownload");

      postDownload();

      // Recorded only after postDownload, which may have pointed updateFile at a different file or
      // directory.
      AppSettings.setUpdateFile(updateFile.getAbsolutePath());
      AppSettings.setTriedUpdate(false);

      log.info("Ready to install update");
    }
    catch (Exception e)
    {
      log.error("Error doing post download ops", e);

      // Resetting the version alone is enough for getUpdateType to return NONE.
      AppSettings.setDownloadedClientVersion(0.0f);
      
      updateFile.delete();
      success = false;
    }

    updater = null;
    AppSettings.save();
    
    // The version check skips the tray item when postDownload failed and reset it.
    if (!Platform.isMacOS() && !updateFromZip && AppSettings.getDownloadedClientVersion() > 0)
    {
      log.info("Adding install menu item");
      ZumoUI.getInstance().getTray().addInstallItem();
    }

    return success;
  }
}

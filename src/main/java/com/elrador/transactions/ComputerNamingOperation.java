/*
 * Renames this computer as an operation stored in the database. The constructor puts the new name
 * in the inherited property table, which is serialized into the row. doOperation then checks the
 * name and, when an earlier name exists, renames the watched remote root folder to the new name.
 * It then stores the name locally and sends it to the server on a background thread. The name is
 * read and written only through getComputerName and setComputerName.
 */
package com.elrador.transactions;

import com.elrador.configuration.AppSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;
import com.elrador.ui.settings.ComputerNameSettingsPage;
import com.elrador.util.SafeRunnable;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.sf.zalbetec.annotations.NoColumn;
import net.sf.zalbetec.annotations.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

@Table(name="TransactionalOperation")
public class ComputerNamingOperation extends TransactionalOperation {

  protected static I18n i18n = I18nFactory.getI18n(ComputerNamingOperation.class, "com.elrador.i18n.Messages");
  protected static Log logger = LogFactory.getLog("com.elrador.transactions.ComputerNamingOperation");
  
  /**
   * Key in the property table under which the name is stored; both the getter and the setter use
   * it.
   */
  protected static String COMPUTER_NAME = "computerName"; 
      
  /* No-argument constructor needed for persistence library. */
  public ComputerNamingOperation() { }
  
  /**
   * Creates a computer naming operation for the given name.
   */
  public ComputerNamingOperation(String newName) {
    // The stored action ordinal is what getByAction queries match on, so this row is found as
    // COMPUTER_NAMING.
    setAction(Action.COMPUTER_NAMING.getValue());
    setComputerName(newName);
  }

  
  public boolean doOperation() throws Exception {
    
    String newName = getComputerName();
    // getComputerName returns "" when no name was stored, so a missing name fails here just like
    // an empty one. The settings page's placeholder text is also rejected.
    if (newName.length() == 0 || 
        newName.matches(RemoteFile.getInvalidCharsRegex(false)) ||
        newName.equals(ComputerNameSettingsPage.NAME_INPUT_INITIAL_TEXT)) {
      throw new Exception(i18n.tr("The computer name you entered is invalid.\n\n" +
                                  "The name must not be empty and must not contain any of the following characters: {0}",
                                  RemoteFile.getInvalidCharsString()));
    }
    String oldName = AppSettings.getComputerName(false);
    // With no earlier name stored, the remote root is not renamed, but the new name is still saved
    // locally and on the server.
    if (oldName != null && oldName.length() > 0) {
      RemoteFile rootDir = RemoteFile.getWatchedRoot();
      if (rootDir != null) { 
        RemoteFile parent = rootDir.getParentFile();
        // The rename is skipped when the root's parent already has a child with the new name.
        if (parent.getChildByName(newName, true) == null) {
          // The root is saved and an upload forced only if the rename succeeds.
          if (rootDir.renameToTransaction(rootDir, RemoteFile.getRemotePath(parent.getRemotePath(), newName), false, false)) {
            rootDir.save();
            SyncManager.getInstance().forceUpload();
          }
        }
      }
    }
    // The local setting is updated whether or not the remote rename happened.
    AppSettings.setActualComputerName(newName);
    setComputerNameOnServer();
    return true;
    
  }
  
  /**
   * We use the other properties field to store the computer name.
   */
  protected void setComputerName(String computerName) {
    // The existing map is reused so other keys survive; setOtherProperties then serializes the
    // whole map again into the byte column.
    Hashtable<String, Object> otherProperties = getOtherProperties(); 
    if (otherProperties == null) {
      otherProperties = new Hashtable<String, Object>();
    } 
    otherProperties.put(COMPUTER_NAME, computerName);
    setOtherProperties(otherProperties);
  }
  
  /**
   * @see #setComputerName
   */
  @NoColumn
  protected String getComputerName() {
    Hashtable<String, Object> otherProperties = getOtherProperties();
    if (otherProperties != null && otherProperties.containsKey(COMPUTER_NAME)) {
      return (String)otherProperties.get(COMPUTER_NAME);
    }
    return "";
  }
  
  protected void setComputerNameOnServer() {
    // The server update runs on a daemon thread, so doOperation returns without waiting for it. A
    // RemoteServerException is only logged, so the operation still reports true.
    Thread t = new Thread(new SafeRunnable() {
      public void safeRun() {
        try {
          Map<String, String> metadata = new HashMap<String, String>();
          metadata.put("name", getComputerName());
          ServerAPI.getInstance().updateMachineInfo(metadata);
        } catch (RemoteServerException e) {
          log.error("Could not update computer name on the server", e);
        }        
      }
    }, "UpdateComputer");
    t.setDaemon(true);
    t.start();
  }
}

/*
 * Moves the local cache directory to a new place as an operation stored in the database;
 * performStartupOps replays it at startup. doOperation first loops on a free-space check and asks
 * the user to retry until the space suffices or they decline. It then opens a progress dialog
 * sized by countFilesToMove, moves the tree with move, hides the destination and records it as the
 * cache directory. Failures end as ShutdownRequest, or as TransactionException when SWT fails,
 * which start() in the base class treats as keeping the row.
 */
package com.elrador.transactions;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.link.MoveProgressDispatcher;
import com.elrador.os.NativeHelper;
import com.elrador.ui.MiniProgressManager;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.TreeWalker;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sf.zalbetec.annotations.Table;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

@Table(name="TransactionalOperation")
public class MoveCacheDirOperation extends TransactionalOperation {

  protected static I18n i18n = I18nFactory.getI18n(MoveCacheDirOperation.class, "com.elrador.i18n.Messages");
  
  
  /** No-argument constructor needed for persistence library. */
  public MoveCacheDirOperation() {}
  
  /**
   * Absolute paths go into the source and destination columns, and doOperation reads them back
   * from there.
   */
  public MoveCacheDirOperation(File currentDir, File newDir) {
    setAction(Action.MOVE_CACHE_DIR.getValue());
    setSourcePath(currentDir.getAbsolutePath());
    setDestPath(newDir.getAbsolutePath());
  }
  
  @Override
  public boolean doOperation() throws Exception {
    File source = new File(getSourcePath());
    File dest = new File(getDestPath());
    
    try {
      // choice is reset to -1 on each pass. With enough space no dialog appears, choice stays -1
      // and the loop breaks. YES measures again. Example: 5 GB needed and 3 GB free shows a 2 GB
      // shortfall.
      while (true) {
        int choice = -1;
        final long spaceRequired = FileUtility.folderSize(source);
        
        // The destination is created before the disk-space query, so the query runs on an existing
        // path.
        if (!dest.exists()) {
          dest.mkdirs();
        }
        
        final long diskSpace = NativeHelper.getDiskSpace(dest.getAbsolutePath());
        if (spaceRequired > diskSpace) {
          choice = ZumoUI.getInstance().showMessage(i18n.tr("You need {0} of " +
            "free space on {1} in order to move your {2} cache directory.  " + 
            "Please free up some space and try again.  " +
            "Would you like to try again now?",
            UIHelper.readableBytes(spaceRequired - diskSpace, 0), 
            dest.getAbsolutePath(),
            GeneralConfig.getBrandName()), 
            i18n.tr("Not enough space"), SWT.YES | SWT.NO | SWT.ICON_ERROR);
        } 
        if (choice == SWT.NO) {
          throw new ShutdownRequest("User chose not to try again");
        }
        
        // NO has already thrown above, so any result other than YES, including -1 when no dialog
        // was shown, ends the check.
        if (choice != SWT.YES) {
          break;
        }
      }
      
      final MoveProgressDispatcher dispatcher = new MoveProgressDispatcher();
      MiniProgressManager.openProgress(dispatcher, i18n.tr("Moving Cache Directory"), i18n.tr("Moving Cache Directory..."));
      
      // The total is the number of entries TreeWalker reports through processFile under the
      // source.
      dispatcher.setTotal(countFilesToMove(source));
      
      move(source, dest, dispatcher);
      // Hiding and recording the new location happen only after move has finished without an
      // IOException.
      NativeHelper.hideFile(dest.getAbsolutePath());
      CacheSettings.setUserCacheDirReal(dest);
      
      dispatcher.dispatchComplete();
      return true;
      
    } catch (IOException e) {
      // An IOException comes from move, either from a copy that failed or from a source that could
      // not be deleted.
      ZumoUI.getInstance().showMessage(i18n.tr("An error occurred while moving your cache directory.  " +
          "Please free up some more space on {0} and run {1} again to complete the move.",
          dest.getAbsolutePath(), GeneralConfig.getBrandName()),
          i18n.tr("Not enough space"), SWT.OK | SWT.ICON_ERROR);
      throw new ShutdownRequest("User chose not to try again");
      
    } catch (SWTException e) {
      // A TransactionException makes start() finish the database transaction without deleting this
      // row.
      throw new TransactionException();
    }
  }
  
  /**
   * Runs every stored move operation in order and stops early if the thread is interrupted. A
   * ComponentException is rethrown unchanged. Any other exception becomes a ShutdownRequest with
   * the exception text appended, so one failure ends the loop.
   */
  public static void performStartupOps() throws ComponentException {
    List<MoveCacheDirOperation> ops = getByAction(MoveCacheDirOperation.class, Action.MOVE_CACHE_DIR);
    if (ops != null) {
      for (MoveCacheDirOperation op : ops) {
        if (Thread.currentThread().isInterrupted())
          break;
        try {
          op.start();
        } catch (ComponentException e) {
          throw e;
        } catch (Exception e) {
          throw new ShutdownRequest("Exception encountered in during move operation"+e);
        }
      }
    }
  }
  
  
  private static long countFilesToMove(File source) {
    // A one-element array lets the anonymous walker increment a counter, because captured locals
    // must be effectively final.
    final long result[] = new long[1];
    result[0] = 0;
    
    new TreeWalker(){
      public void processFile(File file) {
        result[0]++;
      }}.walk(source, true);
    
    return result[0];
  }
  
  
  
  /**
   * Moves recursively. A directory gets its destination created and each child moved. Each child's
   * own call deletes it, so a full pass leaves the listing empty. The listing is read again until
   * it is empty, and a null listing counts as empty. The source file or the now-empty directory is
   * deleted last, and a failed delete throws with its name.
   */
  private static void move(File source, File dest, MoveProgressDispatcher dispatcher) throws IOException{
    if (source.isDirectory()) {
      dest.mkdirs();
      File files[] = source.listFiles();
      if (files == null) {
        files = new File[0];
      }
      
      while (files.length != 0) {
        int beforeNum = files.length;
        for (File innerFile : files) {
          move(innerFile, new File(dest, innerFile.getName()), dispatcher);
        }       
        files = source.listFiles();
        if (files == null) {
          files = new File[0];
        }
        
        //If we moved the same number of things around, we are likely stuck
        //in an infinite loop.
        if (beforeNum == files.length) {
          throw new IOException(i18n.tr("Cannot complete move.  Please close all programs."));
        }
      }   
      // A directory reports one finish only after all of its contents are done.
      dispatcher.fileFinished();
      
    } else {
      FileUtility.copy(source, dest);
      dispatcher.fileFinished();
      
    }
    if (!FileUtility.delete(source)) {
      throw new IOException(i18n.tr("Cannot complete move because {0} is currently open.  Please close all programs.", source.getName()));
    }
  }
}

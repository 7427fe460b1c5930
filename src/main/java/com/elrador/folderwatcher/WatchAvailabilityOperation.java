/*
 * A queued transactional operation that switches the watch state of one remote file, stored in the
 * shared TransactionalOperation table. The watched ancestor id has no column of its own and is
 * kept in the operation's other-properties table. doOperation turns a false result from the
 * watcher into an exception.
 */
package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;
import com.elrador.transactions.TransactionalOperation;

import java.util.Hashtable;

import net.sf.zalbetec.annotations.NoColumn;
import net.sf.zalbetec.annotations.Table;

@Table(name = "TransactionalOperation")
public class WatchAvailabilityOperation extends TransactionalOperation {


  private static String WATCHED_ANCESTOR_ID = "watched_ancestor_id";

  public WatchAvailabilityOperation() {

  }

  public WatchAvailabilityOperation(RemoteFile sourceFile, long watchedAncestorId) {
    super(sourceFile.getId(), Action.WATCH_AVAILABLITY);
    setWatchedAncestorId(watchedAncestorId);
  }

  public boolean doOperation() throws Exception {
    RemoteFile sourceFile = RemoteFile.getById(getSourceFileId());
    FolderWatcher watcher = FolderWatcher.getWatcher();
    if (watcher.switchWatchState(sourceFile, getWatchedAncestorId())) {
      return true;
    } else {
      throw new Exception("Could not switch watched state for  " + sourceFile);
    }
  }

  @NoColumn
  public long getWatchedAncestorId() {
    // Returns -2L when the properties table is missing or lacks the key; otherwise it unboxes the
    // Long that setWatchedAncestorId stored.
    Hashtable<String, Object> ht = getOtherProperties();
    if (ht == null || !ht.containsKey(WATCHED_ANCESTOR_ID)) {
      return -2L;
    }

    return (Long) (ht.get(WATCHED_ANCESTOR_ID));
  }

  public void setWatchedAncestorId(long wid) {
    Hashtable<String, Object> ht = getOtherProperties();
    if (ht == null) {
      ht = new Hashtable<String, Object>();
    }
    ht.put(WATCHED_ANCESTOR_ID, wid);
    setOtherProperties(ht);
  }


}

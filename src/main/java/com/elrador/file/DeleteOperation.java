/*
 * Queued operation that deletes one remote file through deleteServer, using a flag taken from the
 * operation's extra property table.
 */
package com.elrador.file;

import com.elrador.transactions.TransactionalOperation;

import java.util.Hashtable;

import net.sf.zalbetec.annotations.Table;

@Table(name = "TransactionalOperation")
public class DeleteOperation extends TransactionalOperation {

    public static String FROM_FW = "fw";

    public DeleteOperation() {
    }

    public DeleteOperation(long fileId) {
        super(fileId, Action.DELETE);
    }

    @Override
    public boolean doOperation() throws Exception {
        RemoteFile rf = RemoteFile.getById(getSourceFileId());
        // A file already gone from the database counts as a completed delete.
        if (rf == null) {
            return true;
        }
        // On success the parent's last-modified time is updated, the file is saved, and the
        // quota's local space-used cache is expired because local usage changed.
        if (rf.deleteServer(getFromFW(), false)) {
            rf.updateParentLastModified();
            rf.save();
            Quota.getQuota().expireLocalSpaceUsedCache();
            return true;
        } else {
            throw new Exception("Could not delete: " + rf);
        }
    }

    /**
     * Returns false unless the property table holds the fw key.
     */
    public boolean getFromFW() {
        Hashtable<String, Object> props = getOtherProperties();
        if (props != null && props.containsKey(FROM_FW)) {
            return ((Boolean) props.get(FROM_FW)).booleanValue();
        }
        return false;
    }

}

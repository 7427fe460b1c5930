/*
 * Queued operation that deflates one remote file, found by the source file id stored on the
 * operation, then saves the result. The force flag comes from the operation's extra property
 * table.
 */
package com.elrador.file;

import com.elrador.transactions.TransactionalOperation;

import java.util.Hashtable;

import net.sf.zalbetec.annotations.Table;

@Table(name = "TransactionalOperation")
public class DeflateOperation extends TransactionalOperation {

    public static String FORCE_FLAG = "force";

    public DeflateOperation() {
    }

    public DeflateOperation(long fileId) {
        super(fileId, Action.DEFLATE);
    }

    @Override
    public boolean doOperation() throws Exception {
        // A file no longer in the database counts as success; a failed deflate throws, so the
        // failure reaches the caller instead of a true result.
        RemoteFile rf = RemoteFile.getById(getSourceFileId());
        if (rf != null) {
            if (rf.deflateCore(getForceFlag())) {
                // Only after a successful deflate are the parent's last-modified time updated and
                // the file saved.
                rf.updateParentLastModified();
                rf.save();
            } else {
                throw new Exception("Could not deflate: " + rf);
            }
        }
        return true;
    }

    /**
     * Returns false when the property table or the force key is absent.
     */
    public boolean getForceFlag() {
        Hashtable<String, Object> props = getOtherProperties();
        if (props != null && props.containsKey(FORCE_FLAG)) {
            return ((Boolean) props.get(FORCE_FLAG)).booleanValue();
        }
        return false;
    }
}

/*
 * Defines a persisted operation that looks up its source file by id and passes it to
 * FiletypeHandler.realHandle when run. It is stored in the TransactionalOperation table under the
 * MEDIA_METADATA action, and performStartupOps hands this class, that action and a label to the
 * shared startup routine.
 */
package com.elrador.local.server.metadata;

import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.transactions.TransactionalOperation;

import net.sf.zalbetec.annotations.Table;

@Table(name = "TransactionalOperation")
public class MediaMetadataTransaction extends TransactionalOperation {

    public MediaMetadataTransaction() {
        super();
    }

    public MediaMetadataTransaction(LocalServerFile file) {
        super(file.getId(), Action.MEDIA_METADATA);
    }

    @Override
    public boolean doOperation() throws Exception {
        // The lookup result goes straight to realHandle, and its boolean becomes the result of the
        // operation.
        return FiletypeHandler.realHandle(LocalServerFileService.getInstance().findById(getSourceFileId(), false, false));
    }

    public static void performStartupOps() {
        performStartupOps(MediaMetadataTransaction.class,
                          Action.MEDIA_METADATA,
                          "Correct CombinedAggregate Metadata");
    }
}

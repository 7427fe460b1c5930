package com.elrador.file;

import com.elrador.transactions.TransactionalOperation;
import com.elrador.transactions.TransactionalOperation.Action;

/**
 * Operations on files that are stored before they run, so that they can be finished after a stop.
 */
public class SpecialFile {

    /** Re-runs the deletes and deflates that a stop cut short. */
    public static void performStartupOps() {
        TransactionalOperation.performStartupOps(DeleteOperation.class, Action.DELETE,
                "Could not finish a delete at startup");
        TransactionalOperation.performStartupOps(DeflateOperation.class, Action.DEFLATE,
                "Could not finish a deflate at startup");
    }
}

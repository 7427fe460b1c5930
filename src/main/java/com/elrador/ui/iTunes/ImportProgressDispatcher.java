package com.elrador.ui.iTunes;

import com.elrador.io.ProgressDispatcher;

/**
 * Reports an iTunes import file by file to its progress listeners.
 */
public class ImportProgressDispatcher extends ProgressDispatcher {

    protected long filesDone;

    protected long filesTotal;

    /**
     * Counts the given number of files as imported and tells the listeners.
     */
    public void filesFinished(int count) {
        filesDone += count;
        dispatchProgress(filesDone, filesTotal);
    }
}

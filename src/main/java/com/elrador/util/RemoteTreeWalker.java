package com.elrador.util;

import com.elrador.file.RemoteFile;

/**
 * Visits a tree of remote files, parents before children.
 */
public abstract class RemoteTreeWalker {

    public abstract void processFile(RemoteFile file);

    /**
     * @param recursive false visits only the direct children of the root
     * @param includeRoot whether the root itself is visited
     */
    public void walk(RemoteFile root, boolean recursive, boolean includeRoot) {
        if (includeRoot) {
            processFile(root);
        }
        if (!root.getIsDir()) {
            return;
        }

        for (RemoteFile child : root.getChildren()) {
            if (recursive) {
                walk(child, true, true);
            } else {
                processFile(child);
            }
        }
    }
}

package com.elrador.util;

import java.io.File;
import java.nio.file.Files;

/**
 * Visits a local file tree, parents before children. The root and every directory are visited
 * too, not only plain files. Symlinked directories are visited but not entered.
 */
public abstract class TreeWalker {

    public abstract void processFile(File file);

    /**
     * @param recursive false visits only the root and its direct children
     */
    public void walk(File root, boolean recursive) {
        processFile(root);
        if (!root.isDirectory() || Files.isSymbolicLink(root.toPath())) {
            return;
        }

        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (recursive) {
                walk(child, true);
            } else {
                processFile(child);
            }
        }
    }
}

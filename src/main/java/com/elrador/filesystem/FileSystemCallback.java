package com.elrador.filesystem;

import com.elrador.file.RemoteFile;

import java.util.HashMap;
import java.util.Map;

/**
 * The side of the virtual drive that the rest of the program asks about open files and bad paths.
 * Files count as open while a StreamingRandomAccessFile reads them.
 */
public class FileSystemCallback {

    /** Status of a file system call, as journaled by FSLogger. */
    public enum FsStatus {
        NONE(0);

        private final int status;

        private FsStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /** Operation journaled by FSLogger. */
    public enum OP {
    }

    /** Extended attributes of a file that are synced with the server. */
    public enum FsExtAttributesToSync {
        SYMLINK
    }

    private static final Map<Long, Integer> openFiles = new HashMap<Long, Integer>();

    static void fileOpened(RemoteFile file) {
        synchronized (openFiles) {
            Integer count = openFiles.get(file.getId());
            openFiles.put(file.getId(), count == null ? 1 : count + 1);
        }
    }

    static void fileClosed(RemoteFile file) {
        synchronized (openFiles) {
            Integer count = openFiles.get(file.getId());
            if (count == null || count <= 1) {
                openFiles.remove(file.getId());
            } else {
                openFiles.put(file.getId(), count - 1);
            }
        }
    }

    public static boolean isFileOpen(RemoteFile file) {
        synchronized (openFiles) {
            return openFiles.containsKey(file.getId());
        }
    }

    /**
     * True when a name in the path holds a character the service does not accept, so the file
     * cannot be created.
     */
    public static boolean hasBadPath(String path) {
        return path != null && path.matches(RemoteFile.getInvalidCharsRegex(true));
    }
}

package com.elrador.local.server;

import com.elrador.app.RunnableManager;
import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.LocalServerWatchInfo;
import com.elrador.local.server.metadata.ContentAggregator;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.pushnotifications.PathInvalidatorPushNotification;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalServerFileService {
    private static final Log log = LogFactory.getLog(
            "com.elrador.local.server.LocalServerFileService");

    private static String rootPath = "/";
    private static LocalServerFileService _instance = null;

    private final Set<Long> topDirsBeingRemoved =
            Collections.synchronizedSet(new HashSet<Long>());
    private LocalServerFile root = null;

    //============================================================
    //  Accessors
    //============================================================
    public static synchronized LocalServerFileService getInstance() {
        if (_instance == null) {
            _instance = new LocalServerFileService();
        }
        return _instance;
    }

    //============================================================
    //  API methods
    //============================================================
    /**
     * picks a temp file next to the given file where writes for it may be buffered.
     * the temp file itself is not created, only its parent directories.
     *
     * @param file a file with a non-null path
     * @return a temp file that doesn't exist yet
     */
    File createTempFile(LocalServerFile file) {
        // Example: "x.mp3" gives "x.mp3 (updating...)", then "x.mp3 (updating...) 2", "x.mp3
        // (updating...) 3" until a free name is found. These names match
        // UPDATING_FILENAME_PATTERN, so directory scans never create records for them.
        String s = getPathOnDisk(file) + " (updating...)";
        File tempFile = new File(s);
        int i = 2;
        while (tempFile.exists()) {
            tempFile = new File(s + " " + i);
            i++;
        }
        tempFile.getParentFile().mkdirs();
        return tempFile;
    }

    /**
     * prepare to update the given file, in case the writes need to be buffered to disk.
     * this method is idempotent.
     *
     * @return the current length of the temp file ready to be updated, or 0 if it doesn't exist
     */
    public long prepareUpdate(LocalServerFile file) throws IOException {
        File tempFile;
        // A temp path already stored on the record is reused, so calling this again returns the
        // length already written and the upload can resume from there.
        if (StringUtils.isNotEmpty(file.getTempFile())) {
            tempFile = new File(file.getTempFile());
        } else {
            tempFile = createTempFile(file);
            file.setTempFile(tempFile.getPath());
            file.setIsUpdating(true);
            file.save();
        }
        // This is the offset the next update call should start writing at.
        long length = tempFile.length();  //this is zero if the file doesn't exist
        log.debug("prepareUpdate, offset=" + length + " [" + tempFile + "]");
        return length;
    }

    /**
     * update the file with the given inputstream, starting at start,
     * and completing the write if complete is true.
     */
    public void update(LocalServerFile file, InputStream is, long start, boolean complete)
            throws IOException {
        File tempFile = new File(file.getTempFile());
        RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
        byte[] buf = new byte[4096];
        int c;
        long totalRead = 0;
        try {
            // start is expected to be the offset returned by prepareUpdate; writing begins there.
            raf.seek(start);
            while ((c = is.read(buf)) >= 0) {
                raf.write(buf, 0, c);
                totalRead += c;
            }
        } finally {
            raf.close();
            log.debug("wrote " + totalRead + " bytes to " + tempFile + " at offset " + start);
        }
        if (complete) {
            File dest = getFile(file);
            dest.getParentFile().mkdirs();
            FileUtility.move(tempFile, dest, true);
            // isUpdating is cleared before the refresh, so if the moved file is missing the record
            // is now deleted instead of kept.
            file.setTempFile(null);
            file.setIsUpdating(false);
            refreshOrDelete(false, file, true);  //does a save
            log.debug("update complete for [" + file + "]");
        }
    }

    /**
     * @returns false if the file no longer exists on disk or is hidden, true otherwise
     */
    public boolean refreshFromDisk(boolean isNew, LocalServerFile lsf, boolean doNotify) {
        //root always exists
        if (lsf.isRoot()) {
            return true;
        }

        File file = getFile(lsf);
        if (file == null || !file.exists()) {
            log.info("refresh from disk: file " + file + " does not exist: " + lsf);
            return false;
        }
        if (!Platform.isWindows() && file.isHidden()) {
            log.info("Refresh from disk: File " + file + " is hidden");
            return false;
        }

        boolean changed = false;
        //name should never change for a topdir
        if (!lsf.isTopDir()) {
            String name = file.getName();
            // The setters below run whether or not a change was already found; only the comparison
            // is skipped.
            changed = changed || !ObjectUtils.equals(lsf.getName(), name);
            lsf.setName(name);
        }
        long lastModified = file.lastModified();
        changed = changed || !ObjectUtils.equals(lsf.getLastModified(), lastModified);
        lsf.setLastModified(lastModified);
        long size = file.length();
        changed = changed || !ObjectUtils.equals(lsf.getSize(), size);
        lsf.setSize(size);
        boolean isDir = file.isDirectory();
        changed = changed || !ObjectUtils.equals(lsf.isDir(), isDir);
        lsf.setIsDir(isDir);
        boolean isWritable = file.canWrite();
        changed = changed || !ObjectUtils.equals(lsf.isWritable(), isWritable);
        lsf.setWritable(isWritable);

        //update indexer if anything changed
        if (changed) {
            // Clearing the digest forces it to be computed again for the changed content.
            lsf.setDigest(null);
            lsf.save();
            if (doNotify) {
                ContentAggregator.getAggregator().addFile(lsf, isNew);
            }
            //push an invalidation for this path
            if (!isNew) {
                PathInvalidatorPushNotification.getInstance().invalidate(getPath(lsf));
            }
        }
        return true;
    }

    private void scheduleRemoveFolder(final LocalServerFile lsf) {
        // Returns early if the id is already marked in topDirsBeingRemoved. The removal itself
        // runs later on a one-time task, not on the calling thread.
        if (topDirsBeingRemoved.contains(lsf.getId())) {
            return; //already being removed
        }

        log.info("scheduling removal of top-dir: " + lsf);
        RunnableManager.getInstance().scheduleOneTimeTask(
            new SafeRunnable() {
                @Override
                public void safeRun() {
                    FolderWatcher.getWatcher().removeFolder(lsf.getFile());
                }
            }
        );
    }

    /**
     * refreshes the given lsf from disk. returns null if it no longer exists on disk
     * (scheduling removal for a top-dir, or deleting it from the db unless it is being
     * updated), or if its top-dir is being removed.
     */
    private LocalServerFile refreshOrDelete(boolean isNew, LocalServerFile lsf, boolean doNotify) {
        if (lsf == null) {
            return null;
        }

        boolean exists = refreshFromDisk(isNew, lsf, doNotify);

        //if file has been deleted, delete from db as well.
        final boolean fileHasBeenDeleted = !exists;
        // A missing top-dir is not deleted here; its removal is handed to the folder watcher on a
        // scheduled task.
        if (fileHasBeenDeleted && lsf.isTopDir()) {
            scheduleRemoveFolder(lsf);
            return null;
        }
        // A record still being updated is kept even though nothing is on disk yet, because its
        // data lives in the temp file until update completes.
        if (fileHasBeenDeleted && !lsf.getIsUpdating()) {
            deleteAllFromDb(lsf);
            return null;
        }

        // Lookups return nothing for files whose top-dir is in the middle of removeTopDir.
        if (topDirsBeingRemoved.contains(lsf.getId())) {
            return null;
        }

        return lsf;
    }

    /**
     * @returns the full path (and filename) of the given LSF, starting at the root ("/")
     * and including the top-dir
     */
    String getPath(LocalServerFile lsf) {
        if (lsf == null) {
            return null;
        }

        // Paths are built by walking parent records up to root, with one db read per level.
        // Example: "/" + "Music" + "a.mp3" gives "/Music/a.mp3".
        if (lsf.isRoot()) {
            return rootPath; //"/";
        }

        LocalServerFile parent = findParent(lsf);
        return FileUtility.getCleanPath(new File(getPath(parent), lsf.getName()).getPath());
    }

    /**
     * @returns the full path (and filename) of the given LSF without the leading root
     *
     * NOTE: assumes root is "/"
     */
    public String getPathWithoutRoot(LocalServerFile lsf) {
        return getPathWithoutRoot(getPath(lsf));
    }

    /**
     * @returns the given path without the leading root, or null if nothing is left
     *
     * NOTE: assumes root is "/"
     */
    private String getPathWithoutRoot(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        // "/" yields null, "/Music" yields "Music".
        return StringUtils.defaultIfEmpty(StringUtils.substringAfter(path, rootPath), null);
    }

    /**
     * @returns the absolute path on disk corresponding to the given LSF, i.e. its path
     * inside the top-dir resolved against the backing dir of its watched ancestor,
     * or null if there is no backing dir
     */
    public String getPathOnDisk(LocalServerFile lsf) {
        // Example: "/Music/a/b.mp3" becomes "Music/a/b.mp3"; the top-dir "Music" is stripped,
        // leaving "a/b.mp3", which is resolved against the watch info's cache path. For the
        // top-dir itself nothing is left, so the cache path is returned as is.
        String path = getPathWithoutRoot(lsf);
        //strip off the top-dir, leaving the path inside the top-dir
        String pathInTopDir = StringUtils.substringAfter(path,
                StringUtils.substringBefore(path, "/"));
        // For root the path without root is null, so root has no path on disk and getFile returns
        // null for it.
        if (pathInTopDir == null) {
            return null;
        }
        if (pathInTopDir.startsWith("/")) {
            pathInTopDir = pathInTopDir.substring(1);
        }

        LocalServerWatchInfo watchInfo = LocalServerWatchInfo.getByLSFId(
                lsf.getWatchedAncestorId());
        String backingDir = watchInfo == null ? "" : watchInfo.getCachePath();

        //there should always be a backingdir
        if (StringUtils.isEmpty(backingDir)) {
            log.error("backingDir is empty for " + lsf);
            return null;
        }
        File startDir = new File(backingDir);

        String pathOnDisk;
        if (StringUtils.isEmpty(pathInTopDir) ||
                "/".equals(pathInTopDir) ||
                File.separator.equals(pathInTopDir)) {
            pathOnDisk = startDir.getAbsolutePath();
        } else {
            pathOnDisk = new File(startDir, pathInTopDir).getAbsolutePath();
        }
        return FileUtility.getCleanPath(pathOnDisk);
    }

    /**
     * @returns the file on disk corresponding to the given LSF, or null if it has no path on disk
     */
    File getFile(LocalServerFile lsf) {
        String path = getPathOnDisk(lsf);
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        return new File(path);
    }

    /**
     * @return the parent of the given lsf
     */
    public LocalServerFile findParent(LocalServerFile lsf) {
        // Reads the parent without refreshing it from disk.
        return findById(lsf.getParentId(), false, false);
    }

    /**
     * Never return a root shell. Should be used everywhere, except when
     * root shell is explicitly being requested.
     */
    public LocalServerFile findByIdSafe(long id, boolean update) {
        return findByIdSafe(id, update, true);
    }

    public LocalServerFile findByIdSafe(long id, boolean update, boolean notify) {
        return safe(findById(id, update, notify));
    }

    private LocalServerFile safe(LocalServerFile lsf) {
        // Both null and root come back as null, so callers never receive root.
        if (lsf == null || lsf.isRoot()) {
            log.warn("lsf is null or root: " + lsf);
            return null;
        }
        return lsf;
    }

    public LocalServerFile findById(long id, boolean update, boolean notify) {
        // An id of -2 is never looked up in the db.
        if (id == -2) {
            return null;
        }
        LocalServerFile lsf = DBOps.read(LocalServerFile.class,
                SQL.GET_LOCAL_SERVER_FILE_BY_ID.prepared(),
                "could not find local server file by id", id);
        if (lsf == null) {
            return null;
        }
        if (update) {
            return refreshOrDelete(false, lsf, notify);
        }
        return lsf;
    }

    /**
     * computes a digest if the file exists, or sets the digest to null if not.
     * always does a save
     */
    public void computeDigest(LocalServerFile lsf) {
        File file = getFile(lsf);
        if (file != null && file.exists()) {
            String newDigest = FileUtility.computeDigest(getFile(lsf));
            lsf.setDigest(newDigest);
        } else {
            lsf.setDigest(null);
        }
        lsf.save();
    }

    /**
     * @dest is the new path of the lsf, starting at the root and ending with its new name
     */
    public void move(LocalServerFile lsf, String dest) throws IOException {
        if (dest == null) {
            log.error("Move called with empty dest. Source: " + lsf);
            return;
        }
        LocalServerFile oldParent = null;
        File srcPath = null;
        // Example: "/Music/a/new.mp3" gives parent "/Music/a" and name "new.mp3". The parent is
        // looked up with updateOnly, so records missing for existing directories are created.
        String destParent = StringUtils.substringBeforeLast(dest, "/");
        String destName = StringUtils.substringAfterLast(dest, "/");
        LocalServerFile newParent = findByPath(destParent, true, true, true);
        if (newParent == null) {
            throw new IOException("could not find dest parent " + destParent + ". Source: " + lsf);
        }

        File destPath = new File(newParent.getPathOnDisk(), destName);
        srcPath = getFile(lsf);

        //there may be nothing to do, so don't do it
        if (srcPath != null && !srcPath.equals(destPath)) {
            long oldParentId = lsf.getParentId();

            //update both the db and disk at the same time
            lsf.setParentId(newParent.getId());
            lsf.setName(destName);
            lsf.setWatchedAncestorId(newParent.getWatchedAncestorId());
            if (srcPath != null && srcPath.exists()) {
                log.info("moving from " + srcPath + " to " + dest + ". " + lsf);
                FileUtility.move(srcPath, destPath);
            } else if (destPath != null && !destPath.exists()) {
                log.error("file doesn't exist at source path " + srcPath + " or dest path " + dest);
            }

            lsf.save();
            updateChildrenWatchedAncestor(lsf);

            // The old parent is read only when something moved; otherwise it stays null for
            // handleMove.
            oldParent = findById(oldParentId, true, false);
        }

        //refresh the lsf from disk after the move, and notify about it.
        refreshOrDelete(false, lsf, true);
        LocalServerMetadataService.getInstance().handleMove(oldParent, newParent, lsf);
    }

    private void updateChildrenWatchedAncestor(LocalServerFile lsf) {
        for (LocalServerFile child : getCachedChildren(lsf)) {
            child.setWatchedAncestorId(lsf.getWatchedAncestorId());
            child.save();
            updateChildrenWatchedAncestor(child);
        }
    }

    /**
     * deletes from the db recursively. also deletes from disk, if and only if it exists
     * at the time the method is called.
     */
    public void deleteFromDiskAndDb(LocalServerFile lsf) {
        File file = getFile(lsf);
        if (file != null && file.exists()) {
            FileUtility.delete(file, true);
        }
        deleteAllFromDb(lsf);
    }

    public synchronized LocalServerFile findRoot() {
        if (root == null) {
            // Root is the record whose parent id is -1. It is cached only once a read returns
            // non-null.
            root = DBOps.read(LocalServerFile.class,
                    SQL.GET_LOCAL_SERVER_FILE_BY_PARENT.prepared(),
                    "could not find local server file root", -1L);
        }
        return root;
    }

    public List<LocalServerFile> findChildren(LocalServerFile lsf, boolean updateOnly,
            boolean doNotify) {
        return findChildren(lsf, updateOnly, doNotify, null);
    }

    public List<LocalServerFile> findChildren(LocalServerFile lsf, boolean updateOnly,
            boolean doNotify, FileFilter filter) {
        List<LocalServerFile> children = new LinkedList<LocalServerFile>();
        Set<File> fileKids = new HashSet<File>();
        File[] files = null;

        // Root has no path on disk, so its children (the top-dirs) come only from the db.
        if (lsf.isDir() && !lsf.isRoot()) {
            File f = getFile(lsf);
            if (f != null) {
                files = f.listFiles();
            }
        }

        for (LocalServerFile child : getCachedChildren(lsf)) {
            child = refreshOrDelete(false, child, doNotify);
            if (child != null && lsf.isDir()) {
                File file = getFile(child);
                if (file != null && (filter == null || filter.accept(file))) {
                    children.add(child);
                }
                // Disk files already known from the db are recorded even when the filter rejects
                // them, so the disk scan below does not look them up again by name.
                fileKids.add(getFile(child));
            }
        }

        if (files != null) {
            for (File file : files) {
                if (fileKids.contains(file) || file.isHidden()
                    || shouldIgnore(file.getName()) || !(filter == null || filter.accept(file))) {
                    continue;
                }

                LocalServerFile child = findChildByName(lsf, file.getName(), updateOnly, false, doNotify);
                if (child != null) {
                    children.add(child);
                }
            }
        }

        return children;
    }

    public List<LocalServerFile> getCachedChildren(LocalServerFile lsf) {
        return DBOps.readList(LocalServerFile.class,
                SQL.GET_LOCAL_SERVER_FILE_BY_PARENT.prepared(),
                "could not find children", lsf.getId());
    }

    /**
     * Matches the temp names built by createTempFile, with or without the trailing counter.
     */
    private static final Pattern UPDATING_FILENAME_PATTERN =
            Pattern.compile(".+ \\(updating\\.\\.\\.\\)( [0-9]+)?$");

    private boolean shouldIgnore(String fileName) {
        if (UPDATING_FILENAME_PATTERN.matcher(fileName).matches()) {
            return true;
        }
        // "." and ".." are never treated as children.
        return ".".equals(fileName) || "..".equals(fileName);
    }

    public synchronized LocalServerFile findChildByName(LocalServerFile parent, String name,
            boolean updateOnly, boolean updateShallow, boolean doNotify) {
        LocalServerFile lsf = DBOps.read(LocalServerFile.class,
                SQL.GET_LOCAL_SERVER_FILE_BY_PARENT_AND_NAME.prepared(),
                "could not find child", parent.getId(), name);
        boolean isNew = false;

        if (lsf == null) {
            //create a record for the new child, but never directly under root
            if (updateOnly && parent.getId() != findRoot().getId() && !shouldIgnore(name)) {
                lsf = new LocalServerFile(parent.getId(), name, parent.getWatchedAncestorId());
                lsf.insert();
                isNew = true;
            }

            //still not found at this point.
            if (lsf == null) {
                return null;
            }
        }

        // A shallow update only refreshes attributes. A record missing on disk is returned as is,
        // not deleted or scheduled for removal.
        if (updateShallow) {
            refreshFromDisk(isNew, lsf, doNotify);
            return lsf;
        }

        return refreshOrDelete(isNew, lsf, doNotify);
    }

    public LocalServerFile findByPathSafe(String path, boolean updateOnly, boolean updateShallow) {
        return findByPathSafe(path, updateOnly, updateShallow, true);
    }

    public LocalServerFile findByPathSafe(String path, boolean updateOnly,
            boolean updateShallow, boolean updateParentsAndNotify) {
        return safe(findByPath(path, updateOnly, updateShallow, updateParentsAndNotify));
    }

    public LocalServerFile findByPath(String path, boolean updateOnly, boolean updateShallow) {
        return findByPath(path, updateOnly, updateShallow, true);
    }

    /**
     * @path should start at the root and contain the top-dir, as returned by getPath.
     */
    public LocalServerFile findByPath(String path, boolean updateOnly,
            boolean updateShallow, boolean updateParentsAndNotify) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }

        if (rootPath.equals(path)) {
            return findRoot();
        }

        LocalServerFile parent = findRoot();
        LocalServerFile child = null;

        // split drops empty segments, so "/Music//a/" resolves like "/Music/a".
        for (String childName : Arrays.asList(StringUtils.split(StringUtils.substringAfter(path,
                rootPath), "/"))) {
            parent = child == null ? parent : child;
            child = findChildByName(parent, childName, updateOnly, updateShallow,
                    updateParentsAndNotify);
            // Any component whose id is marked for removal ends the lookup with null.
            if (child != null && topDirsBeingRemoved.contains(child.getId())) {
                return null;
            }
            if (child == null) {
                if (!shouldIgnore(childName) && updateOnly) {
                    log.warn("couldn't find child " + childName + " of " + parent);
                }
                return null;
            }
        }

        return child;
    }

    /**
     * Will not worry about the file existing or not existing. As long as it belongs to some top
     * directory.
     *
     * @return The top directory for the file, or null if no top dir was found or it is being removed.
     */
    public LocalServerFile findTopDirectoryByFile(File file) {
        if (file == null) {
            return null;
        }
        String path = FileUtility.getCleanPath(file.getAbsolutePath());
        // Both paths end in "/" before comparing, so a directory counts as inside its own top-dir
        // and both are compared as directory paths.
        if (file.isDirectory() && !StringUtils.endsWith(path, "/")) {
            path = path + "/";
        }
        List<LocalServerFile> topDirs = findTopDirs();
        if (topDirs != null && !topDirs.isEmpty()) {
            for (LocalServerFile topDir : topDirs) {
                String topDirPath = getPathOnDisk(topDir);
                if (!StringUtils.endsWith(topDirPath, "/")) {
                    topDirPath = topDirPath + "/";
                }
                if (FileUtility.pathIsDescendant(path, topDirPath)) {
                    if (topDirsBeingRemoved.contains(topDir.getId())) {
                        return null;
                    }
                    return topDir;
                }
            }
        }

        return null;
    }

    public LocalServerFile findByFile(File file, boolean updateOnly, boolean updateShallow,
            boolean updateParentsAndNotify) {
        LocalServerFile parent = findTopDirectoryByFile(file);
        if (parent == null) {
            return null;
        }

        String parentPath = getPathOnDisk(parent);
        if (!StringUtils.endsWith(parentPath, "/")) {
            parentPath = parentPath + "/";
        }
        String filePath = FileUtility.getCleanPath(file.getAbsolutePath());
        if (file.isDirectory() && !StringUtils.endsWith(filePath, "/")) {
            filePath = filePath + "/";
        }
        LocalServerFile child = parent;
        // Example: top-dir "/data/Music/" and file "/data/Music/a/b.mp3" give components "a" and
        // "b.mp3". For the top-dir itself the array is empty and the top-dir is returned.
        String path = StringUtils.substringAfter(filePath, parentPath);
        String components[] = StringUtils.split(path, '/');
        for (String childName : components) {
            parent = child == null ? parent : child;
            child = findChildByName(parent, childName, updateOnly, updateShallow,
                    updateParentsAndNotify);
            if (child == null) {
                return null;
            }
        }

        return child;
    }

    public boolean hasTopDir(long id) {
        // An id of -2 is never a top-dir.
        if (id == -2) {
            return false;
        }
        LocalServerFile lsf = findById(id, false, false);
        return lsf != null && lsf.isTopDir();
    }

    public LocalServerFile createTopDir(String name) {
        LocalServerFile root = findRoot();
        LocalServerFile topDir = findChildByName(root, name, false, false, false);
        if (topDir == null) {
            topDir = new LocalServerFile(root.getId(), name);
            topDir.setIsDir(true);
            // The first save assigns the id; a top-dir is its own watched ancestor, so the id is
            // stored and saved again.
            topDir.save();  //need id so we can use it as watchedAncestorId
            topDir.setWatchedAncestorId(topDir.getId());
            topDir.save();
        }
        return topDir;
    }

    public boolean removeTopDir(LocalServerFile topDir) {
        if (topDir == null) {
            return false;
        }
        long lsfId = topDir.getId();
        try {
            // The id stays in topDirsBeingRemoved for the whole removal, so concurrent lookups
            // ignore this top-dir while its records are being deleted. The finally block always
            // takes it out again, also on failure.
            topDirsBeingRemoved.add(lsfId);
            if (topDir == null || !deleteAllFromDb(topDir)) {
                return false;
            }
            LocalServerWatchInfo watchInfo = LocalServerWatchInfo.getByLSFId(topDir.getId());
            if (watchInfo != null) {
                watchInfo.delete();
            }
            return true;
        } finally {
            topDirsBeingRemoved.remove(lsfId);
        }
    }

    /**
     * this method doesn't affect the file on disk
     */
    public boolean deleteAllFromDb(LocalServerFile lsf) {
        if (lsf == null) {
            return false;
        }
        // The parent's path is invalidated because its listing changes. This happens only when the
        // whole subtree was deleted.
        String deletedPath = getPath(findParent(lsf));
        if (deleteAllFromDbHelper(lsf)) {
            PathInvalidatorPushNotification.getInstance().invalidate(deletedPath);
            return true;
        }
        return false;
    }

    /**
     * this method doesn't affect the file on disk
     */
    private boolean deleteAllFromDbHelper(LocalServerFile lsf) {
        log.info("deleting from db: " + lsf);

        boolean childrenDeleted = true;
        // updateOnly is false here, so no records are created for disk files while deleting, but
        // children that are gone from disk are removed by the refresh.
        for (LocalServerFile child : findChildren(lsf, false, true)) {
            // The recursive call comes first so every child is attempted even after an earlier
            // failure; the result is true only if all of them succeeded.
            childrenDeleted = deleteAllFromDbHelper(child) && childrenDeleted;
        }

        // delete() runs whether or not the children succeeded, so this record is removed even when
        // part of its subtree is left behind.
        return lsf.delete() && childrenDeleted;
    }

    public void markFile(LocalServerFile lsf, File file) {
        // Metadata is marked dirty only for a known record, but the file is handed to the
        // aggregator in every case.
        if (lsf != null) {
            LocalServerMetadataService.getInstance().markAllMetadataDirty(lsf);
        }
        ContentAggregator.getAggregator().addFile(file, true);
    }

    public List<LocalServerFile> findTopDirs() {
        LocalServerFile root = findRoot();
        if (root != null) {
            List<LocalServerFile> lsfs = DBOps.readList(LocalServerFile.class,
                    SQL.GET_LOCAL_SERVER_FILE_BY_PARENT.prepared(),
                    "could not find top dirs", root.getId());
            if (lsfs == null) {
                return null;
            }
            List<LocalServerFile> result = new ArrayList<LocalServerFile>(lsfs);
            int i = 0;
            for (LocalServerFile lsf : lsfs) {
                if (topDirsBeingRemoved.contains(lsf.getId())) {
                    result.remove(i);
                } else {
                    // i only advances when an entry is kept, so it always equals the position of
                    // lsf in result; that is why removing by index drops the right entry.
                    i++;
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    public LocalServerFile findOrCreateTopDir(File file, String name, boolean updateIfNew) {
        LocalServerFile topDir = null;
        LocalServerWatchInfo watchInfo = null;

        //look for a watched directory at the file or any of its ancestors
        File f = file;
        // Walks from the file up to the filesystem root; the nearest ancestor with a matching
        // cache path wins.
        do {
            watchInfo = LocalServerWatchInfo.getByCachePath(f.getAbsolutePath());
            f = f.getParentFile();
        } while (f != null && watchInfo == null);

        // With no watched ancestor and updateIfNew false, nothing is created and null is returned.
        if (watchInfo == null) {
            //add as a new top-level directory
            if (updateIfNew) {
                topDir = createTopDir(name);
                //create the watch info if the top-dir doesn't have one yet
                if (LocalServerWatchInfo.getByLSFId(topDir.getId()) == null) {
                    new LocalServerWatchInfo(file.getAbsolutePath(), topDir.getId()).save();
                }
            }
        } else {
            topDir = findById(watchInfo.getLSFId(), false, true);
        }

        return safe(topDir);
    }

    /**
     * sums the total and free disk space over the distinct roots of the top-dirs.
     */
    public Map<String, Object> getStorageInfo() {
        long limit = 0, left = 0;

        Set<File> topDirRoots = new HashSet<File>();
        List<LocalServerFile> topDirs = findTopDirs();
        if (topDirs != null && !topDirs.isEmpty()) {
            for (LocalServerFile topDir : topDirs) {
                File topDirPath = getFile(topDir);
                File root = FileUtility.getRoot(topDirPath);
                // Each filesystem root is counted once, so two top-dirs on the same volume don't
                // add their space twice. With no top-dirs both values are 0.
                if (!topDirRoots.contains(root)) {
                    limit += NativeHelper.getTotalDiskSpace(topDirPath.getAbsolutePath());
                    left += NativeHelper.getDiskSpace(topDirPath.getAbsolutePath());
                    topDirRoots.add(root);
                }
            }
        }

        Map<String, Object> lsfMap = new HashMap<String, Object>();
        lsfMap.put("storage_limit", limit);
        lsfMap.put("storage_left", left);

        return lsfMap;
    }

}

package com.elrador.file;

import com.elrador.app.DriveMounter;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.CountData;
import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.filesystem.StreamerManager;
import com.elrador.folderwatcher.WatchedFolderInfo;
import com.elrador.sync.MetadataRequest;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncManager.SyncPriority;
import com.elrador.transactions.ComputerNamingOperation;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.util.APIHelper;
import com.elrador.util.AppUtil;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A file or folder of the user's tree, as known locally and on the service (table RemoteFile).
 * <p>
 * Cloud entries hang off one root, and each local server's entries off a root of their own that
 * carries the server id, as do all entries under it. Roots have parentId -1 and remote path "/",
 * so a local server entry's remote path is its path on that server. Folders linked from this
 * computer live under a folder named after the computer, at the remote path that mirrors their
 * local path. The content of a cloud file is cached under the cache root by the file's id; a
 * linked file's content is the local file itself.
 */
public class RemoteFile extends IdentifiableDatabaseObject {

    private static Log log = LogFactory.getLog(RemoteFile.class);

    /** parentId of a root. */
    private static final long NO_PARENT = -1;
    /** watchedAncestorId of a file outside any linked folder. */
    private static final long NOT_WATCHED = -2;

    private static final String INVALID_CHARS = "\\/:*?\"<>|";
    private static final Set<String> IGNORED_NAMES = new HashSet<String>(Arrays.asList(
            ".DS_Store", "Thumbs.db", "desktop.ini"));
    private static final String WELCOME_FILE_NAME = "Welcome.txt";

    private static final String LOCAL_SERVER_FILE_ID = "localServerFileId";
    private static final String LOCAL_SERVER_BACKING_DIR = "localServerBackingDir";

    /** Keys of the extended attributes kept with a file. */
    public enum ExtAttrKeys {
        WATCHED_FOLDER
    }

    /** The overlay icon the shell shows on a file. */
    public enum IconIndex {
        NONE(0), SYNCED(1), CHANGED(2);

        private final int value;

        private IconIndex(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String name;
    private long parentId = NO_PARENT;
    private long remoteId = -1;
    private String serverId;
    private String serverDigest;
    private String localDigest;
    private long localSize;
    private long serverSize;
    private long localLastModified;
    private long serverLastModified;
    private boolean isLocalChanged;
    private boolean isLocalContentChanged;
    private boolean isServerChanged;
    private boolean isDeleted;
    private boolean isDir;
    private boolean isChunkComplete;
    private boolean canShare = true;
    private byte[] otherProperties;
    private int category = FileCategory.Other.getValue();
    private int syncPriority;
    private int deflatedCount;
    private long lastAccessed;
    private long creationTime;
    private long nextUploadTime;
    private long watchedAncestorId = NOT_WATCHED;
    private long lastFetched;

    private Hashtable<String, Object> extendedAttributes;
    private File localFile;

    public RemoteFile() {
    }

    private RemoteFile(RemoteFile parent, String name, boolean isDir) {
        setName(name);
        setIsDir(isDir);
        if (parent != null) {
            setParentId(parent.getId());
            serverId = parent.getServerId();
            creationTime = System.currentTimeMillis();
        }
    }

    // ---------------------------------------------------------------- lookups

    public static RemoteFile getById(long id) {
        return read(RemoteFile.class, SQL.GET_FILE_BY_ID.prepared(), "Could not get file by id", id);
    }

    public static RemoteFile getByRemoteId(long remoteId) {
        return read(RemoteFile.class, SQL.GET_FILE_BY_REMOTE_ID_AND_DELETED.prepared(),
                "Could not get file by remote id", remoteId, false);
    }

    public static RemoteFile getByPath(String serverId, String path) {
        return getByPath(serverId, path, false, false);
    }

    public static RemoteFile getByPath(String serverId, String path, boolean create) {
        return getByPath(serverId, path, create, false);
    }

    /**
     * Finds the entry at a remote path of the given local server's tree (null: the cloud tree). With
     * create, missing folders on the way are created and saved, and a missing last entry is
     * returned unsaved, as a folder when isDir is set.
     */
    public static RemoteFile getByPath(String serverId, String path, boolean create, boolean isDir) {
        if (path == null) {
            return null;
        }
        RemoteFile current = getRemoteRoot(serverId);
        String[] names = path.replace('\\', '/').split("/");
        int last = names.length - 1;
        while (last >= 0 && names[last].length() == 0) {
            last--;
        }
        for (int i = 0; i <= last && current != null; i++) {
            if (names[i].length() == 0) {
                continue;
            }
            RemoteFile child = current.getChildByName(names[i], true);
            if (child == null && create) {
                if (names[i].matches(getInvalidCharsRegex(false))) {
                    return null;
                }
                child = new RemoteFile(current, names[i], i < last || isDir);
            } else if (child != null && child.getIsDeleted() && !create) {
                return null;
            }
            if (child != null && i < last && (!child.existsInDB() || child.getIsDeleted())) {
                // a missing or deleted folder on the way is made (again)
                child.setIsDir(true);
                child.createNewFileOrDirFromFW();
            }
            current = child;
        }
        return current;
    }

    /**
     * The root of a local server's tree, or of the cloud tree for null. Created when missing.
     */
    public static synchronized RemoteFile getRemoteRoot(String serverId) {
        List<RemoteFile> roots = serverId == null
                ? readList(RemoteFile.class, SQL.GET_FILE_BY_PARENT_AND_SERVER_ID_IS_NULL.prepared(),
                        "Could not get the root", NO_PARENT)
                : readList(RemoteFile.class, SQL.GET_FILE_BY_PARENT_AND_SERVER_ID.prepared(),
                        "Could not get the root", NO_PARENT, serverId);
        if (roots != null && !roots.isEmpty()) {
            return roots.get(0);
        }
        // roots are told apart by name in the unique (parentId, name) index
        RemoteFile root = new RemoteFile(null, serverId == null ? "" : serverId, true);
        root.setServerId(serverId);
        root.setCanShare(serverId == null);
        root.setIsChunkComplete(true);
        root.save();
        return root;
    }

    /** The folder holding the folders linked from this computer, or null before the first link. */
    public static RemoteFile getWatchedRoot() {
        String computerName = AppSettings.getComputerName(false);
        return computerName.length() == 0 ? null : getByPath(null, "/" + computerName);
    }

    /**
     * The entry of a local file or folder inside a linked folder; it mirrors the local path under
     * the watched root.
     */
    public static RemoteFile getFileUnderWatch(File file, boolean create) {
        String computerName = AppSettings.getComputerName(create);
        if (computerName.length() == 0) {
            return null;
        }
        String localPath = FileUtility.getCleanPath(file.getAbsolutePath()).replace(":", "");
        return getByPath(null, getRemotePath("/" + computerName, localPath), create, file.isDirectory());
    }

    /** The local server folder whose backing directory is the given local folder, or null. */
    public static RemoteFile getFileUnderLocalServerWatch(File file) {
        RemoteFile root = getRemoteRoot(com.elrador.local.server.LocalServer.getServerId());
        for (RemoteFile child : root.getChildren()) {
            String dir = child.getLocalServerBackingDir();
            if (dir != null && new File(dir).equals(file.getAbsoluteFile())) {
                return child;
            }
        }
        return null;
    }

    /** The entry at a path of the mounted drive, or null when the path is not on the drive. */
    public static RemoteFile getByPhysicalPath(String physicalPath) {
        String mount = AppSettings.getMountedDrive(DriveMounter.ZUMODRIVE_NAME);
        if (mount == null || physicalPath == null || !physicalPath.startsWith(mount)) {
            return null;
        }
        return getByPath(null, physicalPath.substring(mount.length()));
    }

    public static RemoteFile getWelcomeFile(boolean create) {
        RemoteFile welcome = getByPath(null, "/" + WELCOME_FILE_NAME, create);
        if (welcome != null && !welcome.existsInDB()) {
            welcome.createNewFileOrDirFromFW();
            File local = welcome.getLocalFile();
            try {
                local.getParentFile().mkdirs();
                FileWriter writer = new FileWriter(local);
                try {
                    writer.write("Welcome to " + GeneralConfig.getBrandName() + "!\r\n");
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                log.error("Could not write the welcome file", e);
            }
            welcome.setLocalSize(local.length());
            welcome.setLocalLastModified(local.lastModified());
            welcome.save();
        }
        return welcome;
    }

    /** Joins a remote path and a path relative to it. */
    public static String getRemotePath(String base, String relative) {
        String path = base + "/" + relative.replace('\\', '/');
        path = path.replaceAll("/+", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public static File getCacheRoot() {
        return new File(CacheSettings.getUserCacheDir(), "content");
    }

    /** A regex matching a text that holds a character names cannot hold; '/' too unless isPath. */
    public static String getInvalidCharsRegex(boolean isPath) {
        String chars = isPath ? INVALID_CHARS.replace("/", "") : INVALID_CHARS;
        StringBuilder regex = new StringBuilder(".*[");
        for (char c : chars.toCharArray()) {
            regex.append('\\').append(c);
        }
        return regex.append("].*").toString();
    }

    /** The characters names cannot hold, separated by spaces. */
    public static String getInvalidCharsString() {
        StringBuilder s = new StringBuilder();
        for (char c : INVALID_CHARS.toCharArray()) {
            s.append(s.length() == 0 ? "" : " ").append(c);
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- queries over all files

    public static List<RemoteFile> getLocalChanged(boolean isDir, long maxTime, long lastId, int limit) {
        List<RemoteFile> files = readList(RemoteFile.class, SQL.GET_FILE_BY_LOCAL_CHANGED.prepared(),
                "Could not get locally changed files", isDir, maxTime, lastId, limit);
        return files != null ? files : new ArrayList<RemoteFile>();
    }

    public static long getLocalChangeCount(long maxTime) {
        return count(SQL.GET_NUM_FILES_AND_FOLDERS_TO_UPLOAD, maxTime);
    }

    /** Files whose content is to be downloaded, highest priority first. */
    public static List<RemoteFile> getFilesToSync(int limit) {
        List<RemoteFile> files = new ArrayList<RemoteFile>();
        List<RemoteFile> changed = readList(RemoteFile.class, SQL.GET_FILE_TO_SYNC.prepared(),
                "Could not get files to sync", limit);
        if (changed != null) {
            files.addAll(changed);
        }
        if (files.size() < limit) {
            List<RemoteFile> partial = readList(RemoteFile.class, SQL.GET_FILE_TO_SYNC_PARTIAL.prepared(),
                    "Could not get files to sync", limit - files.size());
            if (partial != null) {
                files.addAll(partial);
            }
        }
        return files;
    }

    public static long getNumFilesToSync() {
        return count(SQL.GET_NUM_FILES_TO_SYNC) + count(SQL.GET_NUM_FILES_TO_SYNC_PARTIAL);
    }

    public static long getSizeOfFilesToSync() {
        return count(SQL.GET_SIZE_TO_SYNC) + count(SQL.GET_SIZE_TO_SYNC_PARTIAL);
    }

    /** Bytes of the files on the service, as known here. */
    public static long getLocalQuota() {
        return count(SQL.GET_DISK_SPACE_USED_SERVER);
    }

    /** Bytes of new local files not on the service yet. */
    public static long getCacheSizeLocal() {
        return count(SQL.GET_DISK_SPACE_USED_LOCAL);
    }

    /** Bytes held in the cache. */
    public static long getCacheSize() {
        return count(SQL.GET_DISK_SPACE_USED);
    }

    private static long count(SQL sql, Object... args) {
        CountData data = DBServer.getInstance().read(CountData.class, sql.prepared(), "Could not count files", args);
        return data == null ? 0 : data.getCount();
    }

    /** Gives every file of the category the priority of the category's cache policy. */
    public static void flattenCachePolicy(FileCategory category) {
        int priority = SyncPriority.getPriorityForFileCategory(category).getPriority();
        DBServer.getInstance().executeUpdate(SQL.FLATTEN_CACHE_POLICY.getQuery(), "Could not set sync priorities",
                priority, category.getValue());
        if (category == FileCategory.Other) {
            // video shares the policy of Other
            DBServer.getInstance().executeUpdate(SQL.FLATTEN_CACHE_POLICY.getQuery(),
                    "Could not set sync priorities", priority, FileCategory.Video.getValue());
        }
    }

    /** Detaches every file from the linked folder with that id. */
    public static void removeWatchedAncestor(long watchedAncestorId) {
        DBServer.getInstance().executeUpdate(SQL.UPDATE_FILES_CHANGE_ANCESTOR.getQuery(),
                "Could not detach files from their linked folder", watchedAncestorId);
    }

    /** Asks the service again for the metadata of the entries at those paths. */
    public static void invalidateRemotePaths(String serverId, List<String> remotePaths) {
        if (remotePaths == null) {
            return;
        }
        for (String path : remotePaths) {
            RemoteFile file = getByPath(serverId, path);
            if (file != null) {
                SyncManager.getInstance().addMetadataRequest(new MetadataRequest(file,
                        file.getIsDir() ? MetadataRequest.Type.BOTH : MetadataRequest.Type.SELF));
            }
        }
    }

    /** Re-runs the computer renames cut short by a stop. */
    public static void performStartupOps() {
        TransactionalOperation.performStartupOps(ComputerNamingOperation.class,
                TransactionalOperation.Action.COMPUTER_NAMING, "Could not rename the computer at startup");
    }

    // ---------------------------------------------------------------- tree

    public boolean existsInDB() {
        return !isNewEntry();
    }

    public RemoteFile reload() {
        return getById(getId());
    }

    public boolean isRoot() {
        return parentId == NO_PARENT;
    }

    /** True for the root of a local server's tree. */
    public boolean isLocalServerTopDir() {
        return isRoot() && serverId != null;
    }

    @NoColumn
    public RemoteFile getParentFile() {
        return isRoot() ? null : getById(parentId);
    }

    public void setParent(RemoteFile parent) {
        setParentId(parent.getId());
    }

    /** The children that are not deleted. */
    @NoColumn
    public List<RemoteFile> getChildren() {
        List<RemoteFile> children = readList(RemoteFile.class, SQL.GET_FILE_BY_PARENT_AND_DELETED.prepared(),
                "Could not get children", getId(), false);
        return children != null ? children : new ArrayList<RemoteFile>();
    }

    private List<RemoteFile> getAllChildren() {
        List<RemoteFile> children = readList(RemoteFile.class, SQL.GET_FILE_BY_PARENT.prepared(),
                "Could not get children", getId());
        return children != null ? children : new ArrayList<RemoteFile>();
    }

    public RemoteFile getChildByName(String childName, boolean includeDeleted) {
        SQL sql = includeDeleted ? SQL.GET_FILE_BY_PARENT_AND_NAME : SQL.GET_FILE_BY_PARENT_AND_NAME_UNDELETED;
        return read(RemoteFile.class, sql.prepared(), "Could not get child by name", getId(), childName);
    }

    /**
     * An unsaved child of that name, or the existing one, or null when the name is not valid. A
     * deleted child of the same name is handed back to be reused, or, without reuseDeleted,
     * removed first.
     */
    public RemoteFile validateAndCreate(String childName, boolean reuseDeleted) {
        if (childName.length() == 0 || childName.matches(getInvalidCharsRegex(false))) {
            return null;
        }
        RemoteFile existing = getChildByName(childName, true);
        if (existing != null) {
            if (!existing.getIsDeleted() || reuseDeleted) {
                return existing;
            }
            existing.deleteAllFromDb();
        }
        return new RemoteFile(this, childName, false);
    }

    @NoColumn
    public String getRemotePath() {
        if (isRoot()) {
            return "/";
        }
        RemoteFile parent = getParentFile();
        return getRemotePath(parent == null ? "" : parent.getRemotePath(), name);
    }

    /** Path of the file on the mounted drive, or null when no drive is mounted. */
    @NoColumn
    public String getPhysicalPath() {
        String mount = AppSettings.getMountedDrive(DriveMounter.ZUMODRIVE_NAME);
        return mount == null ? null : new File(mount, getRemotePath()).getPath();
    }

    /**
     * The local file holding the content: the backing folder of a local server folder, the file
     * in its linked folder, or else the cache file.
     */
    @NoColumn
    public synchronized File getLocalFile() {
        if (localFile == null) {
            String backingDir = getLocalServerBackingDir();
            WatchedFolderInfo info = isWatchedChild() ? WatchedFolderInfo.getByFolderId(watchedAncestorId) : null;
            RemoteFile ancestor = info != null ? getById(watchedAncestorId) : null;
            if (backingDir != null) {
                localFile = new File(backingDir);
            } else if (ancestor != null) {
                String relative = getRemotePath().substring(ancestor.getRemotePath().length());
                localFile = new File(info.getCachePath(), relative);
            } else {
                localFile = new File(getCacheRoot(), String.valueOf(getId()));
            }
        }
        return localFile;
    }

    public synchronized void resetLocalFile() {
        localFile = null;
    }

    // ---------------------------------------------------------------- state

    public boolean hasRemoteId() {
        return remoteId > 0;
    }

    public boolean isOnServer() {
        return hasRemoteId();
    }

    public boolean hasServerId() {
        return serverId != null;
    }

    public boolean isCached() {
        return isDir || isChunkComplete;
    }

    public boolean isTemp() {
        return name != null && (name.startsWith("~$") || name.endsWith(".tmp") || name.endsWith("~"));
    }

    /** True when the file or one of its folders is never synced. */
    public boolean shouldIgnoreRecursive() {
        for (RemoteFile f = this; f != null; f = f.getParentFile()) {
            if (IGNORED_NAMES.contains(f.getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isWatchedChild() {
        return watchedAncestorId > 0;
    }

    public boolean isActualWatchedFolder() {
        return watchedAncestorId > 0 && watchedAncestorId == getId();
    }

    /** True for a linked folder and for the folders above it up to the watched root. */
    public boolean isLinkedNode() {
        if (isActualWatchedFolder()) {
            return true;
        }
        String path = getRemotePath() + "/";
        List<WatchedFolderInfo> infos = WatchedFolderInfo.getAllWFIs();
        for (WatchedFolderInfo info : infos != null ? infos : new ArrayList<WatchedFolderInfo>()) {
            RemoteFile folder = getById(info.getFolderId());
            if (folder != null && folder.getRemotePath().startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    public void voidWatchedAncestorId() {
        setWatchedAncestorId(NOT_WATCHED);
    }

    @NoColumn
    public boolean getIsSymlink() {
        return getExtendedAttribute(com.elrador.filesystem.FileSystemCallback.FsExtAttributesToSync.SYMLINK
                .toString()) != null;
    }

    /** The size of the newest content, local or on the service. */
    @NoColumn
    public long getLatestSize() {
        return isLocalChanged || isChunkComplete ? localSize : serverSize;
    }

    @NoColumn
    public int getIconIndex() {
        if (isLocalChanged) {
            return IconIndex.CHANGED.getValue();
        }
        return isCached() ? IconIndex.SYNCED.getValue() : IconIndex.NONE.getValue();
    }

    /** Back to the priority of the file's category; with deflate, at least to be deflated. */
    public void resetSyncPriority(boolean deflate) {
        int priority = SyncPriority.getPriorityForFileCategory(FileCategory.getFileType(category)).getPriority();
        if (deflate && priority >= SyncPriority.AUTOMATIC.getPriority()) {
            priority = SyncPriority.DEFLATE.getPriority();
        }
        setSyncPriority(priority);
    }

    public void updateParentLastModified() {
        RemoteFile parent = getParentFile();
        if (parent != null && !parent.isWatchedChild()) {
            parent.setLocalLastModified(System.currentTimeMillis());
            parent.save();
        }
    }

    // ---------------------------------------------------------------- extended attributes

    @SuppressWarnings("unchecked")
    private synchronized Hashtable<String, Object> getExtendedAttributes() {
        if (extendedAttributes == null) {
            extendedAttributes = otherProperties == null ? new Hashtable<String, Object>()
                    : (Hashtable<String, Object>) AppUtil.deserialize(otherProperties, new Hashtable<String, Object>());
        }
        return extendedAttributes;
    }

    private Object getExtendedAttribute(String key) {
        return getExtendedAttributes().get(key);
    }

    /** A null value removes the attribute. Saved with the file. */
    public synchronized void setExtendedAttribute(String key, Object value) {
        if (value == null) {
            getExtendedAttributes().remove(key);
        } else {
            getExtendedAttributes().put(key, value);
        }
        otherProperties = AppUtil.serialize(getExtendedAttributes());
    }

    /** Id of the local server file backing this folder, or -1. */
    @NoColumn
    public long getLocalServerFileId() {
        Object id = getExtendedAttribute(LOCAL_SERVER_FILE_ID);
        return id == null ? -1 : (Long) id;
    }

    public void setLocalServerFileId(long id) {
        setExtendedAttribute(LOCAL_SERVER_FILE_ID, id);
    }

    /** Removes the backing local server file id and returns it. */
    public long removeLocalServerFileId() {
        long id = getLocalServerFileId();
        setExtendedAttribute(LOCAL_SERVER_FILE_ID, null);
        return id;
    }

    @NoColumn
    public String getLocalServerBackingDir() {
        return (String) getExtendedAttribute(LOCAL_SERVER_BACKING_DIR);
    }

    public void setLocalServerBackingDir(String dir) {
        setExtendedAttribute(LOCAL_SERVER_BACKING_DIR, dir);
        resetLocalFile();
    }

    public void removeLocalServerBackingDir() {
        setLocalServerBackingDir(null);
    }

    // ---------------------------------------------------------------- changes

    /**
     * Records a file or folder that appeared locally, to be sent to the service, and saves it.
     */
    public boolean createNewFileOrDirFromFW() {
        setIsDeleted(false);
        setIsLocalChanged(true);
        setIsLocalContentChanged(!isDir);
        setIsChunkComplete(true);
        setNextUploadTime(System.currentTimeMillis());
        return save();
    }

    /** The local content was replaced: it is sent to the service again. */
    public void closeContent() {
        StreamerManager.getInstance().cancelStreamer(this, null);
        setLocalDigest(null);
        setIsChunkComplete(true);
        setIsLocalContentChanged(true);
        setIsLocalChanged(true);
        setNextUploadTime(System.currentTimeMillis());
    }

    /**
     * Marks the entry deleted, to be removed from the service by the upload; with recursive, its
     * whole subtree too. Unless the delete came from the folder watcher (the local file is gone
     * already), the cached content is removed. The entry itself is saved by the caller.
     */
    public boolean deleteServer(boolean fromFW, boolean recursive) {
        if (recursive) {
            for (RemoteFile child : getChildren()) {
                child.deleteServer(fromFW, true);
                child.save();
            }
        }
        if (!fromFW && !isDir && !isWatchedChild() && getLocalServerBackingDir() == null) {
            getLocalFile().delete();
        }
        setIsDeleted(true);
        setIsLocalChanged(true);
        setNextUploadTime(System.currentTimeMillis());
        return true;
    }

    /** Deletes on the service through a stored operation, so that a stop does not lose it. */
    public boolean deleteServerTransaction() {
        DeleteOperation op = new DeleteOperation(getId());
        op.save();
        return op.run("Could not delete " + this);
    }

    /** Removes the entry and everything under it from the database only. */
    public boolean deleteAllFromDb() {
        boolean deleted = true;
        for (RemoteFile child : getAllChildren()) {
            deleted &= child.deleteAllFromDb();
        }
        return delete() && deleted;
    }

    /** Removes the entry and everything under it from the database, with their cached content. */
    public boolean deleteLocalAndDb() {
        boolean deleted = true;
        for (RemoteFile child : getAllChildren()) {
            deleted &= child.deleteLocalAndDb();
        }
        if (!isWatchedChild() && getLocalServerBackingDir() == null) {
            new File(getCacheRoot(), String.valueOf(getId())).delete();
        }
        return delete() && deleted;
    }

    /**
     * Moves the entry to the place of target, an unsaved entry at targetPath, after the folder
     * watcher saw the local file renamed or moved. The move is sent to the service by the upload.
     */
    public boolean renameToFromFW(RemoteFile target, String targetPath) {
        return renameToTransaction(target, targetPath, true, true);
    }

    /**
     * Moves the entry to targetPath in one database transaction. target is the entry found at
     * that path (this entry itself for a rename in place); a different entry already saved there
     * is replaced only with replace. Unless fromFW, a file in a linked folder is moved on disk too.
     */
    public boolean renameToTransaction(RemoteFile target, String targetPath, boolean replace, boolean fromFW) {
        int cut = targetPath.lastIndexOf('/');
        String newName = targetPath.substring(cut + 1);
        RemoteFile newParent = (target != null && !target.equals(this)) ? target.getParentFile()
                : getByPath(serverId, cut <= 0 ? "/" : targetPath.substring(0, cut));
        if (newParent == null || newName.length() == 0
                || (newParent.getRemotePath() + "/").startsWith(getRemotePath() + "/")) {
            return false;
        }
        DBServer.getInstance().startTransaction();
        try {
            if (target != null && target.existsInDB() && !target.equals(this)) {
                if (!replace) {
                    return false;
                }
                target.deleteAllFromDb();
            }
            if (!fromFW && isWatchedChild()) {
                File oldLocal = getLocalFile();
                if (oldLocal.exists() && !oldLocal.renameTo(new File(newParent.getLocalFile(), newName))) {
                    return false;
                }
            }
            setParentId(newParent.getId());
            setName(newName);
            if (target != null && target.isWatchedChild()) {
                setWatchedAncestorId(target.getWatchedAncestorId());
            }
            setIsLocalChanged(true);
            setNextUploadTime(System.currentTimeMillis());
            return save();
        } finally {
            DBServer.getInstance().finishTransaction();
        }
    }

    /**
     * Removes the cached content of the file through a stored operation. Without force, a file
     * with local changes or open is kept.
     */
    public boolean deflate(boolean force) throws IOException {
        DeflateOperation op = new DeflateOperation(getId());
        op.setProp(DeflateOperation.FORCE_FLAG, force);
        op.save();
        boolean deflated = deflateCore(force);
        if (deflated) {
            updateParentLastModified();
            save();
        }
        op.delete();
        return deflated;
    }

    public boolean deflateCore(boolean force) {
        if (isDir) {
            return true;
        }
        if (!force && (isLocalChanged || com.elrador.filesystem.FileSystemCallback.isFileOpen(this))) {
            return false;
        }
        StreamerManager.getInstance().cancelStreamer(this, null);
        File cached = new File(getCacheRoot(), String.valueOf(getId()));
        if (cached.exists() && !cached.delete()) {
            return false;
        }
        DBServer.getInstance().executeUpdate(SQL.DELETE_ALL_CHUNKS_FOR_FILE.getQuery(), "Could not delete chunks",
                getId());
        setIsChunkComplete(false);
        setLocalDigest(null);
        setDeflatedCount(deflatedCount + 1);
        return true;
    }

    /**
     * Copies the content from a cached file with the same digest and size, if there is one.
     */
    public boolean copyIfLocallyAvailable() throws IOException {
        if (serverDigest == null) {
            return false;
        }
        RemoteFile same = read(RemoteFile.class, SQL.GET_FILE_BY_LOCAL_DIGEST_AND_SIZE.prepared(),
                "Could not look for a local copy", serverDigest, serverSize);
        if (same == null || same.equals(this) || !same.getLocalFile().exists()) {
            return false;
        }
        getLocalFile().getParentFile().mkdirs();
        FileUtility.copy(same.getLocalFile(), getLocalFile());
        setLocalSize(serverSize);
        setLocalDigest(serverDigest);
        setIsServerChanged(false);
        setIsChunkComplete(true);
        return save();
    }

    // ---------------------------------------------------------------- service attributes

    /**
     * Takes the attributes the service sent for this entry (keys id, name, is_dir, size, digest,
     * modified, deleted, server_id) and saves. With checkContent, a new digest marks the content
     * to be downloaded again.
     */
    public boolean updateAttributesAndSave(Map<String, Object> attributes, boolean checkContent) {
        setRemoteId(APIHelper.getLongValue(attributes, "id", remoteId));
        String newName = APIHelper.getValue(attributes, "name", name);
        if (newName != null && newName.length() > 0) {
            setName(newName);
        }
        setIsDir(APIHelper.getBooleanValue(attributes, "is_dir", isDir));
        setServerId(APIHelper.getValue(attributes, "server_id", serverId));
        setServerSize(APIHelper.getLongValue(attributes, "size", serverSize));
        setServerLastModified(APIHelper.getLongValue(attributes, "modified", serverLastModified));
        String digest = APIHelper.getValue(attributes, "digest", serverDigest);
        if (checkContent && !isDir && digest != null && !digest.equals(localDigest)) {
            setIsServerChanged(true);
        }
        setServerDigest(digest);
        setIsDeleted(APIHelper.getBooleanValue(attributes, "deleted", false) && !isLocalChanged);
        return save();
    }

    /**
     * Takes the listing of this folder from the service: children are created or updated, and
     * children the service no longer has are removed unless they have local changes.
     */
    public void processChildren(List<Map<String, Object>> children) {
        Set<Long> listed = new HashSet<Long>();
        for (Map<String, Object> attributes : children) {
            String childName = APIHelper.getValue(attributes, "name", null);
            if (childName == null) {
                continue;
            }
            RemoteFile child = getChildByName(childName, true);
            if (child == null) {
                child = new RemoteFile(this, childName, false);
            } else if (child.getIsLocalChanged()) {
                listed.add(child.getId());
                continue;
            }
            child.updateAttributesAndSave(attributes, true);
            listed.add(child.getId());
        }
        for (RemoteFile child : getChildren()) {
            if (!listed.contains(child.getId()) && child.hasRemoteId() && !child.getIsLocalChanged()) {
                child.deleteAllFromDb();
            }
        }
    }

    // ---------------------------------------------------------------- columns

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        if (name != null && !isDir) {
            category = FileCategory.detectCategory(name).getValue();
        }
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
        localFile = null;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerDigest() {
        return serverDigest;
    }

    public void setServerDigest(String serverDigest) {
        this.serverDigest = serverDigest;
    }

    public String getLocalDigest() {
        return localDigest;
    }

    public void setLocalDigest(String localDigest) {
        this.localDigest = localDigest;
    }

    public long getLocalSize() {
        return localSize;
    }

    public void setLocalSize(long localSize) {
        this.localSize = localSize;
    }

    public long getServerSize() {
        return serverSize;
    }

    public void setServerSize(long serverSize) {
        this.serverSize = serverSize;
    }

    public long getLocalLastModified() {
        return localLastModified;
    }

    public void setLocalLastModified(long localLastModified) {
        this.localLastModified = localLastModified;
    }

    public long getServerLastModified() {
        return serverLastModified;
    }

    public void setServerLastModified(long serverLastModified) {
        this.serverLastModified = serverLastModified;
    }

    public boolean getIsLocalChanged() {
        return isLocalChanged;
    }

    public void setIsLocalChanged(boolean isLocalChanged) {
        this.isLocalChanged = isLocalChanged;
    }

    public boolean getIsLocalContentChanged() {
        return isLocalContentChanged;
    }

    public void setIsLocalContentChanged(boolean isLocalContentChanged) {
        this.isLocalContentChanged = isLocalContentChanged;
    }

    public boolean getIsServerChanged() {
        return isServerChanged;
    }

    public void setIsServerChanged(boolean isServerChanged) {
        this.isServerChanged = isServerChanged;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean getIsDir() {
        return isDir;
    }

    public void setIsDir(boolean isDir) {
        this.isDir = isDir;
    }

    public boolean getIsChunkComplete() {
        return isChunkComplete;
    }

    public void setIsChunkComplete(boolean isChunkComplete) {
        this.isChunkComplete = isChunkComplete;
    }

    public boolean getCanShare() {
        return canShare;
    }

    public void setCanShare(boolean canShare) {
        this.canShare = canShare;
    }

    public byte[] getOtherProperties() {
        return otherProperties;
    }

    public synchronized void setOtherProperties(byte[] otherProperties) {
        this.otherProperties = otherProperties;
        extendedAttributes = null;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getSyncPriority() {
        return syncPriority;
    }

    public void setSyncPriority(int syncPriority) {
        this.syncPriority = syncPriority;
    }

    public int getDeflatedCount() {
        return deflatedCount;
    }

    public void setDeflatedCount(int deflatedCount) {
        this.deflatedCount = deflatedCount;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getNextUploadTime() {
        return nextUploadTime;
    }

    public void setNextUploadTime(long nextUploadTime) {
        this.nextUploadTime = nextUploadTime;
    }

    public long getWatchedAncestorId() {
        return watchedAncestorId;
    }

    public void setWatchedAncestorId(long watchedAncestorId) {
        this.watchedAncestorId = watchedAncestorId;
        localFile = null;
    }

    public long getLastFetched() {
        return lastFetched;
    }

    public void setLastFetched(long lastFetched) {
        this.lastFetched = lastFetched;
    }

    // ---------------------------------------------------------------- identity

    @Override
    public void setId(long id) {
        super.setId(id);
        resetLocalFile();
    }

    @Override
    public String toString() {
        return "RemoteFile[" + getId() + " " + name + "]";
    }
}

/*
 * Represents one file or directory of a locally served tree as a database row, with each entry
 * pointing to its parent by id. Path, parent, child and root lookups go through a
 * LocalServerFileService instance, and metadata and thumbnails go through the
 * LocalServerMetadataService singleton. getInfo builds an ordered map for clients: it recurses one
 * level into children and walks up parents to collect ancestors. insert and update refuse the
 * names "." and "..", and delete removes the entry's metadata before the row.
 */
package com.elrador.local.server;

import com.elrador.cache.FileCategory;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.os.Platform;
import com.elrador.util.Dimensions;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalServerFile extends IdentifiableDatabaseObject
{    
    protected static Log log = 
        LogFactory.getLog("com.elrador.local.server.LocalServerFile");
    
    /**
     * Sentinel parent id that marks the root; isRoot compares against it, and getInfo gives the
     * root a synthetic name.
     */
    public final static long ROOT_PARENT_ID = -1;
    
    // Key under which the file id is stored in the info map.
    public static String FILE_ID_KEY = "local_server_file_id";
    
    // The name (not path) of the file
    private String name;
    
    // Id of the parent directory; the root's parent id is ROOT_PARENT_ID
    // (that's why the column needs to be signed).
    private long parentId;
    
    // The mtime of the file.
    private long lastModified;
    
    ////
    // File-specific fields (populate when filling in from disk attributes)
    ////    
    private long watchedAncestorId;
    /**
     * Reported by getInfo only for files, never for directories.
     */
    private long size;
    /**
     * May be null, in which case getInfo leaves the "digest" key out entirely.
     */
    private String digest;
    private boolean isDir;
    private boolean writable;

    private String tempFile;
    
    /**
     * A directory's getInfo leaves out any child whose flag is set, so such children do not appear
     * in its "files" list.
     */
    private boolean isUpdating;

    /**
     * Taken from the singleton when the object is built; setLocalServerFileService can replace it
     * for every lookup this object makes.
     */
    private LocalServerFileService lsfService = LocalServerFileService.getInstance();
    
    public LocalServerFile() {}
    
    LocalServerFile(long parentId, String name) {
        this(parentId, name, -2L);
    }
    
    LocalServerFile(long parentId, String name, long watchedAncestorId) {
        this.parentId = parentId;
        this.name = name;
        this.watchedAncestorId = watchedAncestorId;
    }
    
    @Override
    public String toString() {
        return "[LocalServerFile] id=" + getId() + ", parentId=" + this.parentId + ", name=" + this.name + 
            ", isDir=" + this.isDir + ", size=" + this.size + ", digest=" + this.digest;
    }
    
    
    ////
    // Getters/setters
    ////
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    public long getParentId() {
        return parentId;
    }
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
    
    public long getLastModified() {
        return lastModified;
    }
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    public long getWatchedAncestorId() {
        return watchedAncestorId;
    }
    public void setWatchedAncestorId(long watchedAncestorId) {
        this.watchedAncestorId = watchedAncestorId;
    }

    /** 
     * Returns the size of this file.
     */
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Returns the digest of this file.
     */
    public String getDigest() {
        return digest;
    }
    public void setDigest(String digest) {
        this.digest = digest;
    }

    public boolean getIsDir() {
        return isDir;
    }
    public boolean isDir() {
        return isDir;
    }
    public boolean isFile() {
        return !isDir;
    }    
    public void setIsDir(boolean isDir) {
        this.isDir = isDir;
    }

    public boolean getWritable() {
        return writable;
    }
    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public String getTempFile() {
        return tempFile;
    }
    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }

    public boolean getIsUpdating() {
        return isUpdating;
    }
    public void setIsUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }
    
    ////
    // Utils
    ////
    
    @NoColumn
    public LocalServerMetadata getMetadata() {
        // The metadata is fetched again on every call, because this object holds no copy of it.
        return LocalServerMetadataService.getInstance().getMetadata(this, true, true);
    }  
    
    @NoColumn
    public RenderedImage getThumbnail(Dimensions dimensions)
        throws IOException, TimeoutException
    {
        return LocalServerMetadataService.getInstance().getThumbnail(this, dimensions);
    }
    
    @NoColumn
    public String getPath() {
        return lsfService.getPath(this);
    }
    
    @NoColumn
    public String getPathOnDisk() {
        return lsfService.getPathOnDisk(this);
    }
    
    /**
     * Returns a map describing this object.
     */
    public Map<String, Object> getInfo()
    {
        return getInfo(true, false);
    }
    
    /**
     * Returns a map describing this object.
     * @param includeChildren - If true and the object is a directory, include
     *                          the info of its direct children.
     */
    public Map<String, Object> getInfo(boolean includeChildren)
    {
        return getInfo(includeChildren, false);
    }

    /**
     * Returns a map describing this object.
     * @param includeChildren - If true and the object is a directory, include
     *                          the info of its direct children.
     * @param includeAncestors - If true, include the info of all ancestors
     *                           below the root, top-most first.
     */
    public Map<String, Object> getInfo(boolean includeChildren, boolean includeAncestors)
    {
        // A LinkedHashMap keeps insertion order, so consumers see the keys in the order they are
        // put below.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        String serverId = LocalServer.getServerId();
        map.put("server_id", serverId);
        map.put(FILE_ID_KEY, getId());
        map.put("local_server_parent_id", this.parentId);
        // Milliseconds are converted to whole seconds by truncating division, so 1699999 ms
        // becomes 1699.
        map.put("content_last_mod", this.lastModified / 1000);
        map.put("local_modified", this.lastModified / 1000);
        // Uses the derived isWritable rather than the raw field, so the root reports false and
        // Windows directories report true.
        map.put("writable", this.isWritable());
        map.put("movable", this.isMovable());
        map.put("deleted", false);
        map.put("icon_type", this.getIconType());
        
        if (this.isRoot()) {
            // The root's stored name is replaced so clients can tell roots apart by server; server
            // id "abc" gives "_root_abc".
            map.put("name", "_root_" + serverId);
        } else {
            map.put("name", name);
        }
        
        if (this.isDir) {
            map.put("type", "folder");
            
            // Each call runs a root lookup through the service to see whether the parent is the
            // root.
            if (this.isTopDir()) {
                map.put("is_top_dir", "true");
            }
            
            if (includeChildren) {
                List<Map<String, Object>> children = new LinkedList<Map<String, Object>>();
                // The "files" key is still added, holding an empty list, when the query returns
                // null or nothing.
                List<LocalServerFile> childrenDBResults = lsfService.findChildren(this, true, true);
                if (childrenDBResults != null && childrenDBResults.isEmpty() == false) {
                    for (LocalServerFile f : childrenDBResults) {
                        if (!f.isUpdating) {
                            // The child's map is built with includeChildren and includeAncestors
                            // both false, so it holds no nested "files" or "ancestors".
                            children.add(f.getInfo(false));
                        }
                    }
                }
                map.put("files", children);
            }
        }
        else {
            map.put("type", "file");
            map.put("size", this.size);
            // The category is guessed from the file name alone, not from the contents.
            map.put("category", this.getCategory().getValue());
            if (this.digest != null) {
                map.put("digest", this.digest);
            }
        }
        
        if (includeAncestors) {
            List<Map<String, Object>> ancestors = new LinkedList<Map<String, Object>>();
            // The walk runs one parent query per level and stops at the root or a missing parent,
            // so the root is never included. For /a/b/c, c collects b then a, and the reverse
            // below turns this into a, b.
            LocalServerFile parent = getParent();
            while (parent != null && !parent.isRoot()) {
                ancestors.add(parent.getInfo(false));
                parent = parent.getParent();
            }
            // Puts the top-most ancestor first, as the javadoc promises.
            Collections.reverse(ancestors);
            map.put("ancestors", ancestors);
        }
        
        return map;
    }
    
    /**
     * Returns the corresponding file on disk.
     */
    @NoColumn
    public File getFile() {
        return lsfService.getFile(this);
    }
    
    @NoColumn
    public LocalServerFile getParent() {
        return lsfService.findParent(this);
    }
    
    @NoColumn
    public FileCategory getCategory()
    {
        return FileCategory.detectCategory(this.name);
    }

    /**
     * Maps this object to an icon type string.
     */
    @NoColumn
    public String getIconType()
    {
        // Directories short-circuit, so the category and extension checks apply only to files.
        if (this.isDir) {
            return "folder";
        }
        
        FileCategory category = this.getCategory();
        // With no default branch, every category other than these three falls through to the
        // extension checks.
        switch (category) {
            case Photo:
                return "image";
            
            case Music:
                return "audio";
            
            case Video:
                return "video";
        }
        
        // The extension is matched case-insensitively, so "Report.DOCX" yields "docx" and maps to
        // "word". A name with no dot matches no branch and ends at "default".
        String ext = StringUtils.substringAfterLast(this.name, ".").toLowerCase();
        if ("doc".equals(ext) || "docx".equals(ext)) {
            return "word";
        }
        else if ("pdf".equals(ext)) {
            return "pdf";
        }
        else if ("txt".equals(ext)) {
            return "text";
        }
        else if ("ppt".equals(ext) || "pptx".equals(ext)) {
            return "presentation";
        }
        
        return "default";
    }
    
    public boolean isWritable() {
        // On Windows, directories are always treated as writable.
        return (!isRoot() && (writable || (Platform.isWindows() && isDir())));
    }
    
    public boolean isMovable() {
        // Uses the raw field, so a Windows directory can report writable but not movable. The root
        // and its direct children are never movable.
        return (!isRoot() && !isTopDir() && writable);
    }
    
    public boolean isRoot() {
        // Root status depends only on the parent id sentinel, never on the name or the row id.
        return parentId == ROOT_PARENT_ID;
    }
    
    public boolean isTopDir() {
        // A top directory is a direct child of the root.
        return parentId == lsfService.findRoot().getId();
    }
    
    @Override
    public synchronized boolean delete() {
        // Metadata is removed before the row. It is already gone even when super.delete() then
        // returns false.
        LocalServerMetadataService.getInstance().deleteAllMetadata(this);
        return super.delete();
    }
    
    @Override
    public boolean insert(boolean ignoreIfDupe) {
        // The write is rejected with a warning and false before the superclass is called, so
        // nothing reaches the database.
        if (".".equals(name) || "..".equals(name)) {
            log.warn("Tried to insert bad filename to LSF tree: " + this.name + " parent=" + this.parentId);
            return false;
        }
        return super.insert(ignoreIfDupe);
    }

    @Override
    public boolean update() {
        // Applies the same name check as insert, so a rename to "." or ".." is refused the same
        // way.
        if (".".equals(name) || "..".equals(name)) {
            log.warn("Tried to update bad filename to LSF tree: " + this.name + " parent=" + this.parentId);
            return false;
        }
        return super.update();
    }

    /**
     * Package-private. It swaps the service used by getPath, getPathOnDisk, getFile, getParent,
     * isTopDir and the child lookup in getInfo.
     */
    void setLocalServerFileService(LocalServerFileService lsfService) {
        this.lsfService = lsfService;
    }
}

/*
 * Persists a per-file map of extended attributes as one database row whose contents are a
 * serialized byte array. getExtAttrInternal and setExtAttrInternal convert between the whole map
 * and bytes, while getAttribute, setAttribute and getKeys work on the in-memory map. findOrCreate
 * and getByFileId look rows up by file id and delete duplicate rows, and move reassigns one file's
 * rows to another file in the database.
 */
package com.elrador.file;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NativeExtAttrs extends IdentifiableDatabaseObject {

    protected long fileId;
    /**
     * Created lazily by setAttribute; while null, getAttribute returns null and getKeys returns an
     * empty list.
     */
    protected Map<String, Object> extAttr;

    protected static Log log = LogFactory.getLog("com.elrador.file.NativeExtAttrs");

    public NativeExtAttrs() {
        super();
    }

    /**
     * Used by findOrCreate; nothing is written here, so the caller must save the object to create
     * its row.
     */
    private NativeExtAttrs(long fileId) {
        this.fileId = fileId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public byte[] getExtAttrInternal() {
        return serialize();
    }

    @NoColumn
    public Object getAttribute(String key) {
        if (extAttr == null) {
            return null;
        }
        return extAttr.get(key);
    }

    /**
     * A null value removes the key rather than storing null.
     */
    public void setAttribute(String key, Object value) {
        if (extAttr == null) {
            extAttr = new HashMap<String, Object>();
        }
        // This map is read during the serialization
        synchronized (extAttr) {
            if (value == null) {
                extAttr.remove(key);
            } else {
                extAttr.put(key, value);
            }
        }
    }

    /**
     * Builds a new list on each call; a null prefix matches every key.
     */
    public List<String> getKeys(String prefix) {
        List<String> keys = new ArrayList<String>();
        if (extAttr == null) {
            return keys;
        }
        Set<String> keySet = extAttr.keySet();
        // This map is read during the serialization
        synchronized (extAttr) {
            for (String key : keySet) {
                if (prefix == null || key.startsWith(prefix)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * Replaces the whole in-memory map with the decoded one, dropping any attributes set but not
     * yet saved.
     */
    public void setExtAttrInternal(byte[] bytes) {
        deserialize(bytes);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> deserialize(byte[] bytes) {
        extAttr = (Map<String, Object>) AppUtil.deserialize(bytes);
        return extAttr;
    }

    protected byte[] serialize() {
        return AppUtil.serialize(extAttr);
    }

    /**
     * Returns the stored row for the file, or a new unsaved object when none exists.
     */
    public static NativeExtAttrs findOrCreate(long fileId) {
        NativeExtAttrs nativeAttrs = getByFileId(fileId);
        if (nativeAttrs == null) {
            nativeAttrs = new NativeExtAttrs(fileId);
        }
        return nativeAttrs;
    }

    public static NativeExtAttrs getByFileId(long fileId) {
        List<NativeExtAttrs> nativeAttrs = readList(NativeExtAttrs.class, SQL.GET_NATIVE_ATTR_BY_FILE_ID.prepared(),
                "Could not get fs ext attrs", fileId);
        // No matching row returns null.
        if (nativeAttrs == null || nativeAttrs.size() == 0) {
            return null;
        }
        // Get the first item
        NativeExtAttrs firstAttrs = nativeAttrs.remove(0);
        // If we have any remaining, they are duplicates, we will delete them!
        for (NativeExtAttrs duplicateAttrs : nativeAttrs) {
            // Example: three rows for one file returns the first one read and deletes the other
            // two, logging a warning for each.
            log.warn("Deleting duplicate nativeAttr for fileId: " + fileId);
            duplicateAttrs.delete();
        }
        return firstAttrs;
    }

    public static void move(RemoteFile fromFile, RemoteFile toFile) {
        // Changes only database rows, passing the destination id before the source id; objects
        // already in memory keep their old fileId.
        DBServer.getInstance().executeUpdate(SQL.UPDATE_NATIVE_ATTRS.getQuery(), "Could not update ext attrs",
                toFile.getId(), fromFile.getId());
    }
}

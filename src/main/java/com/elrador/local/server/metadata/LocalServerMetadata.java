package com.elrador.local.server.metadata;

import com.elrador.cache.FileCategory;
import com.elrador.db.TimestampedDatabaseObject;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.util.Dimensions;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.sf.zalbetec.annotations.NoColumn;

/**
 * Every {@link LocalServerFile} has an associated {@link LocalServerMetadata}
 * entry. This metadata currently represents all useful information for all
 * various filetype handlers. For now. Maybe, one day, the metadata countainer
 * object should have flexibility to hold any kind of information.
 * 
 * @see FiletypeHandler
 */
public abstract class LocalServerMetadata extends TimestampedDatabaseObject {

    /**
     * This is a value that the server will send to all clients when they ask
     * for changes that have happened after the value specified here.
     */
    public static final long EARLIEST_SYNC_TIME_ID = 0;

    /**
     * Holds -2 until setFileId links this entry to its LocalServerFile.
     */
    private long lsfID = -2L;
    private long lastFileModified = 0;
    /**
     * This is denormalized off of LocalServerFile for performance reasons.
     */
    private long fileSize = 0;

    /**
     * Flag indicating whether this metadata needs to be sent to the server or
     * not
     */
    private boolean dirty = false;

    /**
     * Exposed DB column denoting whether the {@link LocalServerMetadata} is
     * deleted.
     */
    private boolean isDeleted = false;

    /**
     * Each metadata class sets this value in it's constructor.
     */
    private FileCategory category = FileCategory.Other;

    protected LocalServerMetadata(FileCategory cat) {
        this.category = cat;
    }

    /**
     * Denote that the {@link LocalServerFile} was refreshed from disk.
     * 
     * this method is meant to be overridden and supercalled by the various
     * extending metadata classes that define the different categories of our
     * filetypes.
     */
    public void wasRefreshedFromDisk() {
        // A file seen on disk again gets its soft-deleted flag cleared. Subclasses that override
        // this must call super so the entry is not left marked deleted.
        setDeleted(false);
    }

    public long getFileId() {
        return lsfID;
    }

    public void setFileId(long lsfID) {
        this.lsfID = lsfID;
    }

    public long getLastFileModified() {
        return lastFileModified;
    }

    public void setLastFileModified(long lastFileModified) {
        this.lastFileModified = lastFileModified;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean getDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean getDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * LocalServer, by default forces a soft delete of the metadata in the
     * database.
     */
    @Override
    public boolean delete() {
        // Deleting never removes the row. It only flags it deleted and updates it, so the deletion
        // can still be reported through getInfo.
        return delete(true);
    }

    /**
     * LocalServer, by default forces a soft delete of the metadata in the
     * database.
     */
    protected boolean delete(boolean forceSoftDelete) {
        // Only a false argument reaches the real row removal in the superclass. Callers outside
        // subclasses always get the soft delete.
        if (forceSoftDelete) {
            setDeleted(true);
            return update();
        } else {
            return super.delete();
        }
    }

    /**
     * Return the {@link FileCategory} of this metadata.
     * 
     * This is a no-column property because it should only be defined in the
     * constructor of the extending {@link LocalServerMetadata}'s.
     */
    @NoColumn
    public FileCategory getCategory() {
        return category;
    }

    /**
     * Return a thumbnail for this type of metadata for a given size.
     * 
     * If no, or an inappropriate thumbnail, is returned a generic {@link
     * RenderedImage} might be instead.
     */
    @NoColumn
    public RenderedImage getThumbnail(Dimensions dimensions) throws IOException, TimeoutException {
        return LocalServerMetadataService.getInstance().getThumbnail(this, dimensions);
    }

    @Override
    public String toString() {
        // Each call does a database lookup. The name shows as "n/a" when no file with this id is
        // found.
        LocalServerFile file = LocalServerFileService.getInstance().findById(getFileId(), false, false);
        String filename = "n/a";
        if (file != null) {
            filename = file.getName();
        }
        // New entries have no database id yet, so the ID part is left out.
        if (!isNewEntry()) {
            return "[Local Server " + getCategory() + " Metadata] ID=" + getId() + " LSF=" + filename;
        } else {
            return "[Local Server " + getCategory() + " Metadata] LSF=" + filename;
        }
    }

    public Map<String, Object> getInfo() {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", getId());
        // If the file row is gone, a minimal file_info is sent instead. It carries the server id,
        // the file id and deleted=true, so clients can still match and drop the file.
        LocalServerFile file = LocalServerFileService.getInstance().findById(lsfID, false, false);

        if (file != null) {
            info.put("file_info", file.getInfo(false));
        } else {
            // This might have been deleted from the DB Earlier in this sync
            Map<String, Object> fileInfo = new LinkedHashMap<String, Object>();
            fileInfo.put("server_id", LocalServer.getServerId());
            fileInfo.put(LocalServerFile.FILE_ID_KEY, lsfID);
            fileInfo.put("deleted", true);
            info.put("file_info", fileInfo);
        }
        info.put("deleted", isDeleted);
        info.put("last_modified", getLastModified());

        return info;
    }

    @Override
    public boolean equals(Object o) {
        // Equal entries must pass the superclass check and also share a category.
        if (!super.equals(o)) {
            return false;
        }
        if (o instanceof LocalServerMetadata) {
            LocalServerMetadata obj = (LocalServerMetadata) o;
            return (getCategory() == obj.getCategory());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Mixes in category the same way equals checks it, so equal entries hash alike.
        int hash = 7;
        hash = 71 * hash + super.hashCode();
        hash = 71 * hash + (getCategory() != null ? getCategory().hashCode() : 0);
        return hash;
    }

}

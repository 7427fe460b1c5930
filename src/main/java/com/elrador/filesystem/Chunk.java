/*
 * Maps one byte range of a file to a database record, with two static queries over the records
 * whose acquired flag is unset; StreamerThread creates acquired records for partial downloads.
 */
package com.elrador.filesystem;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;

import java.util.List;

/**
 * A byte range of a file's content held in the cache. Standard chunks are content ranges; the
 * other types are media metadata ranges fetched ahead (iTunes import).
 */
public class Chunk extends IdentifiableDatabaseObject {

    /** Type of a content chunk of a prefetched file. */
    public static final String STANDARD = "P_P";

    private long fileId;
    private long positionStart;
    private long positionEnd;
    /**
     * Holds -1 until a value is assigned; a new Chunk also starts with the STANDARD type and
     * acquired set to false.
     */
    private long realPosition = -1;
    private String type = STANDARD;
    private boolean acquired;

    public Chunk() {
    }

    public static long getUnacquiredMetadataChunksCount() {
        Long count = DBServer.getInstance().read(Long.class, SQL.COUNT_ALL_UNACQUIRED_CHUNKS.prepared(),
                "Could not count unacquired chunks");
        // A null result from the read is reported as a count of 0 rather than failing.
        return count == null ? 0 : count.longValue();
    }

    public static List<Chunk> getUnacquiredMetadataChunksPage(int limit) {
        // limit is passed to the prepared query, so it caps how many records one page returns.
        return readList(Chunk.class, SQL.GET_UNACQUIRED_CHUNKS_PAGE.prepared(),
                "Could not get unacquired chunks", limit);
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getPositionStart() {
        return positionStart;
    }

    public void setPositionStart(long positionStart) {
        this.positionStart = positionStart;
    }

    public long getPositionEnd() {
        return positionEnd;
    }

    /**
     * StreamerThread sets this to the start plus the bytes written, e.g. start 100 with 50 bytes
     * gives 150, one past the last byte.
     */
    public void setPositionEnd(long positionEnd) {
        this.positionEnd = positionEnd;
    }

    public long getRealPosition() {
        return realPosition;
    }

    public void setRealPosition(long realPosition) {
        this.realPosition = realPosition;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getAcquired() {
        return acquired;
    }

    public void setAcquired(boolean acquired) {
        this.acquired = acquired;
    }
}

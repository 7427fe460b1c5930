/*
 * Holds each SQL statement the program runs against its local database as an enum constant, and
 * hands out one cached PreparedStatement per constant. A caller picks a constant and calls
 * prepared(), which builds the final text through getQuery() and asks DBServer to prepare it on
 * first use; later calls return the same statement object from a shared EnumMap. Constants built
 * with a row limit store their text without the leading SELECT, and getQuery() adds the limit in
 * whichever syntax DBServer reports it supports. reset() closes and forgets every cached
 * statement, so the next prepared() call prepares afresh.
 */
package com.elrador.db;

import com.elrador.filesystem.Chunk;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Constants take either a full statement, or text starting after SELECT plus a row count; the
 * second form is only valid SQL once getQuery() has rebuilt it.
 */
public enum SQL {
	/**
	 * last_insert_rowid() is a SQLite function giving the rowid of the most recent successful
	 * insert on the same connection, so it has to run on the connection that did the insert and
	 * before any other insert there.
	 */
	CALL_IDENTITY ("select last_insert_rowid()"),
	GET_PLAYLIST_BY_NAME_AND_STATE ("SELECT * FROM Playlist where name=? and state=?"),
	GET_PLAYLISTS_BY_STATE ("SELECT * FROM Playlist where state=?"),
	/**
	 * Reads only three columns, so the result set carries serverSize, name and remoteId and
	 * nothing else.
	 */
	GET_FILES_BY_CATEGORY ("SELECT serverSize, name, remoteId from RemoteFile where category=? AND remoteId != -1 AND isDeleted=0"),
	DELETE_PLAYLISTS_BY_STATE ("DELETE from Playlist where state=?"),
	GET_FILE_BY_ID ("SELECT * FROM RemoteFile WHERE id = ?"),
	GET_FILE_BY_PARENT ("SELECT * FROM RemoteFile WHERE parentId= ?"),
	GET_FILE_BY_PARENT_AND_SERVER_ID ("SELECT * FROM RemoteFile WHERE parentId= ? and serverId=?"),
	/**
	 * A separate statement because "serverId = ?" bound to null never matches in SQL; a null
	 * serverId needs IS NULL.
	 */
	GET_FILE_BY_PARENT_AND_SERVER_ID_IS_NULL ("SELECT * FROM RemoteFile WHERE parentId= ? AND serverId is null"),
	GET_CHILD_IDS_BY_PARENT ("SELECT id FROM RemoteFile WHERE parentId = ? "),
	GET_FILE_BY_PARENT_AND_NAME ("SELECT * FROM RemoteFile where parentId=? AND name=?"),
	/**
	 * "Latest" here is the highest id among undeleted rows whose remoteId is not -1, not an
	 * ordering by any timestamp.
	 */
	GET_LATEST_UPLOADED_FILE("SELECT * FROM RemoteFile where remoteId != -1 AND isDeleted=0 order by id DESC limit 1"),
	/**
	 * Has a single placeholder, the name; no size column is compared.
	 */
	GET_FILE_BY_NAME_AND_SIZE("SELECT * FROM RemoteFile where remoteId != -1 AND name=? AND isDeleted=0"),
	GET_FILE_BY_PARENT_AND_NAME_UNDELETED ("SELECT * FROM RemoteFile where parentId=? AND name=? AND isDeleted=0"),
	GET_FILE_BY_PARENT_AND_DELETED ("SELECT * FROM RemoteFile where parentId=? AND isDeleted=?"),
	GET_FILE_BY_REMOTE_ID_AND_DELETED ("SELECT * FROM RemoteFile where remoteId=? AND isDeleted=?"),
	GET_FILE_BY_REAL_ID_AND_DELETED ("SELECT * FROM RemoteFile where realId=? AND isDeleted=?"),
	/**
	 * Rows with an empty or null digest are excluded so files lacking a digest never match each
	 * other, and only complete non-directory rows count. With its limit of 1 the text becomes
	 * "SELECT * FROM RemoteFile WHERE ... LIMIT 1" or "SELECT TOP 1 * FROM RemoteFile WHERE ...".
	 */
	GET_FILE_BY_LOCAL_DIGEST_AND_SIZE ("* FROM RemoteFile WHERE localDigest=? AND localSize=? AND localDigest != '' AND localDigest is NOT NULL AND isDir = 0 AND isChunkComplete=1", 1),
	GET_CHILDREN_COUNT ("SELECT COUNT(*) FROM RemoteFile WHERE parentId=?"),
	GET_CHILDREN_COUNT_BY_DELETED ("SELECT COUNT(*) FROM RemoteFile WHERE parentId=? AND isDeleted=?"),
    /**
     * Unlike GET_FILE_BY_LOCAL_CHANGED below, this takes every row up to an id bound, with no
     * ordering and no page size.
     */
    GET_FILE_BY_LOCAL_CHANGED_SPECIAL("SELECT * FROM RemoteFile WHERE isDir=? AND isLocalChanged=1 AND nextUploadTime <= ? AND id <= ?"),
    GET_LOCAL_CHANGED_LINKED_FOLDERS("SELECT * FROM RemoteFile WHERE isDir=1 AND isLocalChanged=1 AND nextUploadTime <= ? AND parentid = ?"),
	/**
	 * Keyset paging: bind the isDir flag, a time bound, the last id already seen and a page size;
	 * passing back the largest id of each page gives the next one without OFFSET. Example: ids 1
	 * to 10 pending, page size 4, starting at 0 yields 1–4, then 4 yields 5–8, then 8 yields 9–10.
	 */
	GET_FILE_BY_LOCAL_CHANGED ("SELECT * FROM RemoteFile WHERE isDir=? AND isLocalChanged=1 AND nextUploadTime <= ? AND id > ? ORDER BY id LIMIT ?"),
	/**
	 * Setting nextUploadTime for all locally changed rows of one serverId moves them in or out of
	 * the window the "nextUploadTime <= ?" filters of the upload queries select.
	 */
	UPDATE_LOCAL_CHANGED_FILES_BY_SERVER_ID ("UPDATE RemoteFile SET nextUploadTime=? where isLocalChanged=1 and serverid=?"),
	/**
	 * Counts directories and deleted rows too; GET_NUM_FILES_TO_UPLOAD narrows to undeleted files.
	 * The quoted alias names the result column COUNT so it can be read by label.
	 */
	GET_NUM_FILES_AND_FOLDERS_TO_UPLOAD ("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=1 AND nextUploadTime <= ?"),
	GET_NUM_FILES_TO_UPLOAD ("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=1 AND isDir = 0 AND isDeleted = 0 AND nextUploadTime <= ?"),
	/**
	 * Like every SUM in this enum, gives SQL NULL rather than 0 when no row matches;
	 * ResultSet.getLong reports that as 0 with wasNull() true.
	 */
	GET_SIZE_TO_UPLOAD ("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE isDir = 0 and isLocalChanged=1 AND nextUploadTime <= ?"),
	/**
	 * Sums growth per file for one owner's changed files under a size bound, so a file that shrank
	 * subtracts. Example: localSize 150 and serverSize 100 add 50; 80 and 100 add -20.
	 */
	GET_SIZE_LOCALLY_CHANGED ("SELECT SUM(localSize - serverSize) FROM RemoteFile WHERE isDir = 0 and isLocalChanged=1 AND owner=? AND localSize < ?"),
	GET_DISK_SPACE_USED ("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE watchedAncestorId <= 0"),
	/**
	 * Splits used space: rows known to the server (remoteId > 0) here, and locally changed rows
	 * with remoteId <= 0 in the next statement.
	 */
	GET_DISK_SPACE_USED_SERVER ("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE remoteId > 0"),
	GET_DISK_SPACE_USED_LOCAL ("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE remoteId <= 0 AND isLocalChanged=1"),
	/**
	 * Moves rows from one watched ancestor to another; the new value is the first placeholder, the
	 * old the second.
	 */
	REMOVE_WATCHED_ANCESTRY ("Update remoteFile set watchedAncestorId = ? where watchedAncestorId = ?"),
	GET_SIZE_OF_FILES ("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
	/**
	 * Gives every row in a category the same syncPriority, overwriting per-file values.
	 */
	FLATTEN_CACHE_POLICY ("UPDATE RemoteFile SET SyncPriority = ? where category = ?"), 
	/**
	 * Cache eviction candidates: clean uploaded files outside any watched ancestor, syncPriority
	 * <= 0, last accessed before a cutoff, oldest first, capped by the second placeholder.
	 * GET_FILE_TO_DEFLATE differs by requiring syncPriority strictly below 0 and by having no
	 * ordering.
	 */
	GET_FILE_BY_AGE_IN_CACHE ("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND deflatedCount = 0 AND syncPriority<=0 AND remoteId > 0 AND isDir=0 AND watchedAncestorId <= 0 AND lastAccessed < ? ORDER BY lastAccessed LIMIT ?"),
	GET_FILE_TO_DEFLATE ("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND deflatedCount = 0 AND syncPriority < 0 AND isDir=0 AND watchedAncestorId <= 0 AND remoteId > 0 AND lastAccessed < ? LIMIT ?"),
    /**
     * Rows whose server copy changed, highest syncPriority first. GET_NUM_FILES_TO_SYNC and
     * GET_SIZE_TO_SYNC use the same filter, so list, count and size agree.
     */
    GET_FILE_TO_SYNC ("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0 ORDER BY syncPriority DESC LIMIT ?"),
    /**
     * Server copy unchanged but chunks incomplete; GET_NUM_FILES_TO_SYNC_PARTIAL and
     * GET_SIZE_TO_SYNC_PARTIAL share this filter.
     */
    GET_FILE_TO_SYNC_PARTIAL("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0 ORDER BY syncPriority DESC LIMIT ?"),
    /**
     * Files under a watched ancestor (watchedAncestorId > 0) with incomplete chunks, whatever
     * their syncPriority; its count and size companions share the filter.
     */
    GET_WATCHED_FILES_TO_SYNC ("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir = 0 and watchedAncestorId > 0 LIMIT ?"),
    GET_WATCHED_FILES_TO_SYNC_SC ("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isChunkComplete=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0 LIMIT ?"),
    GET_NUM_FILES_TO_SYNC ("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"),
    GET_NUM_FILES_TO_SYNC_PARTIAL ("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"),
    GET_NUM_WATCHED_FILES_TO_SYNC ("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND remoteId > 0 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"),
    GET_NUM_WATCHED_FILES_TO_SYNC_SC ("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"),
    GET_SIZE_TO_SYNC ("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"),
    GET_SIZE_TO_SYNC_PARTIAL ("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"),
	/**
	 * The ALL_ family repeats the full and partial filters without the syncPriority > 0 condition;
	 * each list shares its filter with its NUM_ and SIZE_ companion.
	 */
	GET_ALL_FILES_TO_SYNC ("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0 LIMIT ?"),
	GET_ALL_FILES_TO_SYNC_PARTIAL ("SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND remoteId > 0 AND isDir=0 LIMIT ?"),
	GET_NUM_ALL_FILES_TO_SYNC ("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
	GET_NUM_ALL_FILES_TO_SYNC_PARTIAL ("SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
	GET_SIZE_ALL_FILES_TO_SYNC ("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
	GET_SIZE_ALL_FILES_TO_SYNC_PARTIAL ("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"),
    GET_WATCHED_FILES_SIZE_TO_SYNC ("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir = 0 and watchedAncestorId > 0"),
    GET_SC_WATCHED_FILES_SIZE_TO_SYNC ("SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"),
	/**
	 * Reads one row; getQuery() turns this into "SELECT * FROM Version LIMIT 1" or "SELECT TOP 1 *
	 * FROM Version".
	 */
	GET_VERSION ("* FROM Version", 1),
	GET_QUOTA ("* FROM Quota", 1),
	/**
	 * Re-parents all children of one folder; new parent id first, old second.
	 */
	UPDATE_FILE_CHANGE_PARENT ("update RemoteFile set parentId=? where parentId=?"),
	/**
	 * Offset paging: the first placeholder is the page size, the second how many rows to skip.
	 */
	GET_LOCAL_REMOTEFILES ("SELECT * FROM RemoteFile where isDir = 0 and isDeleted = 0 and localsize > 0 LIMIT ? OFFSET ?"),
	GET_LOCAL_REMOTEFILES_COUNT ("SELECT COUNT(*) FROM RemoteFile where isDir = 0 and isDeleted = 0 and localsize > 0"),
	GET_LOCAL_ALLREMOTEFILES ("SELECT * FROM RemoteFile LIMIT ? OFFSET ?"),
	GET_LOCAL_ALLREMOTEFILES_COUNT ("SELECT COUNT(*) FROM RemoteFile"),
	/**
	 * Rows under a given watched ancestor get -2, which the "watchedAncestorId <= 0" filters above
	 * treat like any unwatched row.
	 */
	UPDATE_FILES_CHANGE_ANCESTOR ("UPDATE RemoteFile set watchedAncestorId =-2 where watchedAncestorId = ?"),
	/**
	 * Takes no parameters: complete, clean files whose localDigest differs from serverDigest are
	 * flagged locally changed, which puts them back into the upload queries.
	 */
	RESET_FILES_FOR_UPLOAD ("UPDATE RemoteFile set isLocalChanged=1 where isDir=0 and isLocalChanged=0 and isServerChanged=0 and isChunkComplete=1 and localDigest != serverDigest"),
	/**
	 * Rewrites a row's primary key, new id first and old second; UPDATE_SHARE_CHANGE_FILE,
	 * CHANGE_FILE_ID and UPDATE_NATIVE_ATTRS use the same order to move share actions, chunks and
	 * native attributes to the new id.
	 */
	UPDATE_SPECIAL_FILE_ID ("UPDATE RemoteFile set id = ? where id = ?"),
    UPDATE_SHARE_CHANGE_FILE("update shareaction set fileId=? where fileId=?"),
	GET_USER_FILE_PREFS_BY_ID ("* FROM UserFilePrefs WHERE fileId = ?", 1),
    GET_ALL_SYMLINKS("SELECT * FROM UserFilePrefs WHERE symlinkPath IS NOT NULL"),
    GET_SYMLINK("* FROM UserFilePrefs WHERE symlinkPath = ?", 1),
    GET_SYMLINK_BY_ID("SELECT * FROM UserFilePrefs WHERE fileId = ? AND symlinkPath IS NOT NULL"),
	GET_TRANSACTIONAL_OPERATIONS_BY_ACTION ("SELECT * FROM TransactionalOperation WHERE action=?"),
	GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION ("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=?"),
	GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION_AND_SRCID ("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=? AND sourceFileId=?"),
	GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION_AND_SRCPATH ("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=? AND sourcePath=?"),
	/**
	 * After fileId the placeholders come in pairs: the first two alternatives each catch a chunk
	 * straddling a position p (positionStart <= p < positionEnd), the third catches chunks wholly
	 * inside a span. Example: stored chunk [50,150) against positions 100 and 200 matches the
	 * first test since 50 <= 100 and 150 > 100. Chunk.STANDARD is pasted between quotes when the
	 * constant is built, so it is part of the text, not a bound value.
	 */
	GET_OVERLAPPED_CHUNKS ("SELECT * FROM Chunk where fileId = ? AND type= '"+Chunk.STANDARD+"' AND ((positionStart <= ? AND positionEnd > ?) OR (positionStart <= ? AND positionEnd > ?) OR (positionStart >= ? AND positionEnd <= ?)) ORDER BY positionStart"),
	/**
	 * The first standard chunk starting strictly after a position, by position.
	 */
	GET_NEXT_CHUNK ("* FROM Chunk where fileId= ? AND type= '"+Chunk.STANDARD+"' AND positionStart > ? ORDER BY positionStart",1),
	/**
	 * "Last" means highest id, the most recently inserted chunk, not the one at the highest
	 * position.
	 */
	GET_LAST_CHUNK ("* FROM Chunk where fileId = ? AND type= '"+Chunk.STANDARD+"' order by id desc", 1),
	GET_CHUNK_BY_ID ("SELECT * FROM Chunk where id = ?"),
	GET_CHUNK_BY_POSITIONS ("SELECT * FROM Chunk where fileId = ? AND type= '"+Chunk.STANDARD+"' AND positionStart = ? and positionEnd = ?"),
    DELETE_ALL_CHUNKS_FOR_FILE ("DELETE FROM Chunk where fileId = ?"),
    DELETE_NON_STANDARD_CHUNKS_FOR_FILE ("DELETE FROM Chunk where fileId = ? and type != '"+Chunk.STANDARD+"'"),
    DELETE_STANDARD_CHUNKS_FOR_FILE ("DELETE FROM Chunk where fileId= ? and type='"+Chunk.STANDARD+"'"),
    /**
     * Copies every chunk of every type from the file in the second placeholder to the file id in
     * the first.
     */
    COPY_CHUNKS ("INSERT INTO Chunk (fileId, positionStart, positionEnd, realPosition, type) select ?, positionStart, positionEnd, realPosition, type from Chunk where fileId = ?"),
    CHANGE_FILE_ID ("UPDATE Chunk set fileId=? where fileId=?"),
    /**
     * The single-position form of the straddle test in GET_OVERLAPPED_CHUNKS.
     */
    GET_OVERLAPPED_CHUNK ("SELECT * from Chunk where fileId = ? AND type = '"+Chunk.STANDARD+"' AND positionStart <= ? AND positionEnd > ?"),
	/**
	 * Drops chunks of every type starting strictly after a position; one that starts at or before
	 * it and runs past it stays.
	 */
	DELETE_LARGER_CHUNKS_FOR_FILE ("DELETE FROM Chunk where fileId = ? and positionStart > ?"), 
	/**
	 * End positions are exclusive (the overlap tests use positionEnd > p), so a chunk [0,100) adds
	 * 100; only standard chunks count.
	 */
	GET_FILE_SIZE_FROM_CHUNKS ("SELECT SUM(positionEnd-positionStart) FROM Chunk where fileId = ? and type ='"+Chunk.STANDARD+"'"),
	COUNT_ALL_UNACQUIRED_CHUNKS ("SELECT count(*) FROM Chunk WHERE type != '"+Chunk.STANDARD+"' AND acquired=0"),
	GET_UNACQUIRED_CHUNKS_PAGE ("SELECT * FROM Chunk WHERE type != '"+Chunk.STANDARD+"' AND acquired=0 order by fileId LIMIT ?"),
	GET_METADATA_CHUNKS_FOR_FILE ("SELECT * FROM Chunk WHERE fileId= ? AND type != '"+Chunk.STANDARD+"'"), 
	GET_SIZE_OF_METADATA_CHUNKS_FOR_FILE ("SELECT SUM(positionEnd - positionStart) FROM Chunk WHERE fileId=? AND type != '"+Chunk.STANDARD+"'"),
	GET_TYPED_CHUNK_FOR_FILE ("SELECT * FROM Chunk WHERE fileId = ? AND type = ? order by positionStart"),
	/**
	 * Removes an operation and the rows whose parentop is that id; bind the same id to both
	 * placeholders. Rows one level further down are not reached.
	 */
	DELETE_ALL_TRANSACTIONS_BY_ID ("DELETE from transactionaloperation where id=? or parentop=?"),
	GET_SPECIAL_FILE_OP_BY_TYPE ("SELECT * FROM SpecialFileOp WHERE type=?"),
	GET_SPECIAL_FILE_OP_BY_TYPE_AND_ID ("SELECT * FROM SpecialFileOp WHERE fileId=? and type =?"),
	GET_SPECIAL_FILE_OP_BY_ID ("Select * from SpecialFileOp WHERE id=?"),
	/**
	 * Files with at least one acquired non-standard chunk and no unacquired one, among fileIds
	 * above a bound that is bound twice. In a compound SELECT the ORDER BY and LIMIT apply to the
	 * whole EXCEPT result, so the third placeholder caps how many file ids are taken, smallest
	 * first.
	 */
	GET_ITUNES_FILES_READY_TO_IMPORT ("SELECT * FROM RemoteFile WHERE id IN (SELECT fileId FROM Chunk WHERE type!='" + Chunk.STANDARD + "' AND acquired=1 AND fileId > ? EXCEPT SELECT fileId FROM Chunk WHERE type!='" + Chunk.STANDARD + "' AND acquired=0 AND fileId > ? ORDER BY fileId LIMIT ?) ORDER BY id"),
	/**
	 * Counts files with any non-standard chunk; the next statement counts those still holding an
	 * unacquired one.
	 */
	GET_ITUNES_NUM_FILES ("SELECT COUNT(*) FROM REMOTEFILE WHERE ID IN (SELECT distinct(fileId) FROM Chunk WHERE type!='" + Chunk.STANDARD + "')"),
	GET_ITUNES_NUM_FILES_NOT_READY ("SELECT COUNT(*) FROM REMOTEFILE WHERE ID IN (SELECT distinct(fileId) FROM Chunk WHERE type!='" + Chunk.STANDARD + "' AND acquired=0)"),
	GET_WATCHED_FOLDER_INFO_BY_FOLDER_ID ("SELECT * FROM WatchedFolderInfo WHERE folderId = ?"),
	GET_WATCHED_FOLDER_INFO_BY_ID ("SELECT * FROM WatchedFolderInfo WHERE id = ?"),
	GET_WATCHED_FOLDER_INFO_BY_CACHE_PATH ("SELECT * FROM WatchedFolderInfo WHERE cachePath = ?"),
	GET_ALL_WATCHED_FOLDERS ("SELECT * FROM WatchedFolderInfo"),
	GET_WATCHED_FOLDERS_PENDING_CANCEL ("SELECT * FROM WatchedFolderInfo where pendingCancel=1"),
	GET_WATCHED_FOLDERS_BY_LSWI_ID ("SELECT * FROM WatchedFolderInfo WHERE lswid=?"),
	GET_ALL_WATCHED_FOLDER_PATHS ("SELECT cachePath FROM WatchedFolderInfo"),
	/**
	 * Keyset-paged like GET_FILE_BY_LOCAL_CHANGED: bind the type, the last id seen and the page
	 * size.
	 */
	GET_DELAYED_INFO_TO_APPLY ("SELECT * FROM DelayedSyncInfo where type = ? and id > ? ORDER BY id LIMIT ?"), 
	DELETE_ALL_FROM_DELAYED_INFO ("DELETE FROM DelayedSyncInfo"),
	GET_DELAYED_INFO_COUNT ("SELECT COUNT(*) FROM DelayedSyncInfo where type = ?"),
	
	GET_NATIVE_ATTR_BY_FILE_ID ("SELECT * FROM NativeExtAttrs WHERE fileId = ?"),
	UPDATE_NATIVE_ATTRS ("update NativeExtAttrs set fileId=? where fileId=?"),
	
	GET_RECENT_FILE_BY_UPDATE_TIME ("SELECT * FROM RecentFile ORDER BY lastModified DESC LIMIT ?"),
	GET_RECENT_FILE_BY_FILE_ID ("SELECT * FROM RecentFile WHERE fileId=?"),
	
	GET_LOCAL_SERVER_FILE_BY_ID ("SELECT * FROM LocalServerFile where id=?"),
	GET_LOCAL_SERVER_FILE_BY_PARENT_AND_NAME ("SELECT * FROM LocalServerFile WHERE parentId=? and name=?"),
	GET_LOCAL_SERVER_FILE_BY_PARENT ("SELECT * FROM LocalServerFile WHERE parentId=?"),
	
	GET_LOCAL_SERVER_WATCH_INFO_BY_FOLDER_ID ("SELECT * FROM LocalServerWatchInfo WHERE lsfId = ?"),
	GET_LOCAL_SERVER_WATCH_INFO_BY_ID ("SELECT * FROM LocalServerWatchInfo WHERE id = ?"),
	GET_LOCAL_SERVER_WATCH_INFO_BY_CACHE_PATH ("SELECT * FROM LocalServerWatchInfo WHERE cachePath = ?"),
	GET_ALL_LOCAL_SERVER_WATCH_INFOS ("SELECT * FROM LocalServerWatchInfo"),
	
	GET_LOCAL_SERVER_MUSIC_FIND_BY_ID ("SELECT * FROM LocalServerMusicMetadata WHERE id = ?"),
	GET_LOCAL_SERVER_MUSIC_FIND_BY_LSF ("SELECT * FROM LocalServerMusicMetadata WHERE fileId = ?"),
	/**
	 * Change feed: rows modified at or after a timestamp, in id order after a given id, so a
	 * caller can resume partway through a batch.
	 */
	GET_LOCAL_SERVER_MUSIC_CHANGED ("SELECT * FROM LocalServerMusicMetadata WHERE lastModified >= ? AND id > ? ORDER BY id"),
	/**
	 * Reads the raw query field of a constant declared above it, already built because enum
	 * constants initialise in declaration order; " LIMIT ?" adds a third placeholder.
	 */
	GET_LOCAL_SERVER_MUSIC_CHANGED_LIMIT (GET_LOCAL_SERVER_MUSIC_CHANGED.query + " LIMIT ?"),
	/**
	 * The INITIAL_SYNC variants ignore timestamps and return every undeleted row after an id.
	 */
	GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC ("SELECT * FROM LocalServerMusicMetadata WHERE deleted = 0 AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC_LIMIT (GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC.query + " LIMIT ?"),
	/**
	 * Album tracks in disk order, then track order.
	 */
	GET_LOCAL_SERVER_MUSIC_ALBUM_TRACKS_BY_ALBUM_ARTIST ("SELECT * FROM LocalServerMusicMetadata WHERE albumArtist = ? AND album = ? ORDER BY disk, track"),
	GET_LOCAL_SERVER_MUSIC_ALBUM_TRACKS_BY_ARTIST ("SELECT * FROM LocalServerMusicMetadata WHERE artist = ? AND album = ? ORDER BY disk, track"),
	COUNT_LOCAL_SERVER_MUSIC ("SELECT COUNT(*) FROM LocalServerMusicMetadata WHERE deleted = 0"),
	MARK_DIRTY_BY_LSF_MUSIC ("UPDATE LocalServerMusicMetadata SET dirty=1 WHERE fileId = ?"),
	
	GET_LOCAL_SERVER_PHOTOS_FIND_BY_ID ("SELECT * FROM LocalServerPhotoMetadata WHERE id = ?"),
	GET_LOCAL_SERVER_PHOTOS_FIND_BY_LSF ("SELECT * FROM LocalServerPhotoMetadata WHERE fileId = ?"),
	GET_LOCAL_SERVER_PHOTOS_CHANGED ("SELECT * FROM LocalServerPhotoMetadata WHERE lastModified >= ? AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_PHOTOS_CHANGED_LIMIT (GET_LOCAL_SERVER_PHOTOS_CHANGED.query + " LIMIT ?"),
	GET_LOCAL_SERVER_PHOTOS_CHANGED_INITIAL_SYNC ("SELECT * FROM LocalServerPhotoMetadata WHERE deleted = 0 AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_PHOTOS_CHANGED_INITIAL_SYNC_LIMIT (GET_LOCAL_SERVER_PHOTOS_CHANGED_INITIAL_SYNC.query + " LIMIT ?"),
	COUNT_LOCAL_SERVER_PHOTOS ("SELECT COUNT(*) FROM LocalServerPhotoMetadata WHERE deleted = 0"),
	/**
	 * Bumps lastModified on photos whose file sits in a given folder, so
	 * GET_LOCAL_SERVER_PHOTOS_CHANGED picks them up; new timestamp first, parent id second.
	 */
	MARK_CHILD_PHOTOS_DIRTY ("UPDATE LocalServerPhotoMetadata SET lastModified = ? WHERE fileId in (SELECT id FROM LocalServerFile where parentId = ?)"),
	MARK_DIRTY_BY_LSF_PHOTO ("UPDATE LocalServerPhotoMetadata SET dirty=1 WHERE fileId = ?"),
	
	GET_LOCAL_SERVER_VIDEO_FIND_BY_ID ("SELECT * FROM LocalServerVideoMetadata WHERE id = ?"),
	GET_LOCAL_SERVER_VIDEO_FIND_BY_LSF ("SELECT * FROM LocalServerVideoMetadata WHERE fileId = ?"),
	GET_LOCAL_SERVER_VIDEO_FIND_ROOT_NODES ("SELECT * FROM LocalServerVideoMetadata WHERE isRoot = 1"),
	/**
	 * The trailing space matters: GET_LOCAL_SERVER_VIDEO_FIND_FIRST_CHILDREN_NODE appends "ORDER
	 * BY" straight after it.
	 */
	GET_LOCAL_SERVER_VIDEO_FIND_CHILD_NODES ("SELECT LocalServerVideoMetadata.* FROM LocalServerVideoMetadata JOIN LocalServerFile ON LocalServerVideoMetadata.fileId = LocalServerFile.id WHERE parentId = ? AND deleted = 0 "),
	/**
	 * The three longest children, ties broken by name.
	 */
	GET_LOCAL_SERVER_VIDEO_FIND_FIRST_CHILDREN_NODE (GET_LOCAL_SERVER_VIDEO_FIND_CHILD_NODES.query + "ORDER BY length DESC, name LIMIT 3"),
	/**
	 * Videos with a negative length are left out here and in COUNT_LOCAL_SERVER_VIDEO alike.
	 */
	GET_LOCAL_SERVER_VIDEO_CHANGED ("SELECT * FROM LocalServerVideoMetadata WHERE lastModified >= ? AND length >= 0 AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_VIDEO_CHANGED_LIMIT (GET_LOCAL_SERVER_VIDEO_CHANGED.query + " LIMIT ?"),
	COUNT_LOCAL_SERVER_VIDEO ("SELECT COUNT(*) FROM LocalServerVideoMetadata WHERE length >= 0 AND deleted = 0"),
	COUNT_LOCAL_SERVER_VIDEO_CHILDREN ("SELECT COUNT(*) FROM LocalServerVideoMetadata JOIN LocalServerFile ON LocalServerVideoMetadata.fileId = LocalServerFile.id WHERE parentId = ? AND deleted = 0"),
	/**
	 * Sets isRoot on undeleted video rows whose file sits in a given folder; new value first,
	 * parent id second.
	 */
	UPDATE_LOCAL_SERVER_VIDEO_MARK_CHILD_ROOT ("UPDATE LocalServerVideoMetadata SET isRoot = ? WHERE id IN (SELECT LocalServerVideoMetadata.id FROM LocalServerVideoMetadata JOIN LocalServerFile ON LocalServerVideoMetadata.fileId = LocalServerFile.id WHERE parentId = ? AND deleted = 0)"),
	/**
	 * The four PARENT_FIX_COUNT statements run as drop, create, insert, read. CREATE TEMP TABLE
	 * fails if the table already exists, hence the drop first, and the insert needs the table the
	 * create makes.
	 */
	CLEANUP_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT ("DROP TABLE IF EXISTS VideoParentCount;"),
	/**
	 * One row per parent folder of undeleted videos: child count, how many children are roots, how
	 * many are directories, and nodeId, the metadata id of the parent folder itself, null through
	 * the outer join when the parent has no video row.
	 */
	PREPARE_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT ("CREATE TEMP TABLE VideoParentCount AS SELECT parentId, COUNT() AS childCount, SUM(V.isRoot) AS isRootSum, SUM(LSF.isDir) AS isDirSum, V2.id AS nodeId FROM LocalServerVideoMetadata AS V JOIN LocalServerFile AS LSF ON V.fileID = LSF.id LEFT OUTER JOIN LocalServerVideoMetadata AS V2 ON LSF.parentId = V2.fileId WHERE V.deleted = 0 GROUP BY LSF.parentId"),
	/**
	 * Adds a zero-count row, keyed by the folder's own fileId, for each directory video row that
	 * no existing row names as nodeId, covering folders with no undeleted video children.
	 */
	RUN_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT ("INSERT INTO VideoParentCount SELECT V.fileId, 0, 0, 0, V.id FROM LocalServerVideoMetadata AS V JOIN LocalServerFile AS LSF ON V.fileId = LSF.id AND LSF.isDir = 1 LEFT OUTER JOIN VideoParentCount ON V.id = VideoParentCount.nodeId WHERE VideoParentCount.parentId IS NULL"),
	GET_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT ("SELECT * FROM VideoParentCount"),
	GET_LOCAL_SERVER_VIDEO_CHANGED_INITIAL_SYNC ("SELECT * FROM LocalServerVideoMetadata WHERE deleted = 0 AND length >= 0 AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_VIDEO_CHANGED_INITIAL_SYNC_LIMIT (GET_LOCAL_SERVER_VIDEO_CHANGED_INITIAL_SYNC.query + " LIMIT ?"),
	MARK_DIRTY_BY_LSF_VIDEO ("UPDATE LocalServerVideoMetadata SET dirty=1 WHERE fileId = ?"),
	
	GET_LOCAL_SERVER_COMBINED_AGGR_FIND_BY_ID ("SELECT * FROM LocalServerCombinedAggregateMetadata WHERE id = ?"),
	GET_LOCAL_SERVER_COMBINED_AGGR_FIND_BY_LSF ("SELECT * FROM LocalServerCombinedAggregateMetadata WHERE fileId = ?"),
	GET_LOCAL_SERVER_COMBINED_AGGR_FIND_ROOT_NODES ("SELECT * FROM LocalServerCombinedAggregateMetadata WHERE isRoot = 1"),
	GET_LOCAL_SERVER_COMBINED_AGGR_FIND_CHILD_NODES ("SELECT LocalServerCombinedAggregateMetadata.* FROM LocalServerCombinedAggregateMetadata JOIN LocalServerFile ON LocalServerCombinedAggregateMetadata.fileId = LocalServerFile.id WHERE parentId = ? AND deleted = 0 "),
	/**
	 * Leaves first (isLeaf DESC), then by name, three rows.
	 */
	GET_LOCAL_SERVER_COMBINED_AGGR_FIND_FIRST_CHILDREN_NODE (GET_LOCAL_SERVER_COMBINED_AGGR_FIND_CHILD_NODES.query + "ORDER BY isLeaf DESC, name LIMIT 3"),
	COUNT_LOCAL_SERVER_COMBINED_AGGR ("SELECT COUNT(*) FROM LocalServerCombinedAggregateMetadata WHERE isLeaf = 1 AND deleted = 0"),
	COUNT_LOCAL_SERVER_COMBINED_AGGR_CHILDREN ("SELECT COUNT(*) FROM LocalServerCombinedAggregateMetadata JOIN LocalServerFile ON LocalServerCombinedAggregateMetadata.fileId = LocalServerFile.id WHERE parentId = ? AND deleted = 0"),
	UPDATE_LOCAL_SERVER_COMBINED_AGGR_MARK_CHILD_ROOT ("UPDATE LocalServerCombinedAggregateMetadata SET isRoot = ? WHERE id IN (SELECT LocalServerCombinedAggregateMetadata.id FROM LocalServerCombinedAggregateMetadata JOIN LocalServerFile ON LocalServerCombinedAggregateMetadata.fileId = LocalServerFile.id WHERE parentId = ? AND deleted = 0)"),
	/**
	 * Same drop, create, insert, read sequence as the video PARENT_FIX_COUNT statements, over the
	 * combined aggregate table.
	 */
	CLEANUP_LOCAL_SERVER_COMBINED_AGGR_PARENT_FIX_COUNT ("DROP TABLE IF EXISTS CombinedAggregateParentCount;"),
	PREPARE_LOCAL_SERVER_COMBINED_AGGR_PARENT_FIX_COUNT ("CREATE TEMP TABLE CombinedAggregateParentCount AS SELECT parentId, COUNT() AS childCount, SUM(V.isRoot) AS isRootSum, SUM(LSF.isDir) AS isDirSum, V2.id AS nodeId FROM LocalServerCombinedAggregateMetadata AS V JOIN LocalServerFile AS LSF ON V.fileID = LSF.id LEFT OUTER JOIN LocalServerCombinedAggregateMetadata AS V2 ON LSF.parentId = V2.fileId WHERE V.deleted = 0 GROUP BY LSF.parentId"),
	RUN_LOCAL_SERVER_COMBINED_AGGR_PARENT_FIX_COUNT ("INSERT INTO CombinedAggregateParentCount SELECT V.fileId, 0, 0, 0, V.id FROM LocalServerCombinedAggregateMetadata AS V JOIN LocalServerFile AS LSF ON V.fileId = LSF.id AND LSF.isDir = 1 LEFT OUTER JOIN CombinedAggregateParentCount ON V.id = CombinedAggregateParentCount.nodeId WHERE CombinedAggregateParentCount.parentId IS NULL"),
	GET_LOCAL_SERVER_COMBINED_AGGR_PARENT_FIX_COUNT ("SELECT * FROM CombinedAggregateParentCount"),
	MARK_DIRTY_BY_LSF_COMBINED_AGGR ("UPDATE LocalServerCombinedAggregateMetadata SET dirty=1 WHERE fileId = ?"),
	
	GET_ITUNES_PERSISTENT_ID ("SELECT * FROM PersistentMusicID WHERE persistentID = ?"),
	GET_ITUNES_PERSISTENT_ID_BY_PATH ("SELECT * FROM PersistentMusicID WHERE path = ?"),
	/**
	 * The most recently modified entry for a track id.
	 */
	GET_ITUNES_PERSISTENT_ID_BY_TRACK ("SELECT * FROM PersistentMusicID WHERE trackID = ? ORDER BY lastModified DESC LIMIT 1"),
	DELETE_STALE_ITUNES_PERSISTENT_IDS ("DELETE FROM PersistentMusicID WHERE lastModified < ?"),
	
	GET_LOCAL_SERVER_MUSIC_PLAYLIST_BY_PERSISTENT_ID ("SELECT * FROM LocalServerMusicPlaylist WHERE persistentID = ?"),
	GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED ("SELECT * FROM LocalServerMusicPlaylist WHERE lastDataModified >= ? AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_LIMIT (GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED.query + " LIMIT ?"),
	GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC ("SELECT * FROM LocalServerMusicPlaylist WHERE deleted = 0 AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC_LIMIT (GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC.query + " LIMIT ?"),
	/**
	 * Soft delete: rows with lastModified before the third placeholder get deleted = 1 and both
	 * timestamps from the first two, so the change feeds, which read lastDataModified, report the
	 * deletion.
	 */
	DELETE_STALE_LOCAL_SERVER_MUSIC_PLAYLISTS ("UPDATE LocalServerMusicPlaylist SET deleted = 1, lastDataModified = ?, lastModified = ? WHERE lastModified < ? AND deleted = 0"),
	/**
	 * Bumps lastDataModified of every live playlist so the change feed sends them again.
	 */
	MARK_LOCAL_SERVER_MUSIC_PLAYLISTS_DIRTY ("UPDATE LocalServerMusicPlaylist SET lastDataModified = ? WHERE deleted = 0"),
	
	GET_ALL_EXCLUDED_DIRECTORIES ("SELECT * FROM ApplicationDirectory"),
	GET_APPLICATION_DIRECTORY_BY_PATH ("SELECT * FROM ApplicationDirectory WHERE path = ?"),
	/**
	 * Appends a WHERE to the bare select, giving "SELECT * FROM ApplicationDirectory WHERE
	 * lastModified < ?".
	 */
	GET_STALE_EXCLUDED_DIRECTORIES (GET_ALL_EXCLUDED_DIRECTORIES.query + " WHERE lastModified < ?"),
	DELETE_STALE_EXCLUDED_DIRECTORIES ("DELETE FROM ApplicationDirectory WHERE lastModified < ?"),
	
	GET_APPLICATION_MEDIA_BY_APP_ID ("SELECT * FROM ApplicationMedia WHERE applicationID = ? AND applicationMediaID = ?"),
	DELETE_STALE_APPLICATION_MEDIA ("DELETE FROM ApplicationMedia WHERE lastModified < ? AND applicationID = ?"),
	
	INSERT_ALBUM_APPLICATION_MEDIA_XREF ("INSERT INTO ApplicationAlbumMembers (albumId, mediaId) VALUES (?, ?)"),
	DELETE_ALBUM_APPLICATION_MEDIA_XREF ("DELETE FROM ApplicationAlbumMembers WHERE albumId = ?"),
	/**
	 * An album's media in membership insertion order (members.id).
	 */
	GET_ALBUM_APPLICATION_MEDIA ("SELECT media.* FROM ApplicationAlbumMembers members JOIN ApplicationMedia media ON media.id = members.mediaId WHERE members.albumId = ? Order by members.id"),
	
	GET_LOCAL_SERVER_PHOTO_ALBUM_BY_ID ("SELECT * FROM LocalServerPhotoAlbum WHERE id = ?"),
	GET_LOCAL_SERVER_PHOTO_ALBUM_BY_APPLICATION_ALBUM_ID ("SELECT * FROM LocalServerPhotoAlbum WHERE applicationID = ? and applicationAlbumID = ?"),
	GET_LOCAL_SERVER_PHOTO_ALBUM_BY_FILE ("SELECT * FROM LocalServerPhotoAlbum WHERE fileId = ? LIMIT 1"),
	GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED ("SELECT * FROM LocalServerPhotoAlbum WHERE lastDataModified >= ? AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED_LIMIT (GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED.query + " LIMIT ?"),
	GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED_INITIAL_SYNC ("SELECT * FROM LocalServerPhotoAlbum WHERE deleted = 0 AND id > ? ORDER BY id"),
	GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED_INITIAL_SYNC_LIMIT (GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED_INITIAL_SYNC.query + " LIMIT ?"),
	/**
	 * Soft delete per application: new lastDataModified, new lastModified, cutoff, applicationID.
	 */
	DELETE_STALE_APPLICATION_ALBUMS ("UPDATE LocalServerPhotoAlbum SET deleted = 1, lastDataModified = ?, lastModified = ? WHERE lastModified < ? AND applicationID = ? AND deleted = 0"),
	MARK_FOLDER_ALBUMS_DIRTY ("UPDATE LocalServerPhotoAlbum SET lastDataModified = ?, lastModified = ? WHERE isFolderAlbum <> 0 AND deleted = 0"),
	/**
	 * " AND fileID = ?" lands after "deleted = 0", so the placeholders are lastDataModified,
	 * lastModified, fileId.
	 */
	MARK_FOLDER_ALBUM_DIRTY_BY_FILE_ID (MARK_FOLDER_ALBUMS_DIRTY.query + " AND fileID = ?"),
	/**
	 * Dirties live albums holding an application's media changed at or after a timestamp and newer
	 * than the album's own lastDataModified; bind new lastDataModified, new lastModified,
	 * timestamp, applicationId.
	 */
	MARK_APPLICATION_ALBUMS_DIRTY_BY_MEDIA_TIMESTAMP ("UPDATE LocalServerPhotoAlbum SET lastDataModified = ?, lastModified = ? WHERE id IN (SELECT DISTINCT(x.albumId) FROM ApplicationMedia m JOIN ApplicationAlbumMembers x ON x.mediaID = m.id JOIN LocalServerPhotoAlbum a ON a.id = x.albumID AND a.lastDataModified < m.lastDataModified WHERE m.lastDataModified >= ? AND m.applicationId = ?) AND deleted = 0"),
	MARK_APPLICATION_ALBUMS_DIRTY_BY_MEDIA_PATH ("UPDATE LocalServerPhotoAlbum SET lastDataModified = ?, lastModified = ? WHERE id IN (SELECT DISTINCT(x.albumId) FROM ApplicationMedia m JOIN ApplicationAlbumMembers x ON x.mediaID = m.id WHERE m.path = ?) AND deleted = 0");
	
	/**
	 * getQuery() reads this only after class initialisation, by which point it holds -1.
	 */
	private static int NO_LIMIT = -1;
	/**
	 * Full statement for plain constants; for limited ones, the text that follows SELECT.
	 */
	private String query;
	/**
	 * Row cap, or -1 for plain constants.
	 */
	private int limit;
	
	// -1 means no limit; the static NO_LIMIT is not yet set while the constants are built
	private SQL (String query) {
		this (query, -1);
	}
	
	private SQL (String query, int limit) {
		this.query = query;
		this.limit = limit;
	}
	
	/**
	 * One statement per constant, shared by every caller of it; JDBC keeps bound parameters until
	 * overwritten, so each use sets every placeholder.
	 */
	private static Map <SQL, PreparedStatement> statements = new EnumMap <SQL, PreparedStatement> (SQL.class);
	
	/**
	 * Returns the cached statement, or prepares getQuery() through DBServer and caches it.
	 */
	public PreparedStatement prepared() {
		PreparedStatement statement = statements.get (this);
		if (statement != null) {
			return statement;
		}
		statement = DBServer.getInstance().getPreparedStatement (getQuery());
		// A null from DBServer is not cached, so the next call tries to prepare again.
		if (statement != null) {
			statements.put (this, statement);
		}
		return statement;
	}
	
	/**
	 * Example for GET_USER_FILE_PREFS_BY_ID (limit 1): "SELECT * FROM UserFilePrefs WHERE fileId =
	 * ? LIMIT 1" when shouldUseLimit() is true, else "SELECT TOP 1 * FROM UserFilePrefs WHERE
	 * fileId = ?".
	 */
	public String getQuery() {
		if (limit == NO_LIMIT) {
			return query;
		} else {
			// The dialect is asked on each call, so it shapes every statement prepared from then
			// on, while cached ones keep their text until reset().
			if (DBServer.getInstance().shouldUseLimit()) {
				return "SELECT " + query + " LIMIT " + limit;
			} else {
				return "SELECT TOP " + limit + " " + query;
			}
		}
	}
	
	/**
	 * A statement obtained before this call is closed by it and fails if used; prepared() then
	 * builds a new one.
	 */
	public static void reset() {
		synchronized (SQL.statements) {
			for (PreparedStatement statement : SQL.statements.values()) {
				try {
					// A failing close is ignored so the remaining statements still close and the
					// map is still cleared.
					statement.close();
				} catch (SQLException e) {
				}
			}
			SQL.statements.clear();
		}
	}
}

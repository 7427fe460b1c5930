package com.elrador.db;

import com.elrador.app.Version;
import com.elrador.configuration.AppSettings;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;
import com.elrador.os.Platform;
import com.elrador.sync.SyncInfo;
import com.elrador.ui.MigrationDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Migration {
	private static MigrationDialog md = null;

	/**
	 * This is the version-0 schema. It uses IF NOT EXISTS, so running it again leaves existing
	 * tables and indexes alone. A database with no version gets every master entry applied on top
	 * of it, so new columns and tables belong in a new entry at the end of masterSqlChanges, not
	 * here. The string is split on ";", so none of its statements may contain one.
	 */
	private static final String baseChanges = 
"CREATE TABLE IF NOT EXISTS RemoteFile(" +
"id                    INTEGER PRIMARY KEY AUTOINCREMENT," +	// incrementing document ID (see also remoteId)
"name                  TEXT COLLATE NOCASE NOT NULL," + 		// name of document
"parentId              INTEGER NOT NULL," + 					// id of parent in same db
"remoteId              INTEGER," +							// id on server
"serverDigest          TEXT," +
"localDigest           TEXT," +
"localSize             INTEGER," +
"serverSize            INTEGER," +
"localLastModified     INTEGER," +
"serverLastModified    INTEGER," +
"isLocalChanged        INTEGER," +							// is basic metadata changed or deleted? (e.g. flags, parent, etc.)
"isServerChanged       INTEGER," +
"isDeleted             INTEGER," +
"isWritable            INTEGER," +
"isMovable             INTEGER," +
"owner                 TEXT," +
"lastContributor       TEXT," +
"isDir                 INTEGER," +
"isLinked              INTEGER," +							// server side links are not true hard links, but appear as a link from an ancestor
"previewType           INTEGER," +
"otherProperties       BLOB," +
"sharesInternal        BLOB," +
"canShare              INTEGER," +
"realId                INTEGER," +
"syncPriority          INTEGER DEFAULT 0," +		          	// 0 is default and highest
"lastAccessed          INTEGER DEFAULT 0," +
"creationTime          INTEGER DEFAULT 0," +                    // time when client knows about this file
"isLocalContentChanged INTEGER," +
"isChunkComplete       INTEGER DEFAULT 0," +                    // 0 means chunk download has not yet been triggered. -1 = in progress. 1 = chunk info + downloaded and synced.
"embeddable            INTEGER DEFAULT 0," +                    // 0 means not embeddable, 1 means that the file can be displayed in a browser
"category              INTEGER," +
"deflatedCount         INTEGER DEFAULT 0," +                    // when there is gc to happen we remove the content of all files that have greater than 0 deflate count
"nextUploadTime        INTEGER DEFAULT 0," +                    // time to try uploading again
"uploadBefore          INTEGER DEFAULT -2," +                    // upload before this file
"uploadAfter           INTEGER DEFAULT -2," +                    // upload after this file
"isChunked             INTEGER DEFAULT 0" +                   // 0 is unknown, 1 is chunked, 2 is not chunked
");" +

																// enforce uniqueness on name and parent
	"CREATE UNIQUE INDEX IF NOT EXISTS parentid_name ON RemoteFile (parentId, name);" +

	"CREATE INDEX IF NOT EXISTS is_local_changed ON RemoteFile (isLocalChanged, nextUploadTime);" +
																// used to check if there are identical files somewhere that we can copy
	"CREATE INDEX IF NOT EXISTS local_digest_size ON RemoteFile (localDigest, localSize);" +
	"CREATE INDEX IF NOT EXISTS get_by_remoteId ON RemoteFile (remoteId);" +
	"CREATE INDEX IF NOT EXISTS real_id ON RemoteFile (realId);" +
	"CREATE INDEX IF NOT EXISTS files_to_upload on RemoteFile (isDir, isLocalChanged, parentId, name);" +

                                                                //creating index on category
	"CREATE INDEX IF NOT EXISTS file_categories on RemoteFile (category);" +
	"CREATE INDEX IF NOT EXISTS deflate on RemoteFile (deflatedCount, syncPriority, isDir, isLocalChanged, lastAccessed);" +
	"CREATE INDEX IF NOT EXISTS sync on RemoteFile (syncPriority, isDir, isLocalChanged, isServerChanged, isChunkComplete);" +

	"CREATE TABLE IF NOT EXISTS SyncInfo (" +
	"id                   INTEGER PRIMARY KEY AUTOINCREMENT," +

	"lastSynced           INTEGER DEFAULT 0 NOT NULL," +
	"lastSyncedActivities INTEGER DEFAULT 0 NOT NULL" +

	");" +
	"CREATE TABLE IF NOT EXISTS ShareAction (" +
	"id              INTEGER PRIMARY KEY AUTOINCREMENT," +

	"fileId          INTEGER NOT NULL," +
	"shareOpInternal INTEGER DEFAULT 0 NOT NULL," +
	"level           INTEGER," +
	"users           TEXT," +
	"subject         TEXT," +
	"message         TEXT," +
	"requireSignin   INTEGER," +
	"allowShare      INTEGER," +
	"isRetry         INTEGER" +
	");" +

	"CREATE TABLE IF NOT EXISTS NotificationHistoryItem (" +
	"id              INTEGER PRIMARY KEY AUTOINCREMENT," +

	"creationTime    INTEGER NOT NULL," +
	"type            INTEGER," +
	"viewed          INTEGER DEFAULT 0 NOT NULL," +
	"callback        BLOB," +
	"remoteId        TEXT" +
	");" +

	"CREATE INDEX IF NOT EXISTS creation_time ON NotificationHistoryItem (creationTime);" +
	"CREATE INDEX IF NOT EXISTS remote_id ON NotificationHistoryItem (remoteId);" +

	"CREATE TABLE IF NOT EXISTS Version (" +
	"id        INTEGER PRIMARY KEY AUTOINCREMENT," +

	"version   INTEGER DEFAULT 0 NOT NULL" +
	");" +

	"CREATE TABLE IF NOT EXISTS Quota (" +
	"id                  INTEGER PRIMARY KEY AUTOINCREMENT," +

	"maxSharedFolders    INTEGER DEFAULT 0 NOT NULL," +
	"sharedFolders       INTEGER DEFAULT 0 NOT NULL," +
	"maxFileSize         INTEGER DEFAULT 0 NOT NULL," +
	"activityTracking    INTEGER DEFAULT 0 NOT NULL," +
	"useSSL              INTEGER DEFAULT 0 NOT NULL," +
	"storageLimit        INTEGER," + // The amount of storage the user is allowed to use, in bytes.
	"storageLeft         INTEGER" + // The amount of storage presently available, in bytes.
	");" +

	"CREATE TABLE IF NOT EXISTS FileConflictManager (" +
	"remoteFileRemoteId     INTEGER," +

	"isFileOpen             INTEGER," +                         // whether the original file is open
	"handleLastModified     INTEGER," +
	"remoteFileDataInternal BLOB," +

	"PRIMARY KEY (remoteFileRemoteId)" +
	");" +

	"CREATE INDEX IF NOT EXISTS get_by_fcm_ready ON FileConflictManager (isFileOpen, handleLastModified, remoteFileDataInternal);" +


	"CREATE TABLE IF NOT EXISTS UserFilePrefs (" +
	"fileId      INTEGER NOT NULL," +

	"keepSynced  INTEGER DEFAULT 0," +
	"symlinkPath TEXT," +

	"PRIMARY KEY (fileId)" +

	");" +

	"CREATE INDEX IF NOT EXISTS user_file_prefs_symlink_path ON UserFilePrefs (symlinkPath);" +

	"CREATE TABLE IF NOT EXISTS Chunk (" +
	"id            INTEGER PRIMARY KEY AUTOINCREMENT, " +

	"fileId        INTEGER," +
	"positionStart INTEGER," +//actual position on the server. !!0 indexed!!
	"positionEnd   INTEGER," +//actual position on the server. !!0 indexed!!
	"realPosition  INTEGER ," +//the eob of this chunk on disk. the chunks are stored at the eof of the file on disk. (-1 when this is in a pointer)
	"type          TEXT," +//P_P for prefetched file, P_T for temp file
	"acquired      INTEGER" +//1 if we have the chunk
	");" +

	"CREATE UNIQUE INDEX IF NOT EXISTS virtual_pointer_with_type ON Chunk (fileId, type, positionStart, positionEnd);" +
	"CREATE INDEX IF NOT EXISTS unacquired_chunks on Chunk (acquired, type);" +

//sqlite only lines
	"PRAGMA default_cache_size = 1500;" +
	"PRAGMA cache_size = 1500;" +

	// Table for atomic transactional operations
	"CREATE TABLE IF NOT EXISTS TransactionalOperation (" +
	"id                      INTEGER PRIMARY KEY AUTOINCREMENT," +

								            // 0 = beginning of transaction
								            // 1 = end of transaction
	"action                  INTEGER," +

	"sourceFileId            INTEGER," +
	"sourcePath              TEXT," +

	"destFileId              INTEGER," +
	"destPath                TEXT," +

	"parentOp                INTEGER," +
	"lastModified            INTEGER," +
	"otherPropertiesInternal BLOB" +
	");" +

	"CREATE INDEX IF NOT EXISTS action ON TransactionalOperation (action);" +
	"CREATE INDEX IF NOT EXISTS parentOp ON TransactionalOperation (parentOp);" +

	"CREATE TABLE IF NOT EXISTS SpecialFileOp (" +
	"id     INTEGER PRIMARY KEY AUTOINCREMENT," +

                                                                //Special operation happened on the file
	"fileId INTEGER," +
                                                                //regular='0', restore='1', copy-versions='2'
	"type   INTEGER" +
	");" +

	"CREATE INDEX IF NOT EXISTS type ON SpecialFileOp (type);";

	/**
	 * One migration step. It holds the SQL script, whether the step forces a full resync, an
	 * optional code migrator run after all SQL, and whether the progress dialog is needed.
	 */
	private static class SQLChanges
	{
		protected String changes;
		protected boolean refetchData;
		protected CodeMigrator code;
		protected boolean needUI;

		public SQLChanges(String sql) {
			this(sql, false, null, false);
		}

		public SQLChanges(String sql, boolean refetchData, CodeMigrator code, boolean needUI) {
			// A null script becomes "" because StringBuilder.append(String) would otherwise add
			// the text "null" to the joined SQL.
			this.changes = (sql == null) ? "" : sql;
			this.refetchData = refetchData;
			this.code = code;
			this.needUI = needUI;
		}

		public String getChanges() {
			return changes;
		}

		public boolean getRefetchData() {
			return refetchData;
		}

		public CodeMigrator getCode() {
			return code;
		}

		public boolean getNeedUI() {
			return needUI;
		}
	}

	/**
	 * Entry i holds the step that raises the stored master version from i to i+1, so the entry
	 * labelled "version = 16" sits at index 15. Only append here: reordering, removing or
	 * inserting an entry shifts which steps an existing database skips or repeats. Each entry's
	 * SQL must end with a semicolon, because getSQL joins entries with no separator and
	 * runMigrations splits the result on ";" again. For the same reason no statement may contain a
	 * semicolon inside a literal.
	 */
	private static final SQLChanges[] masterSqlChanges = {
		// Force all files that have remote id <= 0 to be picked up for upload again
		
		// version = 1
		new SQLChanges((	"UPDATE remotefile SET "+
							"isLocalChanged=1, isLocalContentChanged=1 " +
							"WHERE (isLocalContentChanged=0 AND isLocalChanged=0) "+
							"AND remoteid <= 0;"), false, new CodeMigrator() {
			// Runs only when master version 1 is pending, after all SQL. It changes and saves the
			// mount-style setting only on macOS.
			@Override
			public void safeRun()
			{
				if (Platform.isMacOS()) {
					AppSettings.setUseUidMountStyle(true);
					AppSettings.save();
				}
			}
		}, false),

		// Table of data whose sending to the server is delayed.
		// version = 2
		new SQLChanges("CREATE TABLE DelayedSyncInfo" +
						"(" +
							"id                  INTEGER PRIMARY KEY AUTOINCREMENT," +			// just an ID, not too useful
							"delayedDataInternal BLOB," +										// serialized data
							"type                INTEGER" +
						");" +
						"CREATE INDEX DelayedType ON DelayedSyncInfo (type);"),
		// Force all existing files that
		// have remote id <= 0 to be picked up for upload again
		// version = 3
		new SQLChanges(
						"UPDATE remotefile SET " + 
						"isLocalChanged=1, isLocalContentChanged=1 " + 
						"WHERE isLocalContentChanged=0 AND isLocalChanged=0 AND remoteid <= 0;"),
		// version = 4
		new SQLChanges(
						"DROP INDEX IF EXISTS is_local_changed;" +
						"DROP INDEX IF EXISTS files_to_upload;" +
						"DROP INDEX IF EXISTS all_files_to_upload;" +
						"CREATE INDEX all_files_to_upload on RemoteFile (isLocalChanged, isDir, isDeleted, nextUploadTime);"),
													
		// Table to monitor what folders are being watched.
		// version = 5
		new SQLChanges(
						"CREATE TABLE WatchedFolderInfo (" +
						"id                      INTEGER PRIMARY KEY AUTOINCREMENT," + 	// just an ID, not too useful
						"folderId                INTEGER," +            				// the id of the folder being watched (when it was inserted)
						"cachePath               TEXT," + 		             			// folder cache path
						"lastScanTime            INTEGER," + 							// last time we did a full upload/download scan
						"pendingCancel           INTEGER," +  							// has the user requested that we stop watching this folder.
						"excludedPathsInternal   BLOB,"   +				                // the java Set of excluded paths for this folder
						"CONSTRAINT unique_folder_id  UNIQUE (folderId));" +												// enforce uniqueness on folder id

						//create index on folderId:
						"CREATE INDEX  wfiByfolderID ON WatchedFolderInfo (folderId);" +

						//create index on cache path
						"CREATE INDEX  wfiByCachePath ON WatchedFolderInfo (cachePath);" +
						
						//all files now have a pointer to their watched ancestor
						//use -2 so we dont get in a situation where a parent has a -1 and we dont
						//keep recursing up to parents. parent global folder is 0 
						"ALTER TABLE RemoteFile ADD watchedAncestorId INTEGER DEFAULT -2 ;" +
						"CREATE INDEX fileByWatchedId ON RemoteFile (watchedAncestorId);"),
		// version = 6
		new SQLChanges("CREATE INDEX size_name ON RemoteFile (serversize, name, isDeleted, remoteid);" +
						"CREATE TABLE Playlist (" +
						"id                INTEGER PRIMARY KEY AUTOINCREMENT, " + // just an ID, not too useful
						"name              TEXT, " +
						"state             INTEGER, " +
						"internalTracks    BLOB, " +
						"internalRawTracks BLOB, " +
						"serverid          INTEGER);"),
						
		// version = 7
		new SQLChanges("ALTER TABLE SpecialFileOp ADD additionalInfoInternal BLOB;"),
		// version = 8
		new SQLChanges(
						"DROP INDEX IF EXISTS is_local_changed;" +
						"DROP INDEX IF EXISTS files_to_upload;" +
						"DROP INDEX IF EXISTS all_files_to_upload;" +
						"CREATE INDEX all_files_to_upload on RemoteFile (isLocalChanged, isDir, isDeleted, nextUploadTime);"),
		// version = 9
		new SQLChanges("ALTER TABLE Playlist ADD deleted INTEGER default 0;"),
		
		// Clearing out old playlists
		// version = 10
		new SQLChanges("DELETE FROM Playlist;"),
		
		// Force all local changed, local content changed files
		// that are not directories and have earlier remote_id to be
		// uploaded again
		// version = 11
		new SQLChanges(
						"UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isDir=0 AND isLocalContentChanged=0 AND remoteid <= 0;"),
		// version = 12
		new SQLChanges(
						"UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isDir=0 AND isLocalContentChanged=0 AND remoteid <= 0;"),

													
		// Force all directories to be uploaded again
		// version = 13
		new SQLChanges("UPDATE remotefile SET isLocalChanged=1 WHERE isDir=1 AND isLocalChanged=0 AND remoteid <= 0;"),
		
		// Add a table to keep track of Native Extended Attributes
		// version = 14
		new SQLChanges("CREATE TABLE IF NOT EXISTS NativeExtAttrs (" +
						"id                INTEGER PRIMARY KEY AUTOINCREMENT," +
						"fileId            INTEGER, " +
						"extAttrInternal   BLOB);"),

		// Force all files that have earlier remote id
		// to be uploaded again
		// version = 15
		new SQLChanges("UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 WHERE isDir=0 AND isLocalChanged=0 AND isDeleted=0 AND remoteId=-3;"),
		
		// Add a recent files table to support various operations
		// version = 16
		new SQLChanges("DROP TABLE IF EXISTS NotificationHistoryItem;" +
						"CREATE TABLE IF NOT EXISTS RecentFile (" +
						"id\t          INTEGER PRIMARY KEY AUTOINCREMENT," +
						"fileId       INTEGER," +
						"lastModified INTEGER);" +
						"CREATE INDEX recent_file_index_on_file_id on RecentFile (fileId);" +
						"CREATE INDEX recent_file_index_on_last_modified on RecentFile (lastModified);"),
		
		// Add a virgaVersion field.
		// version = 17
		new SQLChanges("ALTER TABLE Version ADD virgaVersion INTEGER DEFAULT 0;") 
	};
	
	/**
	 * Numbered like the master list, but tracked by its own virga version. The ";" entries only
	 * hold a slot so later indexes keep their version numbers; they split into empty pieces that
	 * runMigrations skips. The timestamps below are computed once, in seconds, when this class
	 * loads, not when the statement runs: 1,700,000,123,456 ms becomes 1700000123. The rows
	 * inserted with id '0' are kept apart on purpose; version 21 excludes id '0' when marking rows
	 * dirty. The getDbId defaults in version 40 are also fixed at class load.
	 */
	private static final SQLChanges[] virgaSqlChanges = {
		// Virga specific tables that act on LocalServerFile table
		// version = 1
		new SQLChanges("ALTER TABLE RemoteFile ADD serverId INTEGER;" +
						"CREATE TABLE IF NOT EXISTS LocalServerFile ( " +
						"id                INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"name              TEXT, " +
						"parentId          INTEGER, " +
						"lastModified      INTEGER, " +
						"size              INTEGER, " +
						"digest            TEXT, " +
						"isDir             INTEGER, " +
						"writable          INTEGER, " +
						"tempFile          TEXT, " +
						"isUpdating        INTEGER, " +
						"watchedAncestorId INTEGER, " +
						"CONSTRAINT LSF_parentID_name UNIQUE(parentId, name)); " +
						
						// Insert FS root node - LocalServerFile.RootID
						"INSERT INTO LocalServerFile VALUES (0, null, -1, 0, 0, null, 1, 0, null, 0, -2);" +
						"CREATE TABLE IF NOT EXISTS LocalServerWatchInfo (" +
						"id           INTEGER PRIMARY KEY AUTOINCREMENT," +
						"lsfId        INTEGER," +
						"cachePath    TEXT," +
						"CONSTRAINT unique_folder_id  UNIQUE (lsfId));"),
						

		// version = 2
		new SQLChanges("ALTER TABLE RemoteFile ADD lastFetched INTEGER;"),

		// version = 3
		new SQLChanges(
						"CREATE TABLE IF NOT EXISTS LocalServerMusicMetadata (" +
						"id               INTEGER PRIMARY KEY AUTOINCREMENT," +
						"fileID           INTEGER," +
						"lastModified     INTEGER," +
						"lastFileModified INTEGER," +
						"deleted          BOOLEAN," +
						"title            TEXT," +
						"album            TEXT," +
						"artist           TEXT," +
						"albumArtist      TEXT," +
						"genre            TEXT," +
						"year             INTEGER," +
						"track            INTEGER," +
						"disk             INTEGER," +
						"songLength       INTEGER," +
						"hasAlbumArt      BOOLEAN," +
						"drm              BOOLEAN," +
						"CONSTRAINT LSMusicMetadata_unique_fid UNIQUE (fileID));"),
		
		// Indices:
		//    - last modified
		//    - deleted
		
		// version = 4
		new SQLChanges("CREATE INDEX IF NOT EXISTS lsf_music_last_modified ON LocalServerMusicMetadata (lastModified);"),
		
		// version = 5
		new SQLChanges("CREATE INDEX IF NOT EXISTS lsf_music_deleted ON LocalServerMusicMetadata(deleted);"),
		
		
		// version = 6
		new SQLChanges("CREATE INDEX uploaded_files_with_server_id on RemoteFile (isLocalChanged, serverid);"),
		
		// version = 7 {reserve}
		new SQLChanges(";"),
		
		// version = 8
		new SQLChanges("ALTER TABLE LocalServerMusicMetadata ADD bitrate INTEGER;"),


		
		// Indices:
		//    - last modified
		//    - length
		//    - root
		// version = 9
		new SQLChanges("CREATE TABLE IF NOT EXISTS LocalServerVideoMetadata (" +
						"id               INTEGER PRIMARY KEY AUTOINCREMENT," +
						"fileID           INTEGER," +
						"lastModified     INTEGER," +
						"lastFileModified INTEGER," +
						"isRoot           BOOLEAN," +
						"width            INTEGER," +
						"height           INTEGER," +
						"length           DOUBLE," +
						"CONSTRAINT lsf_video_unique_fid UNIQUE (fileID));" +
						"CREATE INDEX IF NOT EXISTS lsf_video_last_modified ON LocalServerVideoMetadata (lastModified);" +
						"CREATE INDEX IF NOT EXISTS lsf_video_length ON LocalServerVideoMetadata (length);" +
						"CREATE INDEX IF NOT EXISTS lsf_video_is_root ON LocalServerVideoMetadata (isRoot);"),

		// {frame rate double, formats text} version = 10
		new SQLChanges("ALTER TABLE LocalServerVideoMetadata ADD frameRate DOUBLE;" +
						"ALTER TABLE LocalServerVideoMetadata ADD formats TEXT;"),

		// id
		// lastModified
		// persistentID
		// name
		// deleted
		// playlistRaw
		// version = 11
		new SQLChanges(
						"CREATE TABLE IF NOT EXISTS LocalServerMusicPlaylist (" +
						"id               INTEGER PRIMARY KEY AUTOINCREMENT," +
						"lastModified     INTEGER," +
						"persistentID     TEXT," +
						"name             TEXT," +	
						"deleted          BOOLEAN," +
						"playlistRaw      BLOB," +
						"CONSTRAINT lsf_playlist_id UNIQUE (persistentID));" +
						
						"CREATE TABLE IF NOT EXISTS PersistentMusicID (" +
						"id               INTEGER PRIMARY KEY AUTOINCREMENT," +
						"lastModified     INTEGER," +
						"persistentID     TEXT," +
						"path             TEXT," +	
						"trackID          INTEGER," +	
						"CONSTRAINT itunes_music_id UNIQUE (persistentID));" + 
						
						"CREATE INDEX IF NOT EXISTS lsf_playlist_last_modified ON LocalServerMusicPlaylist (lastModified);" + 
						"CREATE INDEX IF NOT EXISTS itunes_id_last_modified ON PersistentMusicID (lastModified);" + 
						"CREATE INDEX IF NOT EXISTS itunes_id_track_id ON PersistentMusicID (trackID);" +
						"CREATE INDEX IF NOT EXISTS itunes_id_path ON PersistentMusicID (path);"),


		// {album indices} version = 12
		new SQLChanges("CREATE INDEX IF NOT EXISTS lsf_music_compilation_album ON LocalServerMusicMetadata (albumArtist, album);" +
						"CREATE INDEX IF NOT EXISTS lsf_music_album ON LocalServerMusicMetadata (artist, album);"),

		// version = 13 {reserve}
		new SQLChanges(";"),
		
		// fileSize
		// version = 14
		new SQLChanges("ALTER TABLE LocalServerMusicMetadata ADD fileSize INTEGER;" +
						"ALTER TABLE LocalServerVideoMetadata ADD fileSize INTEGER;"),

		// Insert "zombie" row for future deletion uses.
		// version = 15
		new SQLChanges("INSERT INTO LocalServerMusicMetadata (id, lastModified) VALUES('0','" + (System.currentTimeMillis() / 1000) + "');"),
		
		// adding lastDataModified
		// version = 16
		new SQLChanges("DELETE FROM LocalServerMusicPlaylist;" +
						"ALTER TABLE LocalServerMusicPlaylist ADD lastDataModified INTEGER;"),
		// version = 17 {reserve}
		new SQLChanges(";"),
		
		// dirty, checksum
		// version = 18
		new SQLChanges("ALTER TABLE LocalServerMusicMetadata ADD dirty BOOLEAN;" +
						"ALTER TABLE LocalServerVideoMetadata ADD dirty BOOLEAN;" +
						"ALTER TABLE LocalServerMusicMetadata ADD checksum TEXT;"),

		// version = 19 {reserve}
		new SQLChanges(";"),
		
		// version = 20 {reserve}
		new SQLChanges(";"),
		
		// version = 21
		new SQLChanges("UPDATE LocalServerMusicMetadata SET dirty = 1 WHERE id != '0' AND deleted = 0;"),
		
		// videoStreamId, audioStreamIds, audioStreamNames, subtitleStreamIds, subtitleStreamNames
		// version = 22
		new SQLChanges("ALTER TABLE LocalServerVideoMetadata ADD videoStreamId TEXT;" +
				   	   "ALTER TABLE LocalServerVideoMetadata ADD audioStreamIds TEXT;" +
						"ALTER TABLE LocalServerVideoMetadata ADD audioStreamNames TEXT;" +
						"ALTER TABLE LocalServerVideoMetadata ADD subtitleStreamIds TEXT;" +
						"ALTER TABLE LocalServerVideoMetadata ADD subtitleStreamNames TEXT;"),
						
		// version = 23 {reserve}
		new SQLChanges(";"),

		// version = 24
		new SQLChanges("ALTER TABLE LocalServerVideoMetadata ADD deleted BOOLEAN DEFAULT 0;" +
				   "CREATE INDEX IF NOT EXISTS lsf_video_deleted ON LocalServerVideoMetadata (deleted);"),
		// version = 25 {reserve}
		new SQLChanges(";"),
		
		// version = 26 {reserve}
		new SQLChanges(";"),
		
		// version = 27
		new SQLChanges("CREATE TABLE IF NOT EXISTS LocalServerPhotoMetadata (" +
						"id               INTEGER PRIMARY KEY AUTOINCREMENT," +
						"fileID           INTEGER," +
						"lastModified     INTEGER," +
						"lastFileModified INTEGER," +
						"deleted          BOOLEAN," +
						"mimeType         TEXT," +
						"latitude         TEXT," +
						"longitude        TEXT," +
						"altitude         TEXT," +
						"author           TEXT," +
						"height           INTEGER," +
						"width            INTEGER," +
						"orientation      INTEGER," +
						"dateTaken        INTEGER," +
						"fileSize         INTEGER," +
						"dirty            BOOLEAN," +
						"CONSTRAINT LSPhotoMetadata_unique_fid UNIQUE (fileID));"),
						
		// version = 28
		new SQLChanges("CREATE INDEX IF NOT EXISTS lsf_photo_modified ON LocalServerPhotoMetadata (lastModified);" +
						"CREATE INDEX IF NOT EXISTS lsf_photo_deleted ON LocalServerPhotoMetadata (deleted);"),
		
		// version = 29
		new SQLChanges("INSERT INTO LocalServerPhotoMetadata (id, lastModified) VALUES('0','" + (System.currentTimeMillis() / 1000) + "');"),
		
		// version = 30
		new SQLChanges("CREATE TABLE IF NOT EXISTS LocalServerPhotoAlbum (" +
						"id               INTEGER PRIMARY KEY AUTOINCREMENT," +
						"name             STRING," +
						"fileID           INTEGER," +
						"isFolderAlbum    BOOLEAN," +
						"lastModified     INTEGER," +
						"deleted          BOOLEAN);" +
						"CREATE INDEX IF NOT EXISTS lsf_photo_album_file ON LocalServerPhotoAlbum (fileId);"),
		// version = 31 {undefined}
		new SQLChanges(";"),
		// version = 32 {undefined}
		new SQLChanges(";"),
		
		// version = 33
		new SQLChanges("ALTER TABLE LocalServerPhotoMetadata ADD cameraMake  STRING;" +
							"ALTER TABLE LocalServerPhotoMetadata ADD cameraModel STRING;"),
		
		// version = 34 {undefined}
		new SQLChanges(";"),
		
		// fileID, fileSize, isLeaf, lastModified, lastFileModified, dirty, deleted
		// version = 35
		new SQLChanges("CREATE TABLE IF NOT EXISTS LocalServerCombinedAggregateMetadata (" +
						"id               INTEGER PRIMARY KEY AUTOINCREMENT," +
						"fileID           INTEGER," +
						"fileSize         INTEGER," +
						"lastModified     INTEGER," +
						"lastFileModified INTEGER," +
						"dirty            BOOLEAN," +
						"deleted          BOOLEAN," +
						"isRoot           BOOLEAN," +
						"isLeaf           BOOLEAN," +
						"CONSTRAINT lsf_combined_aggr_unique_fid UNIQUE (fileID));" +
						
						"CREATE INDEX IF NOT EXISTS lsf_combined_aggr_last_modified ON LocalServerCombinedAggregateMetadata (lastModified);" +
						"CREATE INDEX IF NOT EXISTS lsf_combined_aggr_is_leaf ON LocalServerCombinedAggregateMetadata (isLeaf);" + 
						"CREATE INDEX IF NOT EXISTS lsf_combined_aggr_is_root ON LocalServerCombinedAggregateMetadata (isRoot);"),
		// version = 36 {undefined}
		new SQLChanges(";"),
		
		// version = 37 {undefined}
		new SQLChanges(";"),
		
		// version = 38
		new SQLChanges("DELETE FROM LocalServerVideoMetadata;" +
						"DELETE FROM LocalServerCombinedAggregateMetadata;" +
						"INSERT INTO LocalServerVideoMetadata (id, lastModified) VALUES('0','" + (System.currentTimeMillis() / 1000) + "');"),
		
		// version = 39 {undefined}
		new SQLChanges(";"),
		
		// applicationID, applicationAlbumID, typeID, hasCoverImage, eventStart, eventEnd, lastDataModified
		// version = 40
		new SQLChanges("ALTER TABLE LocalServerPhotoAlbum ADD applicationID      INTEGER DEFAULT " + LocalServerPhotoAlbum.Application.Folder.getDbId() + ";" + 
							"ALTER TABLE LocalServerPhotoAlbum ADD applicationAlbumID TEXT;" + 
							"ALTER TABLE LocalServerPhotoAlbum ADD typeID             INTEGER DEFAULT " + LocalServerPhotoAlbum.Type.Unknown.getDbId() + ";" + 
							"ALTER TABLE LocalServerPhotoAlbum ADD hasCoverImage      BOOLEAN;" + 
							"ALTER TABLE LocalServerPhotoAlbum ADD eventStart         INTEGER DEFAULT 0;" + 
							"ALTER TABLE LocalServerPhotoAlbum ADD eventEnd           INTEGER DEFAULT 0;" +
							"ALTER TABLE LocalServerPhotoAlbum ADD lastDataModified   INTEGER;" +
							"CREATE UNIQUE INDEX IF NOT EXISTS app_album_id " + 
							"ON LocalServerPhotoAlbum (applicationID, applicationAlbumID);" + 
							"CREATE INDEX IF NOT EXISTS app_album_data_modified " + 
							"ON LocalServerPhotoAlbum (lastDataModified);" + 
							"CREATE INDEX IF NOT EXISTS app_album_last_modified " + 
							"ON LocalServerPhotoAlbum (lastModified);" + 
							"CREATE TABLE IF NOT EXISTS ApplicationMedia (" + 
							"id                     INTEGER PRIMARY KEY AUTOINCREMENT," + 
							"applicationID          INTEGER," + 
							"applicationMediaID     TEXT," + 
							"path                   TEXT," + 
							"lastModified           INTEGER" + 
							");" + 
							"CREATE UNIQUE INDEX IF NOT EXISTS app_media_id " + 
							"ON ApplicationMedia (applicationID, applicationMediaID);" + 
							"CREATE INDEX IF NOT EXISTS app_media_path " + 
							"ON ApplicationMedia (path);" + 
							"CREATE INDEX IF NOT EXISTS app_media_last_modified " +
							"ON ApplicationMedia (lastModified);" + 
							"CREATE TABLE IF NOT EXISTS ApplicationAlbumMembers (" + 
							"id           INTEGER PRIMARY KEY AUTOINCREMENT," + 
							"albumID      INTEGER," + 
							"mediaID      INTEGER" + 
							");" + 
							"CREATE INDEX IF NOT EXISTS album_members_album_id " + 
							"ON ApplicationAlbumMembers (albumID);" + 
							"CREATE INDEX IF NOT EXISTS album_members_media_id " + 
							"ON ApplicationAlbumMembers (mediaID);"),

		// lastDataModified
		// version = 41
		new SQLChanges("ALTER TABLE ApplicationMedia ADD lastDataModified INTEGER;" + 
							"CREATE INDEX IF NOT EXISTS app_media_data_modified " + 
							"ON ApplicationMedia (lastDataModified);" + 
							"UPDATE ApplicationMedia SET lastDataModified = lastModified;"),
		// version = 42
		new SQLChanges("CREATE TABLE IF NOT EXISTS ApplicationDirectory (" + 
							"id               INTEGER PRIMARY KEY AUTOINCREMENT," + 
							"path             TEXT," + 
							"lastModified     INTEGER);" + 
							"CREATE UNIQUE INDEX IF NOT EXISTS app_directory_path " + 
							"ON ApplicationDirectory (path);" + 
							"CREATE INDEX IF NOT EXISTS app_directory_last_modified " + 
							"ON ApplicationDirectory (lastModified);"),
		// version = 43
		new SQLChanges("DELETE FROM LocalServerCombinedAggregateMetadata WHERE fileID in (SELECT fileID FROM LocalServerPhotoMetadata WHERE fileID > 0);" +
							"DELETE FROM LocalServerPhotoMetadata;" + 
							"DELETE FROM LocalServerPhotoAlbum;" + 
							"INSERT INTO LocalServerPhotoMetadata (id, lastModified) VALUES('0','" + (System.currentTimeMillis() / 1000) + "');"),
		// version = 44
		new SQLChanges(";"),
		// version = 45
		new SQLChanges("UPDATE LocalServerPhotoAlbum SET lastDataModified = " + (System.currentTimeMillis() / 1000) + ", " + 
							"    lastModified = " + (System.currentTimeMillis() / 1000) + " WHERE isFolderAlbum = 0 AND deleted = 0;"),
		// version = 46
		new SQLChanges(";"),
		// version = 47
		new SQLChanges("UPDATE LocalServerPhotoMetadata SET dirty = 1;")
	};
	
	/**
	 * These are appended after the pending entries on every migration run, even when no entry is
	 * pending. In SQLite, synchronous = 0 stops waiting for writes to reach the disk. locking_mode
	 * = EXCLUSIVE keeps the file locked by this connection once it has read or written it.
	 */
	private static final SQLChanges[] constantSQLChanges = {
		// Turns off the synchronous writing of data to the disk.
		new SQLChanges("PRAGMA synchronous = 0;"),
		
		// Locks the DB so it can't be read or written to once a connection has
		// been made.
		new SQLChanges("PRAGMA locking_mode = EXCLUSIVE;")
	};
	
	/**
	 * Equals the number of master entries, which is the version stored after a run. Adding an
	 * entry raises it by one, so existing databases run just that entry.
	 */
	public static int LATEST_MASTER_VERSION = masterSqlChanges.length;
	public static int LATEST_VIRGA_VERSION = virgaSqlChanges.length;

	public static int BAD_VIRGA_VERSION = 45;
	
	public static Log log = LogFactory.getLog(Migration.class);

	public static void runInitialSetup() {
		// String.split drops the trailing empty piece after the final ";". Each statement is
		// prepared and run on its own; a failure is logged and the rest still run.
		String[] setupChanges = baseChanges.split("\\;");
		for (String sql : setupChanges)
		{
			try {
				PreparedStatement ps = DBServer.getInstance().getConnection().prepareStatement(sql);
				try {
					ps.execute();
				} finally {
					ps.close();
				}
			} catch (SQLException sqle) {
				log.error("Could not run base change: " + sql, sqle);
			}
		}
	}

	/**
	 * Applies every pending step and returns whether the sync state was reset. The order is:
	 * optional dialog, all SQL, refetch reset, code migrators, version save, dialog close.
	 */
	public static boolean runMigrations() {
		boolean refetchData = false;
		Version currentVersion = Version.getCurrentVersion();
		boolean needUI = needToShowUI(currentVersion);
		if (needUI) {
			// syncExec waits for the UI thread, so md is assigned before the loop below uses it.
			ZumoUI.syncExec(new SafeRunnable() {
				@Override
				public void safeRun() {
					md = new MigrationDialog();
					md.open();
				}
			});
		}
		String sql = getSQL(currentVersion);
		String[] toChange = sql.split("\\;");
		try {
			long numChanges = toChange.length;
			long currentChange = 0;

			for (String curChange : toChange)
			{
				try {
					if (needUI) {
						// Long arithmetic keeps currentChange * MAX_PROGRESS from overflowing an
						// int. The value is taken before the statement runs, so with 8 pieces the
						// first reports 0 and the fifth reports MAX_PROGRESS / 2. The full value
						// is set only after the loop. Empty pieces still advance the counter.
						md.setSelection((int)(currentChange * MigrationDialog.MAX_PROGRESS / numChanges));
						currentChange++;
					}
					if (curChange.length() == 0)
						continue;

					PreparedStatement ps = DBServer.getInstance().getConnection().prepareStatement(curChange);
					try {
						ps.execute();
					} finally {
						ps.close();
					}
				} catch (SQLException sqle) {
					log.error("Error executing sql statement: " + curChange, sqle);
					//not going to kick user out of the app, just a warning.
				}
			}

			if (needUI) {
				md.setSelection(MigrationDialog.MAX_PROGRESS);
			}

			// If any pending entry was built with refetchData set, lastSynced becomes 0, which
			// makes the next sync start from scratch.
			refetchData = needReloadData(currentVersion);
			if (refetchData) {
				SyncInfo si = SyncInfo.getInstance();
				si.setLastSynced(0);
				si.save();
			}

			// Code migrators run after all SQL, so each one sees the final schema of every pending
			// version. They run in the same master-then-virga order as the SQL.
			runCode(currentVersion, md);

			// Versions are saved only after all SQL and every code migrator has run. If the
			// process stops earlier, or a migrator throws out of runCode, nothing is saved and the
			// same pending entries run again on the next start. Entries therefore have to tolerate
			// being run twice. A failed SQL statement, by contrast, is only logged and the version
			// still moves past it, so that statement is never retried.
			currentVersion.setVersion(LATEST_MASTER_VERSION);
			// The virga version only advances in the virga app. A database used by the other app
			// keeps its old virga version and gets every pending virga entry if the virga app
			// opens it later.
			if (AppSettings.isVirgaApp()) {
				currentVersion.setVirgaVersion(LATEST_VIRGA_VERSION);
			}
			if (!currentVersion.save()) {
				log.error("Could not save version info");
			}

			return refetchData;

		} finally {
			// The dialog is closed in finally, so it also closes when a migrator throws. Closing
			// it is posted to the UI thread without waiting.
			if (md != null) {
				ZumoUI.asyncExec(new SafeRunnable() {
					@Override
					public void safeRun() {
						md.close();
					}
				});
			}
		}
	}


	private static String getSQL(Version v) {
		int masterVersion = v.getVersion();
		// Zero is taken to mean that we have to run through all of the updates.
		if (masterVersion == Version.NO_VERSION) {
			masterVersion = 0;
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Add in the Master SQL changes
		for (int i = masterVersion; i < LATEST_MASTER_VERSION; i++)
		{
			sb.append(masterSqlChanges[i].getChanges());
		}
		
		// Add in the Virga changes
		if (AppSettings.isVirgaApp()) {
			// Virga SQL comes after all master SQL. Among other things, master entry 17 adds the
			// virgaVersion column to Version.
			int virgaVersion = v.getVirgaVersion();
			for (int i = virgaVersion; i < LATEST_VIRGA_VERSION; i++)
			{
				sb.append(virgaSqlChanges[i].getChanges());
			}
		}
		
		// Add in the constant changes at the end.
		for (int i = 0; i < constantSQLChanges.length; i++)
		{
			sb.append(constantSQLChanges[i].getChanges());
		}
		return sb.toString();
	}

	/**
	 * A database with no version was just created, so there is no synced data to reset. Otherwise
	 * the result is true if any pending master entry, or any pending virga entry in the virga app,
	 * asks for a refetch.
	 */
	private static boolean needReloadData(Version v) {
		int currentVersion = v.getVersion();
		// If there is no version then there is nothing to refetch.
		if (currentVersion == Version.NO_VERSION) {
			return false;
		}
		for (int i = v.getVersion(); i < LATEST_MASTER_VERSION; i++)
		{
			if (masterSqlChanges[i].getRefetchData()) {
				return true;
			}
		}
		
		if (AppSettings.isVirgaApp()) {
			for (int i = v.getVirgaVersion(); i < LATEST_VIRGA_VERSION; i++)
			{
				if (virgaSqlChanges[i].getRefetchData()) {
					return true;
				}
			}
		}
		return false;
	}

	private static void runCode(Version v, MigrationDialog md) {
		Version curVersion = v;
		int masterVersion = curVersion.getVersion();
		// Zero is taken to mean that we have to run through all of the updates.
		if (masterVersion == Version.NO_VERSION) {
			masterVersion = 0;
		}
		
		// Run through the master updates first.
		for (int i = masterVersion; i < LATEST_MASTER_VERSION; i++)
		{
			runCode(masterSqlChanges[i].getCode());
		}
		
		if (AppSettings.isVirgaApp()) {
			// Once the master updates have been run we can run the virga updates.
			int virgaVersion = curVersion.getVirgaVersion();
			for (int i = virgaVersion; i < LATEST_VIRGA_VERSION; i++)
			{
				runCode(virgaSqlChanges[i].getCode());
			}	
		}
		
	}

	/**
	 * A null migrator means the entry has SQL only. While a migrator runs, the dialog shows its
	 * title and receives its progress.
	 */
	private static void runCode(CodeMigrator cm){
		if (cm != null) {
			if (md != null) {
				md.setText(cm.getMigrationTitle());
				cm.addProgressListener(md);
			}
			// Each migrator runs in its own transaction, and finishTransaction sits in finally so
			// the transaction closes even when run throws. The exception is not caught here, so it
			// stops the remaining migrators and the version save in runMigrations.
			DBServer.getInstance().startTransaction();
			try {
				cm.run();
			} finally {
				DBServer.getInstance().finishTransaction();
			}
			if (md != null) {
				cm.removeProgressListener(md);
			}
		}
	}

	/**
	 * No dialog is shown on a database with no version. Otherwise it is shown if any pending
	 * master or virga entry was built with needUI set.
	 */
	private static boolean needToShowUI(Version version) {
		// Don't show during an initial run.
		if (version.getVersion() == Version.NO_VERSION) {
			return false;
		}

		// Master updates.
		for (int i = version.getVersion(); i < LATEST_MASTER_VERSION; i++)
		{
			if (masterSqlChanges[i].getNeedUI()) {
				return true;
			}
		}
		
		// Virga updates.
		for (int i = version.getVirgaVersion(); i < LATEST_VIRGA_VERSION; i++)
		{
			if (virgaSqlChanges[i].getNeedUI()) {
				return true;
			}
		}
		
		return false;
	}

}

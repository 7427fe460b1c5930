/*
 * Keeps per-file media metadata rows in the database and maintains the tree of directory
 * ("aggregating") rows that group them. Each FileCategory maps to one metadata class and to a
 * table of SQL statements, and a category with no class or statement quietly gets null, zero or an
 * empty list. Writes pass through updateMetadata and deleteMetadata, which on success push a
 * category update and then call aggregate on the file's parent directory. aggregate decides
 * whether that directory needs its own row, hands any change to an AggregationTransaction, and
 * climbs to the next parent when the change succeeded. startup runs once: it runs the transaction
 * start-up operations, repairs parent counts and registers the periodic library and exclusion
 * refreshes, whose readers call back into the save methods here.
 */
package com.elrador.local.server.metadata;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.combined.LocalServerCombinedAggregateMetadata;
import com.elrador.local.server.metadata.music.LocalServerMusicMetadata;
import com.elrador.local.server.metadata.music.LocalServerMusicPlaylist;
import com.elrador.local.server.metadata.music.PersistentMusicID;
import com.elrador.local.server.metadata.photo.ApplicationDirectory;
import com.elrador.local.server.metadata.photo.ApplicationMedia;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;
import com.elrador.local.server.metadata.photo.LocalServerPhotoMetadata;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.local.server.pushnotifications.MetadataUpdatesPushNotification;
import com.elrador.util.Dimensions;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.ITunesPlaylistReaderDelegate;
import com.elrador.util.xml.photo.IPhotoAlbumReader;
import com.elrador.util.xml.photo.PhotoAlbumReaderDelegate;
import com.elrador.util.xml.photo.PicasaAlbumReader;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import net.sf.zalbetec.annotations.NoTable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Implements both reader delegate interfaces, so the readers' parse calls write tracks, playlists,
 * albums and media through this one shared instance. The periodic runnables reach it through
 * getInstance rather than through a captured reference.
 */
public class LocalServerMetadataService implements ITunesPlaylistReaderDelegate, PhotoAlbumReaderDelegate {
    private static final Log log = LogFactory.getLog(LocalServerMetadataService.class.getName());
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one set of sync times
     * and one startup flag.
     */
    private static LocalServerMetadataService instance = null;
    /**
     * lsfService turns stored file ids back into LocalServerFile objects; a null result is treated
     * throughout as a file that no longer exists.
     */
    private LocalServerFileService           lsfService            = LocalServerFileService.getInstance();
    private MetadataUpdatesPushNotification metadataPush          = MetadataUpdatesPushNotification.getInstance();

    /**
     * Each refresh method synchronizes on its own reader, so a periodic refresh and a forced
     * refresh of the same library cannot parse at the same time.
     */
    private ITunesPlaylistReader            iTunesReader          = ITunesPlaylistReader.getInstance();
    private IPhotoAlbumReader               iPhotoReader          = IPhotoAlbumReader.getInstance();
    private PicasaAlbumReader               picasaReader          = PicasaAlbumReader.getInstance();

    /**
     * Last change timestamps reported by the readers. They start at zero and are passed to
     * hasChanges, so each refresh method only parses again once its reader reports something
     * newer.
     */
    private long                            iTunesSyncTime        = 0;
    private long                            iPhotoSyncTime        = 0;
    private long                            picasaSyncTime        = 0;
                                                                  
    /**
     * Cleared by the first startup call, which makes startup a one-time operation even when it is
     * called more than once.
     */
    private boolean                         initialStartup        = true;

    /**
     * Millisecond intervals handed to RunnableManager.registerRunnable: 1000*60*4 = 240000 for the
     * playlist refresh, 60000 for each of the two photo album refreshes, and 30000 for the folder
     * exclusion scan.
     */
    private static final long ITUNES_SYNC_PERIOD = 1000L * 60L * 4L; // 4 minutes
    private static final long PHOTO_SYNC_PERIOD = 1000L * 60L; // 1 minute
    private static final long FOLDER_ALBUM_EXCLUSION_SCAN_PERIOD = 1000L * 30L; // 30 seconds

    /**
     * Per-category lookup tables behind getMetadataSQL. A key missing from a table yields null,
     * which callers read as "not supported for this category": music and photo have no root, child
     * or parent-fix statements, so tree queries and the start-up repair do nothing for them.
     */
    private static final Map<MetadataSQL, SQL> musicSQL = new HashMap<MetadataSQL, SQL>() {
        {
            put(MetadataSQL.FIND_BY_ID, SQL.GET_LOCAL_SERVER_MUSIC_FIND_BY_ID);
            put(MetadataSQL.FIND_BY_LSF, SQL.GET_LOCAL_SERVER_MUSIC_FIND_BY_LSF);
            put(MetadataSQL.CHANGED, SQL.GET_LOCAL_SERVER_MUSIC_CHANGED);
            put(MetadataSQL.CHANGED_LIMIT, SQL.GET_LOCAL_SERVER_MUSIC_CHANGED_LIMIT);
            put(MetadataSQL.CHANGED_INITIAL_SYNC, SQL.GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC);
            put(MetadataSQL.CHANGED_INITIAL_SYNC_LIMIT,
                    SQL.GET_LOCAL_SERVER_MUSIC_CHANGED_INITIAL_SYNC_LIMIT);
            put(MetadataSQL.COUNT, SQL.COUNT_LOCAL_SERVER_MUSIC);
            put(MetadataSQL.MARK_DIRTY_BY_LSF, SQL.MARK_DIRTY_BY_LSF_MUSIC);
        }
    };

    /**
     * Video carries the full set of tree statements (root, child, first-children, counts, marking
     * and the parent-fix sequence), so it is one of the categories whose directories get rows of
     * their own.
     */
    private static final Map<MetadataSQL, SQL> videoSQL = new HashMap<MetadataSQL, SQL>() {
        {
            put(MetadataSQL.FIND_BY_ID, SQL.GET_LOCAL_SERVER_VIDEO_FIND_BY_ID);
            put(MetadataSQL.FIND_BY_LSF, SQL.GET_LOCAL_SERVER_VIDEO_FIND_BY_LSF);
            put(MetadataSQL.FIND_ROOT_NODES, SQL.GET_LOCAL_SERVER_VIDEO_FIND_ROOT_NODES);
            put(MetadataSQL.FIND_CHILD_NODES, SQL.GET_LOCAL_SERVER_VIDEO_FIND_CHILD_NODES);
            put(MetadataSQL.FIND_FIRST_CHILDREN_NODE,
                    SQL.GET_LOCAL_SERVER_VIDEO_FIND_FIRST_CHILDREN_NODE);
            put(MetadataSQL.CHANGED, SQL.GET_LOCAL_SERVER_VIDEO_CHANGED);
            put(MetadataSQL.CHANGED_LIMIT, SQL.GET_LOCAL_SERVER_VIDEO_CHANGED_LIMIT);
            put(MetadataSQL.CHANGED_INITIAL_SYNC,
                    SQL.GET_LOCAL_SERVER_VIDEO_CHANGED_INITIAL_SYNC);
            put(MetadataSQL.CHANGED_INITIAL_SYNC_LIMIT,
                    SQL.GET_LOCAL_SERVER_VIDEO_CHANGED_INITIAL_SYNC_LIMIT);
            put(MetadataSQL.COUNT, SQL.COUNT_LOCAL_SERVER_VIDEO);
            put(MetadataSQL.COUNT_CHILDREN, SQL.COUNT_LOCAL_SERVER_VIDEO_CHILDREN);
            put(MetadataSQL.MARK_CHILD_ROOT, SQL.UPDATE_LOCAL_SERVER_VIDEO_MARK_CHILD_ROOT);
            put(MetadataSQL.CLEANUP_PARENT_FIX_COUNT,
                    SQL.CLEANUP_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT);
            put(MetadataSQL.PREP_PARENT_FIX_COUNT,
                    SQL.PREPARE_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT);
            put(MetadataSQL.RUN_PARENT_FIX_COUNT, SQL.RUN_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT);
            put(MetadataSQL.PARENT_FIX_COUNT, SQL.GET_LOCAL_SERVER_VIDEO_PARENT_FIX_COUNT);
            put(MetadataSQL.MARK_DIRTY_BY_LSF, SQL.MARK_DIRTY_BY_LSF_VIDEO);
        }
    };

    private static final Map<MetadataSQL, SQL> photoSQL = new HashMap<MetadataSQL, SQL>() {
        {
            put(MetadataSQL.FIND_BY_ID, SQL.GET_LOCAL_SERVER_PHOTOS_FIND_BY_ID);
            put(MetadataSQL.FIND_BY_LSF, SQL.GET_LOCAL_SERVER_PHOTOS_FIND_BY_LSF);
            put(MetadataSQL.CHANGED, SQL.GET_LOCAL_SERVER_PHOTOS_CHANGED);
            put(MetadataSQL.CHANGED_LIMIT, SQL.GET_LOCAL_SERVER_PHOTOS_CHANGED_LIMIT);
            put(MetadataSQL.CHANGED_INITIAL_SYNC,
                    SQL.GET_LOCAL_SERVER_PHOTOS_CHANGED_INITIAL_SYNC);
            put(MetadataSQL.CHANGED_INITIAL_SYNC_LIMIT,
                    SQL.GET_LOCAL_SERVER_PHOTOS_CHANGED_INITIAL_SYNC_LIMIT);
            put(MetadataSQL.COUNT, SQL.COUNT_LOCAL_SERVER_PHOTOS);
            put(MetadataSQL.MARK_DIRTY_BY_LSF, SQL.MARK_DIRTY_BY_LSF_PHOTO);
        }
    };

    /**
     * Combined aggregate has the tree statements but no CHANGED keys, so getChangedMetadata always
     * returns an empty list for it.
     */
    private static final Map<MetadataSQL, SQL> combinedAggregateSQL = new HashMap<MetadataSQL, SQL>() {
        {
            put(MetadataSQL.FIND_BY_ID, SQL.GET_LOCAL_SERVER_COMBINED_AGGR_FIND_BY_ID);
            put(MetadataSQL.FIND_BY_LSF, SQL.GET_LOCAL_SERVER_COMBINED_AGGR_FIND_BY_LSF);
            put(MetadataSQL.FIND_ROOT_NODES, SQL.GET_LOCAL_SERVER_COMBINED_AGGR_FIND_ROOT_NODES);
            put(MetadataSQL.FIND_CHILD_NODES, SQL.GET_LOCAL_SERVER_COMBINED_AGGR_FIND_CHILD_NODES);
            put(MetadataSQL.FIND_FIRST_CHILDREN_NODE,
                    SQL.GET_LOCAL_SERVER_COMBINED_AGGR_FIND_FIRST_CHILDREN_NODE);
            put(MetadataSQL.COUNT, SQL.COUNT_LOCAL_SERVER_COMBINED_AGGR);
            put(MetadataSQL.COUNT_CHILDREN, SQL.COUNT_LOCAL_SERVER_COMBINED_AGGR_CHILDREN);
            put(MetadataSQL.MARK_CHILD_ROOT, SQL.UPDATE_LOCAL_SERVER_COMBINED_AGGR_MARK_CHILD_ROOT);
            put(MetadataSQL.CLEANUP_PARENT_FIX_COUNT,
                    SQL.CLEANUP_LOCAL_SERVER_COMBINED_AGGR_PARENT_FIX_COUNT);
            put(MetadataSQL.PREP_PARENT_FIX_COUNT,
                    SQL.PREPARE_LOCAL_SERVER_COMBINED_AGGR_PARENT_FIX_COUNT);
            put(MetadataSQL.RUN_PARENT_FIX_COUNT,
                    SQL.RUN_LOCAL_SERVER_COMBINED_AGGR_PARENT_FIX_COUNT);
            put(MetadataSQL.PARENT_FIX_COUNT, SQL.GET_LOCAL_SERVER_COMBINED_AGGR_PARENT_FIX_COUNT);
            put(MetadataSQL.MARK_DIRTY_BY_LSF, SQL.MARK_DIRTY_BY_LSF_COMBINED_AGGR);
        }
    };

    /**
     * Logical operation keys. They are used only as keys into the four per-category tables through
     * getMetadataSQL.
     */
    private enum MetadataSQL {
        FIND_BY_ID, FIND_BY_LSF, FIND_ROOT_NODES, FIND_CHILD_NODES, FIND_FIRST_CHILDREN_NODE, CHANGED, CHANGED_LIMIT, CHANGED_INITIAL_SYNC, CHANGED_INITIAL_SYNC_LIMIT, COUNT, COUNT_CHILDREN, MARK_CHILD_ROOT, CLEANUP_PARENT_FIX_COUNT, PREP_PARENT_FIX_COUNT, RUN_PARENT_FIX_COUNT, PARENT_FIX_COUNT, MARK_DIRTY_BY_LSF
    }

    /**
     * Bean for the rows of the parent-fix-count query, read through DBServer.readList in
     * getParentFixCount and judged in startup to find directories whose rows or child root flags
     * disagree.
     */
    @NoTable
    public static class ParentCount {
        /**
         * parentID is the directory's file id and childCount its number of child rows. startup
         * compares isRootSum with childCount to see whether every child is marked root, and reads
         * a nonzero nodeID as the directory having a row of its own.
         */
        private long                   parentID;
        private long                   childCount;
        private long                   isRootSum;
        private long                   isDirSum;
        private long                   nodeID;
                                       
        /**
         * Cache for lsf(). It is package visible and is reloaded whenever its id no longer matches
         * parentID.
         */
        LocalServerFile                lsf = null;
                                       
        public long getParentID() {
            return parentID;
        }

        public void setParentID(long parentID) {
            this.parentID = parentID;
        }

        public long getChildCount() {
            return childCount;
        }

        public void setChildCount(long childCount) {
            this.childCount = childCount;
        }

        public long getIsRootSum() {
            return isRootSum;
        }

        public void setIsRootSum(long isRootSum) {
            this.isRootSum = isRootSum;
        }

        public long getIsDirSum() {
            return isDirSum;
        }

        public void setIsDirSum(long isDirSum) {
            this.isDirSum = isDirSum;
        }

        public long getNodeID() {
            return nodeID;
        }

        public void setNodeID(long nodeID) {
            this.nodeID = nodeID;
        }

        /**
         * True only for exactly one child that is not a directory: childCount 1 with isDirSum 0
         * gives true, while childCount 1 with isDirSum 1, or childCount 2, gives false.
         */
        public boolean childIsFile() {
            return childCount == 1 && isDirSum == 0;
        }

        /**
         * Synchronized, so concurrent callers share one cached lookup. When findById returns null,
         * the cache stays null and every later call repeats the lookup.
         */
        public synchronized LocalServerFile lsf() {
            if (lsf == null || lsf.getId() != getParentID()) {
                lsf = LocalServerFileService.getInstance().findById(getParentID(), false, false);
            }
            return lsf;
        }

        @Override
        public String toString() {
            return "nodeID=" + getNodeID() + ", childCount=" + getChildCount() + ", isRootSum="
                    + getIsRootSum() + ", Parent=" + lsf();
        }
    }

    private LocalServerMetadataService() {}

    /**
     * Synchronized so that two threads calling it first cannot build two instances.
     */
    public static synchronized LocalServerMetadataService getInstance() {
        if (instance == null)
            instance = new LocalServerMetadataService();
        return instance;
    }

    /*
     * =============================== Startup Operations ===============================
     */

    public String getITunesLibraryID() {
        // Returns null when no reader is present; the field itself comes from
        // ITunesPlaylistReader.getInstance.
        if (iTunesReader != null) {
            return iTunesReader.getITunesLibraryID();
        }

        return null;
    }

    /**
     * Synchronized together with the flag below, so concurrent or repeated calls do the work once.
     * The order is fixed: transaction start-up operations, then the consistency repair, then
     * runnable registration. Because registration comes last, no periodic refresh can be scheduled
     * before the repair has finished.
     */
    public synchronized void startup() {
        if (!initialStartup) {
            return;
        }
        initialStartup = false;
        MediaMetadataTransaction.performStartupOps();
        AggregationTransaction.performStartupOps();

        // Correct DB Consistencies
        for (FileCategory cat : FileCategory.values()) {

            // Empty for every category without a PARENT_FIX_COUNT statement, so the repair only
            // touches video and combined aggregate.
            List<ParentCount> parents = getParentFixCount(cat);

            for (ParentCount p : parents) {
                // Asks whether a directory with this many children in cat should hold a row of its
                // own; childIsFile lets one child that is a file count toward that.
                boolean shouldAggregate = FiletypeHandler.shouldAggregate(cat, p.getChildCount(),
                        p.childIsFile());

                // A directory that has a row (nodeID not 0) but no children left is dangling, for
                // example nodeID 42 with childCount 0, and is re-run through aggregate.
                if (p.getNodeID() != 0 && p.getChildCount() == 0) {
                    log.info("Correcting database - dangling folder: " + p);
                    aggregate(p.lsf(), cat, p.childIsFile());
                } else if (!shouldAggregate && p.getIsRootSum() != p.getChildCount()) {
                    // The directory should not be aggregated, yet not all of its children are
                    // marked root. For example, childCount 3 with isRootSum 1 is re-aggregated so
                    // that the children become root again.
                    log.info("Correcting database - set children to root: " + p);
                    aggregate(p.lsf(), cat, p.childIsFile());
                } else if (shouldAggregate && (p.getNodeID() == 0 || p.getIsRootSum() != 0L)
                        && !p.lsf().isRoot()) {
                    // The directory should be aggregated but has no row (nodeID 0) or still has
                    // root children, and is not itself a root-level file. p.lsf().isRoot() is
                    // evaluated last, only when the earlier tests hold. All three branches make
                    // the same aggregate call and differ only in their log text.
                    log.info("Correcting database - set children to non-root: " + p);
                    aggregate(p.lsf(), cat, p.childIsFile());
                }
            }
        }

        // Register the runnables
        RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            // Calls with forceUpdate false, so the library is only parsed again when the reader
            // reports changes. A FileNotFoundException is swallowed here and never leaves safeRun.
            public void safeRun() {
                try {
                    getInstance().refreshITunesPlaylists(false);
                } catch (FileNotFoundException e) {
                    // ignore
                }
            }
        }, ITUNES_SYNC_PERIOD);

        // Same pattern for the photo album library, every 60000 ms.
        RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            public void safeRun() {
                try {
                    getInstance().refreshIPhotoAlbums(false);
                } catch (FileNotFoundException e) {
                    // ignore
                }
            }
        }, PHOTO_SYNC_PERIOD);

        // Same pattern for the album directory refresh. It shares the 60000 ms period but is
        // registered as a separate runnable.
        RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            public void safeRun() {
                try {
                    getInstance().refreshPicasaAlbums(false);
                } catch (FileNotFoundException e) {
                    // ignore
                }
            }
        }, PHOTO_SYNC_PERIOD);

        // Every 30000 ms the excluded paths are rescanned, unless the application is shutting
        // down.
        RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            public void safeRun() {
                if (Application.getInstance().isShuttingDown()) {
                    return;
                }

                // The list holds the directories whose excluded paths changed. Any non-empty
                // result marks every folder album dirty with the current time and sends one photo
                // update, however many directories changed.
                List<ApplicationDirectory> changes = ApplicationDirectory.updateExcludedPathsAndCheckForChanges();

                if (changes.size() > 0) {
                    // One or more ApplicationDirectories had dirty paths, mark all folder albums as
                    // dirty
                    getInstance().markFolderAlbumsDirty(System.currentTimeMillis());
                    MetadataUpdatesPushNotification.getInstance().sendUpdate(FileCategory.Photo);
                }
            }
        }, FOLDER_ALBUM_EXCLUSION_SCAN_PERIOD);
    }

    /**
     * Runs up to four statements in order: cleanup, prep (logged as creating the parent counts
     * table), run, then the read. Each step is skipped when its key is missing, and the return
     * values of executeUpdate are ignored, so a failed step is only logged and the sequence goes
     * on.
     */
    private List<ParentCount> getParentFixCount(FileCategory cat) {
        SQL sql = getMetadataSQL(MetadataSQL.PARENT_FIX_COUNT, cat);

        if (sql != null) {
            DBServer server = DBServer.getInstance();

            final SQL cleanup = getMetadataSQL(MetadataSQL.CLEANUP_PARENT_FIX_COUNT, cat);
            final SQL prep = getMetadataSQL(MetadataSQL.PREP_PARENT_FIX_COUNT, cat);
            final SQL run = getMetadataSQL(MetadataSQL.RUN_PARENT_FIX_COUNT, cat);

            if (cleanup != null) {
                server.executeUpdate(cleanup, "Could not clean parent counts");
            }
            if (prep != null) {
                server.executeUpdate(prep, "Could not create parent counts table");
            }
            if (run != null) {
                server.executeUpdate(run, "Could not run parent counts");
            }

            // Passes the raw query text through getQuery with no parameters, unlike the prepared
            // statements used elsewhere.
            List<ParentCount> list = server.readList(ParentCount.class, sql.getQuery(),
                    "Could not count parents");

            // Cleanup runs again after the read, so the working data is cleared both before and
            // after each count.
            if (cleanup != null) {
                server.executeUpdate(cleanup, "Could not clean parent counts");
            }

            return list;
        }

        return Collections.emptyList();
    }

    /*
     * =============================== Interface Operations ===============================
     */

    public LocalServerMetadata getMetadataByID(long id, FileCategory cat) {
        // Looks up a row by the metadata row's own id (FIND_BY_ID) rather than by file id. Returns
        // null for a category without a class or statement, or when no row matches.
        Class<? extends LocalServerMetadata> metaClass = getMetadataClassForCategory(cat);
        SQL sql = getMetadataSQL(MetadataSQL.FIND_BY_ID, cat);

        if (metaClass != null && sql != null) {
            return (LocalServerMetadata) DBOps.read(metaClass, sql.prepared(),
                    "Could not find metadata", id);
        }
        return null;
    }

    /**
     * Convenience overloads that take the id and category from lsf, which must not be null;
     * without the last flag they never save and fetch.
     */
    public LocalServerMetadata getMetadata(LocalServerFile lsf, boolean createIfIsNull) {
        return getMetadata(lsf.getId(), lsf.getCategory(), createIfIsNull, false);
    }

    public LocalServerMetadata getMetadata(LocalServerFile lsf, boolean createIfIsNull,
            boolean shouldSaveAndFetch) {
        return getMetadata(lsf.getId(), lsf.getCategory(), createIfIsNull, shouldSaveAndFetch);
    }

    public LocalServerMetadata getMetadata(long fileId, FileCategory cat, boolean createIfIsNull) {
        return getMetadata(fileId, cat, createIfIsNull, false);
    }

    /**
     * Reads the row for a file id. When none is found and creation is requested for a positive id,
     * it builds a fresh instance holding only the file id, without saving it. With
     * shouldSaveAndFetch, FiletypeHandler.handle is run for the file and the row is read again
     * without creation, so the result can still be null.
     */
    public LocalServerMetadata getMetadata(long fileId, FileCategory cat, boolean createIfIsNull,
            boolean shouldSaveAndFetch) {
        Class<? extends LocalServerMetadata> metaClass = getMetadataClassForCategory(cat);
        SQL sql = getMetadataSQL(MetadataSQL.FIND_BY_LSF, cat);

        LocalServerMetadata meta = null;

        if (metaClass != null && sql != null) {
            meta = (LocalServerMetadata) DBOps.read(metaClass, sql.prepared(),
                    "Could not find metadata", fileId);
        }

        // File ids of 0 or below never get a new object. A category with no class returns null
        // before any creation is tried.
        if (meta == null && metaClass != null && fileId > 0 && createIfIsNull) {
            try {
                meta = metaClass.newInstance();
                meta.setFileId(fileId);

                // If newInstance fails, meta stays null. If the lookup or handle fails after
                // setFileId, the unsaved instance is returned; either way the exception is only
                // logged.
                if (shouldSaveAndFetch) {
                    // Call New FiletypeHandler with new LocalServerFile
                    LocalServerFile lsf = lsfService.findById(fileId, false, false);
                    FiletypeHandler.handle(lsf);

                    // Call to get proper metadata Object
                    meta = getMetadata(lsf, false);
                }
            } catch (Exception ex) {
                log.warn("Could not instantiate " + metaClass.getName() + ":" + ex);
            }
        }

        return meta;
    }

    /**
     * The defaults change -2 and limit -1 select the statements without a limit, because only a
     * limit above 0 picks a LIMIT statement.
     */
    public List<? extends LocalServerMetadata> getChangedMetadata(FileCategory cat, long lastId) {
        return getChangedMetadata(cat, lastId, -2, -1);
    }

    public List<? extends LocalServerMetadata> getChangedMetadata(FileCategory cat, long lastId,
            long change, long limit) {
        // A category with no metadata class returns an empty list before any SQL is chosen.
        Class<? extends LocalServerMetadata> metaClass = getMetadataClassForCategory(cat);
        SQL sql = null;
        if (metaClass == null) {
            return Collections.emptyList();
        }

        // lastId of 0 or below means an initial sync, whose statements take (change) or (change,
        // limit) with no lastId. If the category lacks an initial-sync statement, control falls
        // through to the incremental statements below, which are then given lastId.
        if (lastId <= 0) {
            if (limit > 0) {
                sql = getMetadataSQL(MetadataSQL.CHANGED_INITIAL_SYNC_LIMIT, cat);
            } else {
                sql = getMetadataSQL(MetadataSQL.CHANGED_INITIAL_SYNC, cat);
            }
            if (sql != null) {
                if (limit > 0) {
                    return DBOps.readList(metaClass, sql.prepared(), "Could not find metadata",
                            change, limit);
                } else {
                    return DBOps.readList(metaClass, sql.prepared(), "Could not find metadata",
                            change);
                }
            }
        }

        // Incremental parameter order is lastId, change, then limit. For example, (Video, 17, 5,
        // -1) runs CHANGED with 17 and 5, while (Video, 0, 5, 100) earlier ran
        // CHANGED_INITIAL_SYNC_LIMIT with 5 and 100.
        if (limit > 0) {
            sql = getMetadataSQL(MetadataSQL.CHANGED_LIMIT, cat);
        } else {
            sql = getMetadataSQL(MetadataSQL.CHANGED, cat);
        }

        if (sql != null) {
            if (limit > 0) {
                return DBOps.readList(metaClass, sql.prepared(), "Could not find metadata", lastId,
                        change, limit);
            } else {
                return DBOps.readList(metaClass, sql.prepared(), "Could not find metadata", lastId,
                        change);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Same four-way choice as getChangedMetadata, but over fixed album statements. It always
     * returns the readList result, and there is no category fallback.
     */
    public List<LocalServerPhotoAlbum> getChangedPhotoAlbums(long lastId, long change, long limit) {
        SQL sql = null;
        if (lastId <= 0) {
            if (limit > 0) {
                sql = SQL.GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED_INITIAL_SYNC_LIMIT;
                return DBOps.readList(LocalServerPhotoAlbum.class, sql.prepared(),
                        "Could not find albums", change, limit);

            } else {
                sql = SQL.GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED_INITIAL_SYNC;
                return DBOps.readList(LocalServerPhotoAlbum.class, sql.prepared(),
                        "Could not find albums", change);
            }
        }

        if (limit > 0) {
            sql = SQL.GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED_LIMIT;
            return DBOps.readList(LocalServerPhotoAlbum.class, sql.prepared(),
                    "Could not find albums", lastId, change, limit);

        } else {
            sql = SQL.GET_LOCAL_SERVER_PHOTO_ALBUM_CHANGED;
            return DBOps.readList(LocalServerPhotoAlbum.class, sql.prepared(),
                    "Could not find albums", lastId, change);
        }
    }

    /**
     * Same defaults as getChangedMetadata: change -2 and no limit.
     */
    public List<LocalServerMusicPlaylist> getChangedPlaylists(long lastId) {
        return getChangedPlaylists(lastId, -2, -1);
    }

    /**
     * Same branching as getChangedPhotoAlbums, over the playlist statements: lastId 0 or below
     * leaves lastId out of the parameters.
     */
    public List<LocalServerMusicPlaylist> getChangedPlaylists(long lastId, long change, long limit) {
        SQL sql = null;

        if (lastId <= 0) {
            if (limit > 0) {
                sql = SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC_LIMIT;
                return DBOps.readList(LocalServerMusicPlaylist.class, sql.prepared(),
                        "Could not find playlists", change, limit);

            } else {
                sql = SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_INITIAL_SYNC;
                return DBOps.readList(LocalServerMusicPlaylist.class, sql.prepared(),
                        "Could not find playlists", change);
            }
        }

        if (limit > 0) {
            sql = SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED_LIMIT;
            return DBOps.readList(LocalServerMusicPlaylist.class, sql.prepared(),
                    "Could not find playlists", lastId, change, limit);

        } else {
            sql = SQL.GET_LOCAL_SERVER_MUSIC_PLAYLIST_CHANGED;
            return DBOps.readList(LocalServerMusicPlaylist.class, sql.prepared(),
                    "Could not find playlists", lastId, change);
        }
    }

    /**
     * Converts milliseconds to whole seconds by integer division (90500 becomes 90), then deletes
     * stale persistent ids and stale playlists.
     */
    public boolean cleanupITunesCache(long transactionTime) {
        long timeInSeconds = transactionTime / 1000;
        boolean success = false;

        success = DBServer.getInstance().executeUpdate(SQL.DELETE_STALE_ITUNES_PERSISTENT_IDS,
                "Could not clear out stale iTunes persistent IDs", timeInSeconds);
        // The second delete takes the seconds value three times. Because the call is placed before
        // && success, it runs even when the first delete failed, and the result is true only if
        // both succeed.
        success = DBServer.getInstance().executeUpdate(SQL.DELETE_STALE_LOCAL_SERVER_MUSIC_PLAYLISTS,
                "Could not clear out stale iTunes playlists", timeInSeconds, timeInSeconds,
                timeInSeconds)
                && success;

        return success;
    }

    /**
     * Records the reader's last change timestamp before parsing. A failed parse is therefore not
     * retried until the library changes again, unless forceUpdate is set.
     */
    public boolean refreshITunesPlaylists(boolean forceUpdate) throws FileNotFoundException {
        boolean success = false;

        try {
            synchronized (iTunesReader) {
                // If iTunes XML File has changes, then re-sync
                if (forceUpdate || iTunesReader.hasChanges(iTunesSyncTime)) {
                    this.iTunesSyncTime = iTunesReader.getLastChangeTimestamp();
                    success = iTunesReader.readAndParseItunesXmlForLocalServer(this);

                    if (success) {
                        log.info("Read iTunes Music Database.  Total Playlists="
                                + iTunesReader.getPlaylistCount() + ", Total Songs="
                                + iTunesReader.getSongCount() + ", Duration="
                                + iTunesReader.getHoursOfPlay() + " hours.");
                    } else {
                        log.info("Failed to read iTunes Music Database.");
                    }
                }
            }
        } catch (SAXException ex) {
            log.info("XML Parser Exception " + ex);
        } catch (FileNotFoundException ex) {
            // Rethrown so callers, such as the periodic runnable, can treat a missing library file
            // separately. This catch has to come before the IOException catch, since
            // FileNotFoundException is a subclass of it.
            throw ex;
        } catch (IOException ex) {
            log.info("XML Parser Exception " + ex);
        }

        return success;
    }

    // Write Operations

    public void markAllMetadataDirty(final LocalServerFile lsf) {
        // Null is ignored. Every one of the four tables holds a MARK_DIRTY_BY_LSF statement, so
        // this issues up to four updates, each keyed by the file id.
        if (lsf == null)
            return;
        for (FileCategory cat : FileCategory.values()) {
            SQL sql = getMetadataSQL(MetadataSQL.MARK_DIRTY_BY_LSF, cat);
            if (sql != null) {
                DBServer.getInstance().executeUpdate(sql,
                        "Could not mark metadata as dirty for " + lsf, lsf.getId());
            }
        }
    }

    /**
     * The timestamp is stored in seconds: milliseconds divided by 1000.
     */
    public boolean markITunesPlaylistsDirty(long time) {
        final long timeInSeconds = time / 1000;

        return DBServer.getInstance().executeUpdate(SQL.MARK_LOCAL_SERVER_MUSIC_PLAYLISTS_DIRTY,
                "Could not mark playlists as dirty", timeInSeconds);
    }

    /**
     * Reader callback that inserts or updates the track keyed by persistentID. It does nothing
     * when the file is null or the id is empty.
     */
    public void saveITunesTrack(String persistentID, File file, long trackID) {
        if (file == null || StringUtils.isEmpty(persistentID)) {
            return;
        }

        PersistentMusicID musicID = PersistentMusicID.findMusicID(persistentID);

        if (musicID != null) {
            musicID.setFile(file);
            musicID.setTrackID(trackID);
            musicID.update();
        } else {
            musicID = new PersistentMusicID(persistentID, file, trackID);
            musicID.insert();
        }
    }

    /**
     * Reader callback. Playlists with an empty name or id, or that shouldSyncPlaylist rejects, are
     * dropped before any database work.
     */
    public void saveITunesPlaylist(String name, String persistentID, List<Long> files) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(persistentID)
                || !ITunesPlaylistReader.shouldSyncPlaylist(name)) {
            return;
        }

        LocalServerMusicPlaylist list = LocalServerMusicPlaylist.findPlaylist(persistentID);

        boolean playlistDirty = false;
        if (list != null) {
            list.setName(name);
            list.setPlaylist(files);
            list.setDeleted(false);
            // For an existing playlist, the dirty flag is read after the new name and file list
            // are set and the deleted flag is cleared, and before update writes the row.
            playlistDirty = list.getDirtyPlaylist();

            list.update();
        } else {
            list = new LocalServerMusicPlaylist(persistentID, name, files);
            // A newly created playlist always counts as changed, so it always sends a music
            // update.
            playlistDirty = true;

            list.insert();
        }

        if (playlistDirty) {
            MetadataUpdatesPushNotification.getInstance().sendUpdate(FileCategory.Music);
        }
    }

    /**
     * Converts milliseconds to seconds and passes that value twice, followed by the file id.
     */
    public boolean markFolderAlbumDirty(long id, long time) {
        time = time / 1000;

        return DBServer.getInstance().executeUpdate(SQL.MARK_FOLDER_ALBUM_DIRTY_BY_FILE_ID,
                "Could not mark folder album " + id + " as dirty", time, time, id);
    }

    public boolean markFolderAlbumsDirty(long time) {
        time = time / 1000;

        return DBServer.getInstance().executeUpdate(SQL.MARK_FOLDER_ALBUMS_DIRTY,
                "Could not mark folder albums as dirty", time, time);
    }

    public boolean markReferencingApplicationAlbumsDirty(File file, long time) {
        time = time / 1000;

        return DBServer.getInstance().executeUpdate(SQL.MARK_APPLICATION_ALBUMS_DIRTY_BY_MEDIA_PATH,
                "Could not mark application albums as dirty", time, time, file.getAbsolutePath());
    }

    /**
     * Runs three statements, each keyed by scanStartToken and the application's db id: delete
     * stale media, delete stale albums, and mark albums with changed media dirty. Each runs even
     * if an earlier one failed, success is true only if all three succeed, and a photo update is
     * sent in every case.
     */
    public boolean finishApplicationScan(LocalServerPhotoAlbum.Application app, long scanStartToken) {
        boolean success = false;

        // Clean up stale media items
        success = DBServer.getInstance().executeUpdate(SQL.DELETE_STALE_APPLICATION_MEDIA,
                "Could not clear out stale application media", scanStartToken, app.getDbId());

        // Clean up stale albums
        final long now = System.currentTimeMillis() / 1000;
        // now and delta below are each the current time in seconds, read separately; each is
        // passed twice ahead of the token and the application id.
        success = DBServer.getInstance().executeUpdate(SQL.DELETE_STALE_APPLICATION_ALBUMS,
                "Could not clear out stale application albums", now, now, scanStartToken,
                app.getDbId())
                && success;

        // Mark albums containing updated media as dirty
        final long delta = System.currentTimeMillis() / 1000;
        success = DBServer.getInstance().executeUpdate(
                SQL.MARK_APPLICATION_ALBUMS_DIRTY_BY_MEDIA_TIMESTAMP,
                "Could not mark application albums with changed media", delta, delta, scanStartToken,
                app.getDbId())
                && success;

        metadataPush.sendUpdate(FileCategory.Photo);

        return success;
    }

    public void saveApplicationAlbum(LocalServerPhotoAlbum.Application app, String id,
            LocalServerPhotoAlbum.Type type, String title, ApplicationMedia cover, long start,
            long end, List<ApplicationMedia> photos) {
        // Albums with no id or no title are skipped, and a null type is stored as Unknown.
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(title)) {
            return;
        }
        if (type == null) {
            type = LocalServerPhotoAlbum.Type.Unknown;
        }

        // Existing albums are found by application and album id. Whether found or new, every field
        // below is overwritten, the album is cleared of the folder-album and deleted flags, and
        // save persists it.
        LocalServerPhotoAlbum album = LocalServerPhotoAlbum.getApplicationAlbum(app, id);
        if (album == null) {
            album = new LocalServerPhotoAlbum();
            album.setApplicationId(app.getDbId());
            album.setApplicationAlbumId(id);
        }
        album.setIsFolderAlbum(false);
        album.setDeleted(false);
        album.setName(title);
        album.setTypeId(type.getDbId());
        album.setEventStart(start);
        album.setEventEnd(end);
        album.setApplicationCoverImage(cover);
        album.setApplicationAlbum(photos);
        album.save();
    }

    public ApplicationMedia saveApplicationImage(LocalServerPhotoAlbum.Application app, String id,
            File file) {
        // Returns null, and saves nothing, when the id is empty or the file is null. Otherwise it
        // updates or creates the media entry by application id and returns the saved object.
        if (StringUtils.isEmpty(id) || file == null) {
            return null;
        }

        ApplicationMedia photo = ApplicationMedia.findMediaByAppId(app, id);
        if (photo == null) {
            photo = new ApplicationMedia(app, id, file);
        } else {
            photo.setFile(file);
        }

        photo.save();
        return photo;
    }

    /**
     * Same check-then-parse pattern as refreshITunesPlaylists, with the timestamp recorded before
     * parsing. There is no catch here, so a FileNotFoundException goes straight to the caller.
     */
    public boolean refreshIPhotoAlbums(boolean forceUpdate) throws FileNotFoundException {
        boolean success = false;

        synchronized (iPhotoReader) {
            // If iPhoto XML File has changes, then re-sync
            if (forceUpdate || iPhotoReader.hasChanges(iPhotoSyncTime)) {
                this.iPhotoSyncTime = iPhotoReader.getLastChangeTimestamp();
                success = iPhotoReader.readAndParseIPhotoXmlForLocalServer(this,
                        AppSettings.getIPhotoXML());

                if (success) {
                    log.info("Read iPhoto Database.");
                } else {
                    log.info("Failed to read iPhoto Database.");
                }
            }
        }

        return success;
    }

    public boolean refreshPicasaAlbums(boolean forceUpdate) throws FileNotFoundException {
        boolean success = false;

        synchronized (picasaReader) {
            // The album directory is read from AppSettings inside the lock on every call, and both
            // the change test and the timestamp are taken for that directory.
            final File albumDirectory = AppSettings.getLatestPicasaAlbumDirectory();

            // If Picasa Albums Directory has changes, then re-sync
            if (forceUpdate || picasaReader.hasChanges(albumDirectory, picasaSyncTime)) {
                this.picasaSyncTime = picasaReader.getLastChangeTimestamp(albumDirectory);
                success = picasaReader.readAndParsePicasaAlbumsForLocalServer(this, albumDirectory);

                if (success) {
                    log.info("Read Picasa Database.");
                } else {
                    log.info("Failed to read Picasa Database.");
                }
            }
        }

        return success;
    }

    /**
     * Only video and combined aggregate have FIND_ROOT_NODES; every other category gives an empty
     * list without touching the database.
     */
    private List<? extends LocalServerMetadata> getRawMetadataRootNodes(FileCategory cat) {
        Class<? extends LocalServerMetadata> metaClass = getMetadataClassForCategory(cat);
        SQL sql = getMetadataSQL(MetadataSQL.FIND_ROOT_NODES, cat);

        if (sql != null) {
            return DBOps.readList(metaClass, sql.prepared(), "Could not find metadata roots");
        }

        return Collections.emptyList();
    }

    /**
     * Keys rows by file path, sorted with FileUtility.pathComparator. Directory paths get a
     * trailing slash, rows whose file cannot be found are dropped, and when two rows share a path
     * the later one wins.
     */
    private SortedMap<String, LocalServerMetadata> getPathMap(
            List<? extends LocalServerMetadata> all) {
        // An empty or null input returns an empty map without the path comparator.
        if (all == null || all.isEmpty()) {
            return new TreeMap<String, LocalServerMetadata>();
        }

        SortedMap<String, LocalServerMetadata> pathMap = new TreeMap<String, LocalServerMetadata>(
                FileUtility.pathComparator);
        for (LocalServerMetadata meta : all) {
            LocalServerFile lsf = lsfService.findById(meta.getFileId(), false, false);

            if (lsf == null) {
                continue;
            }

            String path = lsf.getPath();
            if (lsf.isDir() && !path.endsWith("/")) {
                path += "/";
            }

            pathMap.put(path, meta);
        }
        return pathMap;
    }

    /**
     * Raw root rows reduced to the ones that are not nested under another kept root.
     */
    private List<LocalServerMetadata> getMetadataRootNodes(FileCategory cat) {
        return getCommonAncestors(getRawMetadataRootNodes(cat));
    }

    /**
     * Walks the sorted root paths. The first path, and every path not under the current ancestor
     * (as judged by FileUtility.pathIsDescendant), becomes the new ancestor and is not returned.
     * Paths under the ancestor are returned, except lsf's own row and rows outside lsf's path;
     * with a null lsf, every such path is returned.
     */
    private List<LocalServerMetadata> getMetadataSubRootNodes(FileCategory cat, LocalServerFile lsf) {
        SortedMap<String, LocalServerMetadata> pathMap = getPathMap(getRawMetadataRootNodes(cat));

        List<LocalServerMetadata> ancestors = new LinkedList<LocalServerMetadata>();

        String ancestor = null;

        for (String path : pathMap.keySet()) {
            if (ancestor != null && FileUtility.pathIsDescendant(path, ancestor)) {
                LocalServerMetadata meta = pathMap.get(path);

                if ((lsf != null && meta.getFileId() == lsf.getId())
                        || (lsf != null && !FileUtility.pathIsDescendant(path, lsf.getPath()))) {
                    continue;
                }

                // If this is an aggregator, set the relative paths
                if (lsf != null && meta instanceof LocalServerAggregatingMetadata) {
                    // Aggregating rows get their relative path set against lsf before being
                    // returned.
                    LocalServerAggregatingMetadata aggrMeta = (LocalServerAggregatingMetadata) meta;
                    aggrMeta.setRelativePath(lsf);
                }

                ancestors.add(meta);
            } else {
                // A new ancestor has to be picked
                ancestor = path;
            }
        }
        return ancestors;
    }

    /**
     * Keeps a row when it is the first, when its file is a plain file, or when it is not a
     * descendant of the last kept row. Every kept row, including a file, becomes the ancestor that
     * later paths are tested against. A row whose file cannot be found is treated as not a file.
     */
    private List<LocalServerMetadata> getCommonAncestors(
            List<? extends LocalServerMetadata> allRoots) {
        SortedMap<String, LocalServerMetadata> pathMap = getPathMap(allRoots);

        List<LocalServerMetadata> ancestors = new LinkedList<LocalServerMetadata>();

        String ancestor = null;

        for (String path : pathMap.keySet()) {
            LocalServerMetadata meta = pathMap.get(path);
            LocalServerFile lsf = lsfService.findById(meta.getFileId(), false, false);

            if ((ancestor == null || (lsf != null && lsf.isFile()))
                    || !FileUtility.pathIsDescendant(path, ancestor)) {
                ancestor = path;
                ancestors.add(meta);
            }
        }
        return ancestors;
    }

    /**
     * Returns null, not an empty list, when the category cannot aggregate or has no
     * FIND_FIRST_CHILDREN_NODE statement; only video and combined aggregate have that statement.
     */
    private List<? extends LocalServerMetadata> getFirstMetadataChildren(LocalServerMetadata meta) {
        Class<? extends LocalServerMetadata> metaClass = getMetadataClassForCategory(meta
                .getCategory());

        if (meta != null && FiletypeHandler.canAggregate(meta.getCategory())) {
            SQL sql = getMetadataSQL(MetadataSQL.FIND_FIRST_CHILDREN_NODE, meta.getCategory());

            if (sql != null) {
                return DBOps.readList(metaClass, sql.prepared(),
                        "Could not find first children of " + meta, meta.getFileId());
            }
        }

        return null;
    }

    /**
     * Only aggregating metadata has ancestors; anything else gives an empty list.
     */
    public List<LocalServerAggregatingMetadata> getMetadataAncestors(LocalServerMetadata meta) {
        if (!(meta instanceof LocalServerAggregatingMetadata)) {
            return Collections.emptyList();
        }

        LocalServerFile fileName = null;

        // A NullPointerException from the lookups, for example when the file is gone, is turned
        // into an empty list.
        try {
            LocalServerFile lsf = lsfService.findById(meta.getFileId(), true, true);
            fileName = lsfService.findParent(lsf);
        } catch (NullPointerException ex) {
            return Collections.emptyList();
        }

        List<LocalServerMetadata> roots = getMetadataRootNodes(meta.getCategory());

        List<LocalServerAggregatingMetadata> matching = new LinkedList<LocalServerAggregatingMetadata>();
        LocalServerAggregatingMetadata item = null;

        // Climbs parent by parent until a null or root-level file. Only directories that have a
        // row in the category are collected, nearest first. Each time a new row is found, the
        // previously collected row gets its relative path set against the current directory.
        while (fileName != null && !fileName.isRoot()) {
            item = (LocalServerAggregatingMetadata) getMetadata(fileName.getId(),
                    meta.getCategory(), false);

            if (item != null) {
                // Before adding the item add the relative path to the previous item
                if (!matching.isEmpty()) {
                    LocalServerAggregatingMetadata prev = matching.get(matching.size() - 1);
                    prev.setRelativePath(fileName);
                }

                // Add item to the matching list;
                matching.add(item);

                // Check if the ancestor is a root
                if (roots.contains(item)) {
                    // The climb stops at the first collected row that is in the root list; the
                    // check relies on the metadata classes' equals.
                    break;
                }
            }

            fileName = lsfService.findParent(fileName);
        }

        return matching;
    }

    /**
     * A null meta lists the category's roots. A meta whose category differs from cat gives an
     * empty list.
     */
    public List<? extends LocalServerMetadata> getMetadataChildren(LocalServerMetadata meta,
            FileCategory cat) {
        Class<? extends LocalServerMetadata> metaClass = getMetadataClassForCategory(cat);

        if (meta != null && meta.getCategory() != cat) {
            return Collections.emptyList();
        }

        if (meta == null) {
            List<LocalServerMetadata> rootList = getMetadataRootNodes(cat);

            // Filter root list based on excluded paths
            List<File> excludedPaths = ApplicationDirectory.getCachedExcludedPaths();
            // A root is dropped when its file, or any directory above it, equals an excluded path.
            // For example, with /p/skip excluded, /p/skip/a/b is tested as b, then a, then skip,
            // and matches. Roots whose file cannot be found are kept, and the time taken is
            // logged.
            long startTime = System.currentTimeMillis();
            List<LocalServerMetadata> filteredList = new ArrayList<LocalServerMetadata>(rootList
                    .size());

            for (LocalServerMetadata rootMeta : rootList) {
                boolean exclude = false;
                LocalServerFile lsf = lsfService.findById(rootMeta.getFileId(), false, false);

                File file = lsf != null ? lsf.getFile() : null;
                while (file != null && !exclude) {
                    for (File path : excludedPaths) {
                        if (file.equals(path)) {
                            exclude = true;
                            break;
                        }
                    }

                    file = file.getParentFile();
                }

                if (!exclude) {
                    filteredList.add(rootMeta);
                }
            }

            long stopTime = System.currentTimeMillis();
            long filterTime = stopTime - startTime;
            log.info(String.format("Root filtration took %dms", filterTime));

            return filteredList;
        }

        // Categories without FIND_CHILD_NODES get an empty list, which is returned as it is.
        SQL sql = getMetadataSQL(MetadataSQL.FIND_CHILD_NODES, cat);
        List<? extends LocalServerMetadata> children = null;

        if (sql != null) {
            children = (List<? extends LocalServerMetadata>) DBOps.readList(metaClass,
                    sql.prepared(), "Could not find metadata children of " + meta, meta.getFileId());
        } else {
            children = Collections.emptyList();
        }

        if (children.isEmpty()) {
            return children;
        }

        // Child rows are merged with the nested roots under meta's file and then reduced to common
        // ancestors, so the result lists the top entries of the merged set.
        List<LocalServerMetadata> allChildren = new LinkedList<LocalServerMetadata>(children);
        allChildren.addAll(getMetadataSubRootNodes(cat, lsfService
                .findById(meta.getFileId(), true, true)));

        return getCommonAncestors(allChildren);
    }

    /**
     * The public insert always aggregates. The private form lets doAggregationTransaction insert a
     * directory row without starting a new aggregation.
     */
    public boolean insertMetadata(LocalServerMetadata meta) {
        return insertMetadata(meta, true);
    }

    private boolean insertMetadata(LocalServerMetadata meta, boolean aggregate) {
        return updateMetadata(meta, true, false, aggregate);
    }

    /**
     * The public update allows both insert and update, followed by aggregation.
     */
    public boolean updateMetadata(LocalServerMetadata meta) {
        return updateMetadata(meta, true, true, true);
    }

    /**
     * Synchronized on the service, like the critical part of aggregate. With allowUpdate false, as
     * in insertMetadata, an entry that is not new is neither inserted nor updated, and the result
     * is false.
     */
    private synchronized boolean updateMetadata(LocalServerMetadata meta, boolean allowSave,
            boolean allowUpdate, boolean allowAggregation) {
        // Fetch missing ID from Database if not set
        if (meta.isNewEntry()) {
            // Copies the id of any existing row for the same file and category, so the
            // insert-or-update choice below sees that row.
            LocalServerMetadata existingMeta = getMetadata(meta.getFileId(), meta.getCategory(),
                    false);
            if (existingMeta != null) {
                meta.setId(existingMeta.getId());
            }
        }

        // Metadata for a file that cannot be found is never written, and the call returns false.
        LocalServerFile lsf = lsfService.findById(meta.getFileId(), false, false);
        if (lsf == null) {
            return false;
        }

        // Set meta data based on lsf
        meta.setLastFileModified(lsf.getLastModified());
        // Size and last-modified are copied from the file and the dirty flag is cleared before
        // writing, so the stored row matches the file as it is now.
        meta.setFileSize(lsf.getSize());
        meta.setDirty(false);

        meta.wasRefreshedFromDisk();

        // In aggregating categories a row is root exactly when its parent directory has no row in
        // that category. The cast relies on those categories using LocalServerAggregatingMetadata.
        if (FiletypeHandler.canAggregate(meta.getCategory())) {
            LocalServerAggregatingMetadata aggMeta = (LocalServerAggregatingMetadata) meta;

            // Determine new root status by parent
            LocalServerMetadata parentMeta = getMetadata(lsf.getParentId(), meta.getCategory(),
                    false);
            if (parentMeta != null) {
                aggMeta.setIsRoot(false);
            } else {
                aggMeta.setIsRoot(true);
            }
        }

        boolean success = false;

        // Updates when allowed and the entry is not new; inserts when allowed and the entry is
        // new.
        if (allowUpdate && !meta.isNewEntry()) {
            log.debug("Update Metadata:" + meta);
            success = meta.update();
        } else if (allowSave && meta.isNewEntry()) {
            log.debug("Insert Metadata:" + meta);
            success = meta.insert();
        }

        if (success) {
            metadataPush.sendUpdate(meta.getCategory());
        }

        // Only a successful write re-aggregates the parent directory, with lsf.isFile() telling
        // whether the written entry is a file.
        if (success && allowAggregation && FiletypeHandler.canAggregate(meta.getCategory())) {
            log.debug("Need to aggregate " + lsf);
            aggregate(lsfService.findById(lsf.getParentId(), false, false), meta.getCategory(),
                    lsf.isFile());
        }

        return success;
    }

    /**
     * Deletes one category's row for the file and re-aggregates its parent. The lookup never
     * creates a row, so a missing row makes this a no-op.
     */
    public void deleteMetadata(LocalServerFile lsf, FileCategory cat) {
        if (lsf == null) {
            return;
        }

        // Single File Case
        deleteMetadata(getMetadata(lsf.getId(), cat, false), true);
    }

    public void deleteAllMetadata(LocalServerFile lsf) {
        if (lsf == null) {
            return;
        }

        File file = lsf.getFile();

        // Mark application albums referencing this file as dirty
        FileCategory fileCategory = FileCategory.detectCategory(file);
        // Application albums are marked dirty by absolute path when the file's detected category
        // is video or photo.
        if (fileCategory == FileCategory.Video || fileCategory == FileCategory.Photo) {
            markReferencingApplicationAlbumsDirty(
                    file, System.currentTimeMillis());
        }

        // Delete any folder and/or app photo album(s) this file belongs to
        if (lsf.getCategory() == FileCategory.Photo) {
            // Applies only when the file's own stored category is photo.
            LocalServerPhotoAlbum.deleteIfLastPhoto(lsf);
        }

        // Clean up metadata
        for (FileCategory cat : FileCategory.values()) {
            // One delete per category, each with its own parent aggregation.
            deleteMetadata(lsf, cat);
        }
    }

    /**
     * Skips null and new entries, returning false.
     */
    private boolean deleteMetadata(LocalServerMetadata meta, boolean allowAggregation) {
        boolean success = false;

        if (meta != null && !meta.isNewEntry()) {
            // File id and category are read before delete, so the push and the parent lookup do
            // not depend on the deleted object.
            long fileID = meta.getFileId();
            FileCategory category = meta.getCategory();

            log.debug("Delete Metadata" + meta);

            success = meta.delete();

            if (success) {
                metadataPush.sendUpdate(category);
            }

            // The parent is only re-aggregated when the file can still be found, and the
            // aggregation is passed whether that file is a plain file.
            if (success && allowAggregation) {
                final LocalServerFile lsf = lsfService.findById(fileID, false, false);
                if (lsf != null) {
                    aggregate(lsfService.findById(lsf.getParentId(), false, false),
                            meta.getCategory(), lsf.isFile());
                }
            }
        }

        return success;
    }

    /**
     * LinkedHashMap keeps FileCategory declaration order. Keys are lower-cased names, and
     * categories flagged by shouldSkipValue are left out.
     */
    public Map<String, Long> getMetadataCounts() {
        Map<String, Long> counts = new LinkedHashMap<String, Long>();

        for (FileCategory cat : FileCategory.values()) {
            if (!cat.shouldSkipValue()) {
                counts.put(cat.toString().toLowerCase(), countMetadata(cat));
            }
        }

        return counts;
    }

    /**
     * Categories without a COUNT statement report 0 without querying.
     */
    public long countMetadata(FileCategory cat) {
        SQL sql = getMetadataSQL(MetadataSQL.COUNT, cat);
        if (sql != null) {
            return DBServer.getInstance().read(long.class, sql.prepared(),
                    "Could not count metadata").longValue();
        }
        return 0;
    }

    public long countMetadataChildren(LocalServerMetadata meta) {
        return countMetadataChildren(meta.getFileId(), meta.getCategory());
    }

    public long countMetadataChildren(LocalServerFile lsf, FileCategory cat) {
        return countMetadataChildren(lsf.getId(), cat);
    }

    /**
     * Only video and combined aggregate have COUNT_CHILDREN; every other category reports 0.
     */
    private long countMetadataChildren(long parentID, FileCategory cat) {
        SQL sql = getMetadataSQL(MetadataSQL.COUNT_CHILDREN, cat);

        if (sql != null) {
            return DBServer.getInstance().read(long.class, sql.prepared(),
                    "Could not count metadata children", parentID).longValue();
        }

        return 0;
    }

    /**
     * Does nothing for categories that cannot aggregate or for a null directory, such as the
     * parent of a top-level file. directoryContainsOneFile is only passed on to the transaction;
     * the decision itself uses onlyChildIsFile.
     */
    public void aggregate(LocalServerFile lsf, FileCategory cat, boolean directoryContainsOneFile) {
        if (!FiletypeHandler.canAggregate(cat) || lsf == null) {
            return;
        }

        boolean shouldSave = false;

        LocalServerMetadata directoryMeta = null;

        boolean shouldAggregate = false;

        // The row lookup or creation, the child count and the decision are taken together under
        // the service lock. The transaction itself runs outside the lock.
        synchronized (this) {
            directoryMeta = getMetadata(lsf.getId(), cat, true);
            long childCount = countMetadataChildren(lsf, cat);
            shouldAggregate = FiletypeHandler.shouldAggregate(cat, childCount,
                    onlyChildIsFile(lsf, cat, childCount));
        }

        log.debug("Attempting aggregation of directory=" + lsf + ", cat=" + cat
                + ", shouldAggregate=" + shouldAggregate);

        if (directoryMeta == null) {
            log.debug("Could not create metadata for directory=" + lsf);
            return;
        }

        // An existing row that should no longer aggregate is de-aggregated, and a new (unsaved)
        // row that should aggregate is aggregated. The other two combinations leave shouldSave
        // false, so nothing changes and nothing cascades.
        if (!directoryMeta.isNewEntry() && !shouldAggregate) {
            log.debug("De-aggregating metadata: " + directoryMeta);
            AggregationTransaction agdrTxn = new AggregationTransaction(lsf, cat,
                    directoryContainsOneFile);
            agdrTxn.save();
            shouldSave = agdrTxn.run("Could not de-aggregate metadata: " + directoryMeta);
        } else if (directoryMeta.isNewEntry() && shouldAggregate) {
            log.debug("Aggregating metadata: " + directoryMeta);
            AggregationTransaction agdrTxn = new AggregationTransaction(lsf, cat,
                    directoryContainsOneFile);
            agdrTxn.save();
            shouldSave = agdrTxn.run("Could not aggregate metadata: " + directoryMeta);
        }

        // Cascade upwards if the aggregation state changed
        if (shouldSave) {
            // Climbs to the next parent only after a successful change, passing false because the
            // child now being judged is a directory.
            aggregate(lsfService.findById(lsf.getParentId(), false, false), cat, false);
        }
    }

    /**
     * Package visible and synchronized. It recomputes the decision from the current database
     * rather than trusting aggregate's earlier view, then writes or deletes the directory row
     * without triggering further aggregation.
     */
    synchronized void doAggregationTransaction(final long lsfId, final FileCategory cat,
            final boolean directoryContainsOneFile) {
        LocalServerFile lsf = lsfService.findById(lsfId, false, false);
        if (lsf == null)
            return;
        LocalServerMetadata directoryMeta = getMetadata(lsf.getId(), cat, true);
        long childCount = countMetadataChildren(lsf, cat);

        boolean shouldAggregate = FiletypeHandler.shouldAggregate(cat, childCount,
                onlyChildIsFile(lsf, cat, childCount));

        // Both calls pass false, which stops them from aggregating the parent again from here.
        if (!directoryMeta.isNewEntry() && !shouldAggregate) {
            deleteMetadata(directoryMeta, false);
        } else if (directoryMeta.isNewEntry() && shouldAggregate) {
            insertMetadata(directoryMeta, false);
        }

        // Update children status
        if (shouldAggregate) {
            // Runs whether or not the row changed: children become non-root when the directory
            // aggregates and root when it does not.
            markChildNodes(lsf, cat, false);
        } else {
            markChildNodes(lsf, cat, true);
        }
    }

    /**
     * Whether the directory's only child in cat is a file, the case where one child is enough for a
     * row (as the start-up repair's childIsFile counts it). The callers' flag tells of the file they
     * added or removed, which after a removal or a cascade is not the child that is left.
     */
    private boolean onlyChildIsFile(LocalServerFile dir, FileCategory cat, long childCount) {
        // Any count other than exactly one answers false without a query.
        if (childCount != 1) {
            return false;
        }
        // Reads the child rows and answers true only for a single row whose file is found and is a
        // plain file; a sole child that is a directory gives false.
        List<? extends LocalServerMetadata> children = DBOps.readList(getMetadataClassForCategory(cat),
                getMetadataSQL(MetadataSQL.FIND_CHILD_NODES, cat).prepared(),
                "Could not find metadata children of " + dir, dir.getId());
        LocalServerFile child = children.size() == 1
                ? lsfService.findById(children.get(0).getFileId(), false, false) : null;
        return child != null && child.isFile();
    }

    /**
     * Parameters are the root flag, then the parent's file id. Categories without MARK_CHILD_ROOT
     * return false without updating.
     */
    private boolean markChildNodes(LocalServerFile parent, FileCategory cat, boolean markAsRoot) {
        SQL sql = getMetadataSQL(MetadataSQL.MARK_CHILD_ROOT, cat);

        if (sql != null) {
            return DBServer.getInstance()
                    .executeUpdate(
                            sql,
                            "could not update child nodes of parent=" + parent + ", cat=" + cat
                                    + ", isRoot=" + markAsRoot, markAsRoot, parent.getId());
        }

        return false;
    }

    /**
     * Delegates to FiletypeHandler for one file.
     */
    public RenderedImage getThumbnail(LocalServerFile lsf, Dimensions size) throws IOException,
            TimeoutException {
        return FiletypeHandler.getThumbnail(lsf, size);
    }

    /**
     * A null or missing file gives null. A plain file yields its own thumbnail. A directory in an
     * aggregating category takes the first child that produces one, recursing depth-first into
     * child directories.
     */
    public RenderedImage getThumbnail(LocalServerMetadata meta, Dimensions size)
            throws IOException, TimeoutException {
        if (meta == null)
            return null;

        LocalServerFile lsf = lsfService.findById(meta.getFileId(), false, false);

        if (lsf == null)
            return null;

        if (lsf.isFile()) {
            return getThumbnail(lsf, size);
        }

        if (FiletypeHandler.canAggregate(meta.getCategory())) {
            for (LocalServerMetadata child : getFirstMetadataChildren(meta)) {
                RenderedImage thumb = getThumbnail(child, size);

                if (thumb != null) {
                    return thumb;
                }
            }
        }

        return null;
    }

    public void handleMove(LocalServerFile from_deleted, LocalServerFile to_added,
            LocalServerFile movedFile) {
        // Check if the file requires metadata updates
        if (FiletypeHandler.shouldRefreshOnRename(movedFile)) {
            // Sent up front when the moved file's category refreshes on rename, before any folder
            // checks.
            metadataPush.sendUpdate(movedFile.getCategory());
        }

        // Child photos and the folder album are both marked dirty with the current time, even when
        // the folder did not change.
        markChildPhotosDirty(movedFile, System.currentTimeMillis());

        // Mark the folder album associated with the moved file as dirty
        markFolderAlbumDirty(movedFile.getId(), System.currentTimeMillis());

        // If folder path did not change, don't propogate
        if (from_deleted != null && from_deleted.equals(to_added)) {
            // Same parent folder before and after means only the name changed, so the tree is left
            // as it is.
            return;
        }

        // For photos, the old folder album is deleted if now empty, and the new folder's album is
        // fetched with the create flag set.
        if (movedFile.getCategory() == FileCategory.Photo) {
            LocalServerPhotoAlbum.deleteIfEmpty(from_deleted);
            LocalServerPhotoAlbum.getAlbumForFolder(to_added, true);
        }

        for (FileCategory cat : FileCategory.values()) {
            if (FiletypeHandler.canAggregate(cat)) {
                // Under the service lock, each directory's existing row is refreshed with
                // update-only, no-aggregation flags, and its children are marked non-root if it
                // has an aggregating row, or root if it has none (instanceof is false for null).
                synchronized (this) {
                    LocalServerMetadata from_deleted_meta = getMetadata(from_deleted.getId(), cat,
                            false);

                    if (from_deleted_meta instanceof LocalServerAggregatingMetadata) {
                        updateMetadata(
                                (LocalServerAggregatingMetadata) from_deleted_meta, false, true,
                                false);
                        markChildNodes(from_deleted, cat, false);
                    } else {
                        markChildNodes(from_deleted, cat, true);
                    }

                    LocalServerMetadata to_added_meta = getMetadata(to_added.getId(), cat, false);

                    if (to_added_meta instanceof LocalServerAggregatingMetadata) {
                        updateMetadata((LocalServerAggregatingMetadata) to_added_meta, false, true,
                                false);
                        markChildNodes(to_added, cat, false);
                    } else {
                        markChildNodes(to_added, cat, true);
                    }
                }

                // Both directories are re-aggregated outside the lock, so either may gain or lose
                // its row and cascade upwards.
                aggregate(from_deleted, cat, movedFile.isFile());
                aggregate(to_added, cat, movedFile.isFile());

                // TODO: Consider checking if file was renamed to check for updates or not, unless
                // content has already changed
                if (FiletypeHandler.shouldRefreshOnRename(cat)) {
                    // At most one update is sent per category, whether one or both directories
                    // hold a row.
                    if (getMetadata(from_deleted.getId(), cat, false) != null) {
                        metadataPush.sendUpdate(cat);
                    } else if (getMetadata(to_added.getId(), cat, false) != null) {
                        metadataPush.sendUpdate(cat);
                    }
                }
            }
        }
    }

    public List<LocalServerMusicMetadata> findMusicAlbum(String albumArtist, String artist,
            String album) {

        if (StringUtils.isEmpty(album)) {
            return Collections.emptyList();
        }

        // The album artist takes precedence over the artist. An empty album, or empty artist and
        // album artist, gives an empty list without a query; parameters are the artist first, then
        // the album.
        if (!StringUtils.isEmpty(albumArtist)) {
            return DBOps.readList(LocalServerMusicMetadata.class, SQL.GET_LOCAL_SERVER_MUSIC_ALBUM_TRACKS_BY_ALBUM_ARTIST.prepared(), "Could not find album members for " + album + " by " + albumArtist, albumArtist, album);
        } else if (!StringUtils.isEmpty(artist)) {
            return DBOps.readList(LocalServerMusicMetadata.class, SQL.GET_LOCAL_SERVER_MUSIC_ALBUM_TRACKS_BY_ARTIST.prepared(), "Could not find album members for " + album + " by " + artist, artist, album);
        }

        return Collections.emptyList();
    }

    /**
     * Milliseconds become seconds, and a photo update is sent only when the update succeeds.
     */
    private boolean markChildPhotosDirty(LocalServerFile lsf, long lastChange) {
        lastChange /= 1000;

        boolean success = DBServer.getInstance().executeUpdate(SQL.MARK_CHILD_PHOTOS_DIRTY, "Could not mark children as dirty", lastChange, lsf.getId());
        if (success) {
            metadataPush.sendUpdate(FileCategory.Photo);
        }

        return success;
    }

    /**
     * Categories other than these four get null, which callers treat as having no metadata.
     */
    private Class<? extends LocalServerMetadata> getMetadataClassForCategory(FileCategory cat) {
        switch (cat) {
        case Music:
            return LocalServerMusicMetadata.class;
        case Video:
            return LocalServerVideoMetadata.class;
        case Photo:
            return LocalServerPhotoMetadata.class;
        case CombinedAggregate:
            return LocalServerCombinedAggregateMetadata.class;
        default:
            return null;
        }
    }

    /**
     * Returns null for categories outside the four tables, or when the table lacks the key.
     */
    private SQL getMetadataSQL(MetadataSQL sql, FileCategory cat) {
        switch (cat) {
        case Music:
            return musicSQL.get(sql);
        case Video:
            return videoSQL.get(sql);
        case Photo:
            return photoSQL.get(sql);
        case CombinedAggregate:
            return combinedAggregateSQL.get(sql);
        default:
            return null;
        }
    }

}

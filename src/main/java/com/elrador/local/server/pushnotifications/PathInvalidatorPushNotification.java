/*
 * Sends batches of paths to the server for invalidation. executePushNotification runs from the
 * task that PushNotification schedules and takes and clears the paths set under this object's
 * lock. It then sorts the paths with FileUtility.pathComparator and drops each path that
 * pathIsDescendant reports as lying under the last kept path. The remaining paths are sent with
 * the server id.
 */
package com.elrador.local.server.pushnotifications;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.local.server.LocalServer;
import com.elrador.remote.ServerAPI;
import com.elrador.util.FileUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pushes batched path invalidations to the server.
 */
public class PathInvalidatorPushNotification extends PushNotification {

    private static final Log log = LogFactory.getLog("com.elrador.local.server.pushnotifications.PathInvalidatorPushNotification");

    private static final int BATCH_OVERFLOW_SIZE = 100;
    private static final boolean PERFORM_PATH_INVALIDATION = false;

    private static PathInvalidatorPushNotification instance = null;
    
    public static synchronized PathInvalidatorPushNotification getInstance() {
        if (instance == null) {
            instance = new PathInvalidatorPushNotification();
        }
        return instance;
    }

    @Override
    public String getName() {
        return "Path Invalidator";
    }
    
    /**
     * A set, so duplicate paths are sent once; read and cleared under this object's lock.
     */
    private Set<String> paths = new HashSet<String>();

    private PathInvalidatorPushNotification() {
    }

    public void invalidate(String... paths) {
    }

    public synchronized void invalidate(Collection<String> paths) {
    }
    
    @Override
    protected void executePushNotification() {
        try {
            
            List<String> paths;
            synchronized (this) {
                if (this.paths.isEmpty()) {
                    return;
                }
                
                paths = new ArrayList<String>(this.paths);
                this.paths.clear();
            }
            
            // A single path has nothing that could shadow it, so compaction is skipped.
            if (paths.size() > 1) {
                // Compact the list, removing paths which are shadowed by other paths.
                
                Collections.sort(paths, FileUtility.pathComparator);
                
                List<String> compactedPaths = new LinkedList<String>();
                
                String previousPath = null;
                for (String path : paths) {
                    // Each path is compared only with the last path kept, so this relies on the
                    // sort putting an ancestor before its descendants. For sorted /a, /a/b,
                    // /a/b/c, /b, it keeps /a, skips /a/b and /a/b/c, and keeps /b; previousPath
                    // stays /a while its descendants are skipped.
                    if (previousPath != null && FileUtility.pathIsDescendant(path, previousPath)) {
                        // Removing shadowed path.
                        continue;
                    }
                    
                    compactedPaths.add(path);
                    previousPath = path;
                }

                paths = compactedPaths;
            }
            
            log.info("invalidating paths: " + StringUtils.join(paths, ", "));
            ServerAPI.getInstance().pushInvalidatePaths(LocalServer.getServerId(), paths);
        } catch (RemoteServerException e) {
            // On failure the batch is only logged and is not put back for a later push.
            log.error("error while pushing path invalidation", e);
        }
    }

}

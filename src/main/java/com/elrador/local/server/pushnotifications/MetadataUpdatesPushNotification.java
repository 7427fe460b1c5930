/*
 * Collects the file categories whose metadata changed and pushes them to the server in batches.
 * sendUpdate records a category under this object's lock and calls the inherited
 * schedulePushNotification. That cancels any pending push and reschedules it after the cool-off
 * period, or immediately once the batch is older than the force-push period. The scheduled task
 * then runs executePushNotification, which sends the recorded categories with the server id.
 */
package com.elrador.local.server.pushnotifications;

import com.elrador.cache.FileCategory;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.local.server.LocalServer;
import com.elrador.remote.ServerAPI;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pushes the file categories whose metadata was updated to the server, batching updates
 * with the default cool-off (5 seconds) and force-push (30 seconds) periods.
 */
public class MetadataUpdatesPushNotification extends PushNotification {

    private static final Log log = LogFactory.getLog("com.elrador.local.server.pushnotifications.MetadataUpdatesPushNotification");

    private static MetadataUpdatesPushNotification instance = null;

    /**
     * An EnumSet, so repeated updates to one category within a batch are sent once; guarded by
     * this object's lock.
     */
    Set<FileCategory> updatedCategories = EnumSet.noneOf(FileCategory.class);
    
    private MetadataUpdatesPushNotification() {
    }

    public static synchronized MetadataUpdatesPushNotification getInstance() {
        if (instance == null) {
            instance = new MetadataUpdatesPushNotification();
        }
        return instance;
    }
    
    @Override
    public String getName() {
        return "Metadata Push";
    }

    public void sendUpdate(FileCategory category) {
        
        // Categories reporting shouldSkipValue are neither recorded nor cause a push to be
        // scheduled.
        if (category.shouldSkipValue()) {
            return;
        }
        
        log.debug("Received request to push " + category + " metadata notification");
        synchronized (this) {
            this.updatedCategories.add(category);
        }
        schedulePushNotification();
    }

    @Override
    protected void executePushNotification() {
        try {
            
            List<FileCategory> categories;
            // Snapshot and clear happen together under the lock, so categories added during the
            // network call go into the next batch.
            synchronized (this) {
                if (this.updatedCategories.isEmpty()) {
                    return;
                }
                categories = new ArrayList<FileCategory>(this.updatedCategories);
                this.updatedCategories.clear();
            }
            
            log.debug("Sending metadata push for categories: " + categories);
            
            ServerAPI.getInstance().pushMetadataUpdates(LocalServer.getServerId(), categories);
        } catch (RemoteServerException e) {
            // On failure the snapshot is only logged; its categories are not put back for a later
            // push.
            log.error("Exception while attempting to push metadata update", e);
        }
    }
}

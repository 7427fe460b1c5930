package com.elrador.sync;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;

/**
 * The single row of table SyncInfo: how far the metadata sync has got on the server.
 */
public class SyncInfo extends IdentifiableDatabaseObject {

	private long lastSynced;
	private long lastSyncedActivities;

	public SyncInfo() {
	}

	/**
	 * Reads the row, creating it the first time.
	 */
	public static synchronized SyncInfo getInstance() {
		SyncInfo info = DBServer.getInstance().read(SyncInfo.class,
				"SELECT * FROM SyncInfo ORDER BY id LIMIT 1", "Could not read the sync info");
		if (info == null) {
			info = new SyncInfo();
			info.save();
		}
		return info;
	}

	/** True until a metadata sync has completed once. */
	public boolean firstSync() {
		return lastSynced == 0;
	}

	public long getLastSynced() {
		return lastSynced;
	}

	public void setLastSynced(long lastSynced) {
		this.lastSynced = lastSynced;
	}

	public long getLastSyncedActivities() {
		return lastSyncedActivities;
	}

	public void setLastSyncedActivities(long lastSyncedActivities) {
		this.lastSyncedActivities = lastSyncedActivities;
	}
}

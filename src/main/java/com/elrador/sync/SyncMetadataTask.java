/*
 * Asks SyncManager for the exclusive slot, downloads the change list since the stored cursor and
 * writes each changed file as a FILE entry in the delayed-info store. It then applies the stored
 * entries to local records in id order and deletes them all. Only after that is the cursor
 * advanced and saved. The slot is released in the finally block even when a step throws.
 */
package com.elrador.sync;

import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.DelayedSyncInfo.DelayedType;
import com.elrador.util.APIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fetches the changes made on the service since the last sync, stores them first and then applies
 * them to the local tree, so that a sync cut short is finished from the stored changes.
 */
public class SyncMetadataTask extends SyncTask {

	/**
	 * Entries read per query; paging continues from the id of the last entry handled.
	 */
	private static final int APPLY_BATCH_SIZE = 100;
	private static final int FILES_TO_NAME = 3;

	@Override
	public TaskType getType() {
		return TaskType.SYNC_METADATA;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void runTask() throws Exception {
		SyncManager syncManager = SyncManager.getInstance();
		// Returns before the try, so a slot this task never got is not reset.
		if (!syncManager.canRunExclusiveTask(TaskType.SYNC_METADATA)) {
			return;
		}
		try {
			syncManager.resetRequestedSync();
			SyncInfo info = SyncInfo.getInstance();
			Map<String, Object> changes = ServerAPI.getInstance().getChanges(info.getLastSynced());
			// With no change list, nothing new is stored, but entries left by an earlier run are
			// still applied below, and the cursor stays as it is.
			if (changes != null) {
				for (Map<String, Object> file : APIHelper.getList(Map.class, changes, "files", new ArrayList<Map>())) {
					new DelayedSyncInfo(DelayedType.FILE, file).save();
				}
			}
			applyDelayed();
			if (changes != null) {
				// A reply without "cursor" keeps the current value, so the next run asks from the
				// same point.
				info.setLastSynced(APIHelper.getLongValue(changes, "cursor", info.getLastSynced()));
				info.save();
			}
			runComplete();
		} finally {
			syncManager.resetExclusiveTask();
		}
	}

	private void applyDelayed() {
		List<RemoteFile> newFiles = new ArrayList<RemoteFile>();
		List<RemoteFile> updatedFiles = new ArrayList<RemoteFile>();
		// Set from every entry read, skipped ones included, so each query moves past the previous
		// batch.
		long lastId = 0;
		List<DelayedSyncInfo> batch;
		while ((batch = DelayedSyncInfo.getDelayedInfoToApply(DelayedType.FILE, APPLY_BATCH_SIZE, lastId)) != null
				&& !batch.isEmpty()) {
			for (DelayedSyncInfo delayed : batch) {
				lastId = delayed.getId();
				Map<String, Object> attributes = delayed.getDelayedData();
				RemoteFile rf = RemoteFile.getByPath(APIHelper.getValue(attributes, "server_id", null),
						APIHelper.getValue(attributes, "path", null), true);
				// An entry with no matching file is skipped but still deleted by deleteAll below.
				if (rf == null) {
					continue;
				}
				// Read before the save, because after updateAttributesAndSave the record exists in
				// the database and every file would look old.
				boolean isNew = !rf.existsInDB();
				FileLock lock = new FileLock(rf);
				lock.acquire();
				try {
					rf.updateAttributesAndSave(attributes, true);
				} finally {
					lock.release();
				}
				// Folders and deleted files are applied but not reported to the user.
				if (!rf.getIsDir() && !rf.getIsDeleted()) {
					(isNew ? newFiles : updatedFiles).add(rf);
				}
			}
		}
		// Reached only when the loop finishes; if an update throws, the entries stay and are
		// applied on the next run.
		DelayedSyncInfo.deleteAll();

		SyncManager syncManager = SyncManager.getInstance();
		syncManager.notifyUser("new", newFiles, FILES_TO_NAME);
		syncManager.notifyUser("update", updatedFiles, FILES_TO_NAME);
		// A download pass is forced only when at least one file is new or updated.
		if (!newFiles.isEmpty() || !updatedFiles.isEmpty()) {
			syncManager.forceDownload();
		}
	}
}

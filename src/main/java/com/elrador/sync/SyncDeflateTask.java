package com.elrador.sync;

import com.elrador.configuration.CacheSettings;
import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;

import java.io.IOException;
import java.util.List;

/**
 * Removes cached contents: first of the files the user chose to deflate, then, while the cache is
 * over its size, of the files not accessed for the longest time.
 */
public class SyncDeflateTask extends SyncTask {

	private static final int DEFLATE_BATCH_SIZE = 100;

	@Override
	public TaskType getType() {
		return TaskType.DEFLATE;
	}

	@Override
	public void runTask() throws Exception {
		long now = System.currentTimeMillis();
		deflate(DBOps.readList(RemoteFile.class, SQL.GET_FILE_TO_DEFLATE.prepared(),
				"Could not get files to deflate", now, DEFLATE_BATCH_SIZE));

		List<RemoteFile> oldest;
		while (RemoteFile.getCacheSize() > CacheSettings.getCacheSize()
				&& (oldest = DBOps.readList(RemoteFile.class, SQL.GET_FILE_BY_AGE_IN_CACHE.prepared(),
						"Could not get cached files", now, DEFLATE_BATCH_SIZE)) != null
				&& !oldest.isEmpty()) {
			if (deflate(oldest) == 0) {
				break;
			}
		}
		runComplete();
	}

	/** Returns how many files were deflated. */
	private int deflate(List<RemoteFile> files) {
		int count = 0;
		if (files == null) {
			return count;
		}
		SyncManager syncManager = SyncManager.getInstance();
		for (RemoteFile file : files) {
			syncManager.cancelNetworkIO(file);
			FileLock lock = new FileLock(file);
			lock.acquire();
			try {
				RemoteFile rf = file.reload();
				if (rf != null && rf.deflate(false)) {
					count++;
				}
			} catch (IOException e) {
				log.error("Could not deflate " + file, e);
			} finally {
				lock.release();
				syncManager.resumeNetworkIO(file);
			}
		}
		return count;
	}
}

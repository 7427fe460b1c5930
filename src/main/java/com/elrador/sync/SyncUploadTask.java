/*
 * Pushes locally changed records to the service in two passes, folders then files, paging through
 * the database by record id with a cutoff time fixed at the start. Each record is locked and
 * reloaded, then deleted remotely, created, updated or uploaded, and its changed flags are cleared
 * and the returned attributes saved. A ServerOfflineException ends the whole run. Any other
 * RemoteServerException only postpones that record by RETRY_DELAY. total and completed feed the
 * status text and progress events and are set back to zero when the run ends.
 */
package com.elrador.sync;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.io.SpeedManager;
import com.elrador.io.SpeedProgressDispatcher;
import com.elrador.io.ThresholdingManager;
import com.elrador.remote.ServerAPI;

import java.util.List;
import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Sends the local changes to the service: folders first, so that each parent exists there before
 * its children, then files. New entries are created, changed contents uploaded, renamed or moved
 * entries updated and deleted ones removed.
 */
public class SyncUploadTask extends SyncTransferTask {
	protected static I18n i18n = I18nFactory.getI18n(SyncUploadTask.class, "com.elrador.i18n.Messages");

	/** Wait before a failed upload is tried again. */
	private static final long RETRY_DELAY = 60 * 1000;

	@Override
	public TaskType getType() {
		return TaskType.UPLOAD;
	}

	@Override
	public String getStatus(boolean shortStatus) {
		// For example, total 5 and completed 2 give "3 files left to upload"; with nothing left
		// there is no status.
		long left = total - completed;
		if (left <= 0) return null;
		if (shortStatus) {
			return i18n.trn("{0} file left to upload", "{0} files left to upload", left, new Long(left));
		} else {
			return i18n.trn("Uploading {0} file", "Uploading {0} files", left, new Long(left)) + "...";
		}
	}

	@Override
	protected long getBytesLeft() {
		return SyncManager.getInstance().getUploadBytes();
	}

	@Override
	protected long getSpeed() {
		return SpeedManager.currentUploadSpeed();
	}

	@Override
	public void runTask() throws Exception {
		// One timestamp is passed to the count and to both passes, so total is measured against
		// the same cutoff the batches use.
		long now = System.currentTimeMillis();
		total = RemoteFile.getLocalChangeCount(now);
		completed = 0;
		try {
			uploadChanged(true, now);
			uploadChanged(false, now);
		} finally {
			SyncManager.getInstance().reportActivity(false, 0);
			total = 0;
			completed = 0;
			dispatchComplete();
		}
		runComplete();
	}

	private void uploadChanged(boolean isDir, long now) throws RemoteServerException {
		SyncManager syncManager = SyncManager.getInstance();
		long lastId = 0;
		List<RemoteFile> batch;
		// Stops on pause or finish, or when a query returns null or an empty batch.
		while (!syncManager.isTransferPausedOrFinished()
				&& (batch = RemoteFile.getLocalChanged(isDir, now, lastId, SyncManager.BATCH_SIZE)) != null
				&& !batch.isEmpty()) {
			for (RemoteFile file : batch) {
				lastId = file.getId();
				// Checked again per record, so a pause takes effect inside a batch too.
				if (syncManager.isTransferPausedOrFinished()) {
					return;
				}
				upload(file);
				// Counts every record handed to upload, including ones it skipped or postponed, so
				// completed can reach total.
				completed++;
				dispatchProgress(completed, total);
			}
		}
	}

	private void upload(RemoteFile file) throws RemoteServerException {
		SyncManager syncManager = SyncManager.getInstance();
		// Returns before taking the lock; the record stays marked changed.
		if (file.shouldIgnoreRecursive() || file.isTemp() || syncManager.shouldStopOperation(file)) {
			return;
		}
		FileLock lock = new FileLock(file);
		lock.acquire();
		try {
			// Reloaded under the lock because the batch copy may be stale; a record already
			// handled or removed is left alone.
			RemoteFile rf = file.reload();
			if (rf == null || !rf.getIsLocalChanged()) {
				return;
			}
			ServerAPI api = ServerAPI.getInstance();
			if (rf.getIsDeleted()) {
				// A deleted record without a remote id never reached the service, so only its
				// local rows are removed.
				if (rf.hasRemoteId()) {
					api.delete(rf);
				}
				rf.deleteAllFromDb();
				return;
			}
			RemoteFile parent = rf.getParentFile();
			// The root needs no remote id.
			if (parent != null && !parent.isRoot() && !parent.hasRemoteId()) {
				// the parent is not on the service yet; it is sent before this file next time
				rf.setNextUploadTime(System.currentTimeMillis() + SyncManager.MAX_UPLOAD_DELAY);
				rf.save();
				return;
			}
			Map<String, Object> attributes;
			// Folders, and files already on the service whose content is unchanged (a rename or
			// move), take a metadata call. A new file or one with changed content is uploaded.
			if (rf.getIsDir() || (rf.hasRemoteId() && !rf.getIsLocalContentChanged())) {
				attributes = rf.hasRemoteId() ? api.update(rf) : api.createFolder(rf);
			} else {
				log.info("Uploading " + rf);
				setCurrentFile(rf);
				syncManager.reportActivity(false, 1);
				SpeedProgressDispatcher progress = new SpeedProgressDispatcher(false);
				progress.setCurrentFile(rf);
				try {
					attributes = api.upload(rf, progress);
				} finally {
					// Listeners see the end of the transfer even when the upload throws.
					progress.dispatchComplete();
				}
				ThresholdingManager.didUpload(rf);
			}
			// Flags are cleared before the save, so the stored record is no longer picked up as
			// changed.
			rf.setIsLocalChanged(false);
			rf.setIsLocalContentChanged(false);
			if (attributes != null) {
				rf.updateAttributesAndSave(attributes, false);
			} else {
				rf.save();
			}
		} catch (ServerOfflineException e) {
			throw e;
		} catch (RemoteServerException e) {
			log.warn("Could not upload " + file + ": " + e.getMessage());
			// Reloaded again since the try's copy is out of scope; a record gone meanwhile is not
			// rescheduled.
			RemoteFile rf = file.reload();
			if (rf != null) {
				rf.setNextUploadTime(System.currentTimeMillis() + RETRY_DELAY);
				rf.save();
			}
		} finally {
			// Runs on every path, including the early returns and the rethrow.
			lock.release();
		}
	}
}

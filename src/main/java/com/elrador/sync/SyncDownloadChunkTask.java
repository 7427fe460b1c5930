/*
 * Pulls metadata chunks the client has not yet acquired from the server, in batches of 250, each
 * batch inside its own database transaction. If any work was counted, it asks the sync manager for
 * another round. On exit it resets progress and dispatches completion.
 */
package com.elrador.sync;

import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.filesystem.Chunk;
import com.elrador.remote.ServerAPI;

import java.util.List;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SyncDownloadChunkTask extends SyncTask {
	protected static I18n i18n = I18nFactory.getI18n(SyncDownloadChunkTask.class, "com.elrador.i18n.Messages");
	
	private Thread downloadChunkThread = null;
	
	@Override
	public TaskType getType() {
		return TaskType.DOWNLOAD_CHUNK;
	}
	
	@Override
	public String getStatus() {
		return null;
	}
	
	@Override
	public void dispatchProgress(long completed, long total) {
		// SyncTask adds startSize, so a resumed run continues from the earlier count.
		super.dispatchProgress(completed, total);
	}
	
	@Override
	public void runTask() throws Exception {
		if (downloadChunkThread != null) return;
		// Does nothing unless metadata chunk download is enabled in settings.
		if (!MiscSettings.getDownloadMetadataChunks()) return;
		
		// download metadata chunks
		try {
			downloadMetadataChunks();
            runComplete();
		} catch (Exception e) {
			log.error("Error in Download Chunk Task",e);
                        // A failure only counts a retry; finally still reschedules the task.
                        numTries++;
		} finally {
			downloadChunkThread = null;
			schedule();
		}
	}
	
	private static final int METADATA_DOWNLOAD_BATCH_SIZE = 250;
	
	private void downloadMetadataChunks() throws RemoteServerException {
		// Counted once up front; the loop below compares progress against this number.
		total = Chunk.getUnacquiredMetadataChunksCount();
		completed = 0;
		
		try {
			while (this.completed < total ) {
				// The finally block always finishes the transaction, including on the early
				// returns for an empty page or a failed download.
				DBServer.getInstance().startTransaction();
				try {
					List<Chunk> chunks = Chunk.getUnacquiredMetadataChunksPage(METADATA_DOWNLOAD_BATCH_SIZE);
					if (chunks != null && chunks.size() != 0) {
						boolean success = ServerAPI.getInstance().getMetadataChunks(chunks, this, total);
						log.info("Downloaded " + chunks.size() + " chunks, success: " + success);
						if (!success) {
							return;
						}
					} else {
						return;
					} 
					completed += total;
				} finally {
					DBServer.getInstance().finishTransaction();
					// Yields between batches so other threads get the CPU during a long run.
					Thread.yield();
				}
			}
			// Any counted progress triggers another forced round, so chunks left over are picked
			// up later.
			if (completed > 0) {
				log.info("Scheduling another chunk download");
				SyncManager.getInstance().forceDownloadChunks();
			}
		} finally  {
			completed = 0;
			total = 0;
			dispatchComplete();
		}
	}
}

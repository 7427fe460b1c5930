package com.elrador.sync;

import com.elrador.app.Application;
import com.elrador.app.DiskSpaceManager;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.filesystem.StreamerManager;
import com.elrador.filesystem.StreamerThread;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedManager;
import com.elrador.remote.ConnectionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Processes the download queue: pending prefetch requests for open files first,
 * then batches of files that still need to be synced from the server.
 */
public class SyncDownloadTask extends SyncTransferTask implements ProgressListener {
	protected static I18n i18n = I18nFactory.getI18n(SyncDownloadTask.class, "com.elrador.i18n.Messages");

	/**
	 * Only files that actually start streaming count toward this limit. Directories, locked files
	 * and files copied locally are completed in the same pass without counting.
	 */
	private static final int MAX_TO_DOWNLOAD = 1;
	/**
	 * In order to save on DB access to figure out how much left to download
	 * We only update the size every 10 seconds.
	 */
	private static final long DB_READ_DELAY = 10*1000; // 10 secs

	// use synchronizedList since this list is accessed from other threads as well
	private List<RemoteFile> currentlyDownloading = Collections.synchronizedList(new ArrayList<RemoteFile>());

	/**
	 * Contains the ordered list of (prefetch) files to download
	 */
	private LinkedList<RemoteFile> prefetchDownloads = new LinkedList<RemoteFile>();

	/**
	 * Contains the positions of the prefetch requests to download
	 */
	private Map<RemoteFile, Long> prefetchPositions = Collections.synchronizedMap(new HashMap<RemoteFile, Long>());
	
	/**
	 * Contains a fixed number of downloads we should download (to avoid hitting the DB again)
	 */
	private LinkedList<RemoteFile> downloadBatch = null;
	private static final int DOWNLOAD_BATCH_SIZE = 10; 
	
	private long lastDbReadTime = 0;
	private long lastDbRead = 0;
	private Map<RemoteFile, Long> bytesDownloaded = Collections.synchronizedMap(new HashMap<RemoteFile, Long>());
		
	@Override
	public TaskType getType() {
		return TaskType.DOWNLOAD;
	}
	
	@Override
	public String getStatus(boolean shortStatus) {
		// Also returns null for 0 of 0, so an idle task shows no status.
		if (completed == total) return null;
		if (shortStatus) {
			return i18n.trn("{0} file left to download", "{0} files left to download", total, new Long(total));
		} else {
			return i18n.trn("Downloading {0} file", "Downloading {0} files", total, total) + "...";
		}
	}
	
	@Override
	public void runTask() throws Exception {
		downloadNextFile();
        runComplete();
	}
	
	/**
	 * Only the latest start position per file is kept, and each file sits in the queue at most
	 * once. forceDownload makes the task run soon to pick it up.
	 */
	public void prefetchFile(RemoteFile file, long start) {		
		// only files on the server that are not cached yet are prefetched
		if (file.isOnServer() && !file.isCached()) {
			synchronized (prefetchDownloads) {
				// skip files that are already being downloaded
				if (currentlyDownloading.contains(file) && StreamerManager.getInstance().isQueued(file)) {
					return;
				}
				prefetchPositions.put(file, start);
				if (!prefetchDownloads.contains(file)) prefetchDownloads.add(file);
				log.debug("Adding " + file.getName() + " to prefetch list");
			}			
			SyncManager.getInstance().forceDownload();
		}
	}

        public void cancelPrefetchRequest(RemoteFile file) {
                synchronized (prefetchDownloads) {
                        log.info("canceling prefetch request");
                        prefetchDownloads.remove(file);
                        StreamerManager.getInstance().cancelStreamer(file, StreamerThread.Source.PREFETCH);
                }
        }

	@Override
    protected long getBytesLeft() {
		// check DB if we haven't checked it recently (to avoid multiple table scans)
		if (lastDbReadTime < System.currentTimeMillis() - DB_READ_DELAY) {
			lastDbRead = RemoteFile.getSizeOfFilesToSync();
			lastDbReadTime = System.currentTimeMillis();
		}
		// compute our offset of what we have downloaded
		long currentDownloadedBytes = 0;
		synchronized (bytesDownloaded) {
			for (Long l : bytesDownloaded.values()) {
		        currentDownloadedBytes += l;
	        }
		}
		// E.g. 50 MB left in the DB with 5 MB already streamed for an active file gives 45 MB.
		// Between DB reads, only the streamed part changes.
		return lastDbRead - currentDownloadedBytes;
	}
	
	@Override
    protected long getSpeed() {
		return SpeedManager.currentDownloadSpeed();
	}

	/**
	 * Download the next file (if downloading all files)
	 */
	
	private synchronized void downloadNextFile() {
		SyncManager syncManager = SyncManager.getInstance();
		StreamerManager streamerManager = StreamerManager.getInstance();

		// If we have to quit, quit
		if (Application.getInstance().isShuttingDown()) {
			return;
        }
		// Finds completed downloads in our current batch
		// if we completed one, then remove it and mark it as complete on the row
        // if all finished and we can and need to, start more downloads later
		synchronized (currentlyDownloading) {
			// The loop walks backwards so remove(j) does not shift entries that have not been
			// visited yet.
			for (int j = currentlyDownloading.size()-1; j >= 0; j--) {
				RemoteFile downloadedFile = currentlyDownloading.get(j);
				
				if (!streamerManager.isQueued(downloadedFile)) {
					log.info("Finished downloading: " + downloadedFile.getName());

					currentlyDownloading.remove(j);
					if (prefetchPositions.containsKey(downloadedFile)) {
						prefetchPositions.remove(downloadedFile);
					}
					// The record is reloaded to see the completion state written during streaming.
					RemoteFile f2 = downloadedFile.reload();
					if (f2.getIsChunkComplete()) {
						updateCompleted(f2);
					} else {
						log.info(f2 + " is not marked as complete.");
						log.info("local Digest: " + f2.getLocalDigest() + ", server: " + f2.getServerDigest());
						log.info("File sizes, local: " + f2.getLocalSize() + ", server: " + f2.getServerSize());
                    }
					
					// done with all downloads, clean up
					if (total <= 0 || syncManager.isTransferPausedOrFinished()) {
						// if there's more work to be done, trigger a download event again
						if (completed > 0 && !syncManager.isTransferPausedOrFinished()) syncManager.forceDownload();

						log.info("All files completed downloading");
						total = 0;
						completed = 0;
						dispatchComplete();
					}
				}
			}
		}

		// New work starts only when nothing is in flight and the client is online, so at most one
		// prefetch or sync download runs at a time.
		if (currentlyDownloading.size() <= 0 && !ConnectionHandler.isOffline()) {
			// don't start new downloads while we are out of space or in the process of cleaning up
			if (DiskSpaceManager.getInstance().needToFail()) return;

			synchronized (prefetchDownloads) {
			        // Go through pre-fetch downloads first, because a user wants the file
			        RemoteFile prefetchFile = null;

			        // Entries whose file is no longer open, or that have no position, are dropped
			        // rather than requeued.
			        while ((prefetchFile = prefetchDownloads.poll()) != null) {
                    if (!FileSystemCallback.isFileOpen(prefetchFile)) {
			                // Remove file if it is not opened anymore
			                prefetchPositions.remove(prefetchFile);
			            } else {
			                Long position = prefetchPositions.get(prefetchFile);

			                if (position != null) {
			                    log.info("Starting to prefetch "+prefetchFile.getName()
			                             +" from "+position
			                             +" size:"+512000);
			                    // A prefetch fetches a fixed 512000 bytes starting at the
			                    // requested position.
			                    streamerManager.fetchFile(prefetchFile, 
			                                              StreamerThread.Source.PREFETCH, 
			                                              position, 512000L).addProgressListener(this);
			                    currentlyDownloading.add(prefetchFile);
			                    // Returning here makes prefetches take priority; regular downloads
			                    // wait until no prefetch is left.
			                    return;
			                 }
			             }
			        }
			    }

			// total is 0, download everything
			if (total <= 0 && !syncManager.isTransferPausedOrFinished()) {
				if (streamerManager.numCurrentlyStreaming() == 0) SpeedManager.doCleanPing();
				// recount the files left to sync
				total = RemoteFile.getNumFilesToSync();
				completed = 0;
			}
			
			// there is stuff to download, get it
			if (total != 0 && !syncManager.isTransferPausedOrFinished()) {
					if (downloadBatch == null || downloadBatch.size() == 0) {
						// The batch caches up to DOWNLOAD_BATCH_SIZE (10) files so that each run
						// does not query the DB.
						downloadBatch = new LinkedList<RemoteFile>(RemoteFile.getFilesToSync(DOWNLOAD_BATCH_SIZE));
					}
					// nothing left to download
					if (downloadBatch == null || downloadBatch.size() == 0) {
						total = 0;
						completed = 0;
						dispatchComplete();
						return;
					}
					int downloadCount = 0;
					
					do {
						RemoteFile rf = null;
						// block only while we are picking off elements
                        synchronized(downloadBatch) {
							rf = downloadBatch.poll();
						}
						// If the batch runs out before a file starts streaming, the recursive call
						// refills it from the DB.
						if (rf == null) {
							downloadNextFile();
							return;
						} else if (rf.getIsDir()) {
							updateCompleted(rf);
							continue;
						} else {
							try {
								// A file that is locked or copied from a local copy is counted as
								// done without streaming.
								if (FileLock.isLocked(rf) || rf.copyIfLocallyAvailable()) {
                                    updateCompleted(rf);
                                    syncManager.reportActivity(true, 1);
                                } else { // Started streaming on a file
                                    dispatchProgress(total);
                                    currentlyDownloading.add(rf);
									bytesDownloaded.put(rf, new Long(0));
                                    log.info("Starting to fetch: "+rf.getName());
									StreamerThread st = streamerManager.fetchFile(rf);
									// When the stream finishes, the next file starts immediately
									// instead of waiting for the scheduler.
									st.addProgressListener(new ProgressListener() {
										   public void progressComplete(RemoteFile f) {
											        downloadNextFile();
										   }

									       public void progressUpdate(RemoteFile f, long curr, long size) {}
									       public void currentFileChanged(RemoteFile f) {}
									});
                                    st.getUIProgress().addProgressListener(this);
                                    downloadCount++;
                                }
							} catch (IOException e) {
								log.error("Error copying from locally for: " + rf.getRemotePath(), e);
							}
						}
					} while (downloadCount < MAX_TO_DOWNLOAD);
			}
		}
	}
		
	public void progressComplete(RemoteFile f) {
		bytesDownloaded.remove(f);
		// force the bytes left to be re-read from the DB
		lastDbReadTime = 0;
		dispatchComplete();
	}

	public void progressUpdate(RemoteFile f, long curr, long size) {
		// Prefetch bytes are left out so that getBytesLeft reflects only the sync queue.
		if (!prefetchDownloads.contains(f) && !prefetchPositions.containsKey(f)) {
			bytesDownloaded.put(f, curr);
		}
		dispatchProgress(completed, total);
	}
	
	public void currentFileChanged(RemoteFile f) {}
	
	/**
	 * Drops the cached batch so the next run reads the files to sync from the DB again
	 */
	public void resetDownloads() {
		// The batch is null until the first one is loaded.
		if (downloadBatch == null) return;
		synchronized(downloadBatch) {
			downloadBatch.clear();
		}
	}

	/**
	 * Whenever we complete a file, it decrements our total of files left
	 * and stops tracking its downloaded bytes.
	 */
	private void updateCompleted(RemoteFile f) {
		// total counts the files still left, which is the number shown in the status text.
		total--;
		bytesDownloaded.remove(f);
	}

}

/*
 * Singleton that owns one SyncTask per TaskType and runs them on a polling thread. Force methods
 * and application events write a next-run time into taskDelay through scheduleTask. The thread
 * that startup creates checks once a second for due types and hands each one to a three-worker
 * pool. It records the type in submittedTaskTypes until taskComplete clears it, so a type is never
 * queued twice at once. Pause counters, a canceled-file set and an exclusive-task token are shared
 * with the tasks. Progress from reporting tasks, plus transfer counts from reportActivity, drive
 * the status console, the tray and the system-sleep setting.
 */
package com.elrador.sync;

import com.elrador.app.AppEventManager;
import com.elrador.app.AppEventManager.Event;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.cache.FileCategory;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.CountData;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerManager;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncTask.TaskType;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole.Page;
import com.elrador.ui.console.StatusConsolePage;
import com.elrador.util.APINotification;
import com.elrador.util.RemoteTreeWalker;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpRequestBase;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Schedules and runs the sync tasks, on interval or as forced.
 */
public class SyncManager extends ProgressDispatcher

	implements Runnable, StartupComponent, ShutdownComponent, 
			ProgressListener, EventListener
{
	/* Class members */
	protected static I18n i18n = I18nFactory.getI18n(SyncManager.class,
            "com.elrador.i18n.Messages");
	protected static final int BATCH_SIZE = 300;
	/**
	 * Size of the worker pool, so at most three pool tasks run at once; SYNC_SINGLE_METADATA runs
	 * on the polling thread instead.
	 */
	protected static final int NUM_WORKERS = 3;

	/**
	 * Millisecond delays: forceUpload uses MIN_UPLOAD_DELAY by default and MAX_UPLOAD_DELAY when
	 * asked for a long wait.
	 */
	public static final int MIN_UPLOAD_DELAY = 1000;
	public static final int MID_UPLOAD_DELAY = 4000;
	public static final int MAX_UPLOAD_DELAY = 7500;
	/**
	 * Used by forceDownload(true); a plain forceDownload schedules with no delay.
	 */
	public static final int DOWNLOAD_DELAY = 2500;
	/**
	 * How long transfers must stay idle before reportActivity lets the system sleep, in
	 * milliseconds.
	 */
	public static final int SLEEP_DELAY = 60000;
	/**
	 * Automatic syncs wait PUSH_SYNC_LONG_WAIT when the push handler is connected and
	 * SYNC_LONG_WAIT otherwise; a manual forceSync waits SYNC_SHORT_WAIT.
	 */
	public static final int PUSH_SYNC_LONG_WAIT = 60000;
	public static final int SYNC_LONG_WAIT = 10000;
	public static final int SYNC_SHORT_WAIT = 1000;
	public static final int PREFETCH_BYTES = 500 * 1024;
		
	/* Instance members */
	
	private long lastUploadRequest;
	/**
	 * Set by forceSync and setupTasks; tasks read it through hasRequestedSync and clear it with
	 * resetRequestedSync.
	 */
	private boolean requestedSync;
	/** Abstraction for keeping track of the next run time for each given task. */
	private Map<TaskType, Long> taskDelay;
	/**
	 * Holds one task per type, filled by setupTasks; as an EnumMap it iterates in enum declaration
	 * order, not insertion order.
	 */
	private Map<TaskType, SyncTask> tasks;
	/**
	 * Types currently handed to the pool; run skips them until taskComplete removes them.
	 */
	private Set<TaskType> submittedTaskTypes;
	/**
	 * Volatile so that shutdown, called on another thread, stops the polling loop.
	 */
	private volatile boolean isRunning;
	/**
	 * Nesting counters: each pause increments and each release decrements, and neither counter is
	 * allowed below zero.
	 */
	private int pauseTransfer = 0;
	private int pauseSync = 0;
	private Thread syncThread;
	private ExecutorService exec;
	/**
	 * Files whose network I/O was canceled; shouldStopOperation reports membership until
	 * resumeNetworkIO removes the file.
	 */
	private Set<RemoteFile> canceledFiles;
	private static Log log = LogFactory.getLog(SyncManager.class.getName());
	/**
	 * The one background thread aborting requests on pause; null when none is running, so a second
	 * pause does not start another.
	 */
	private Thread abortThread;

    /**
     * Latest counts from reportActivity, one per direction.
     */
    private int numUploaders = 0;
    private int numDownloaders = 0;
    /**
     * Pending one-shot task that allows system sleep; null when none is scheduled.
     */
    private Future<?> allowSleepFuture;
    /**
     * Reporting types in addTask order; updateStatus shows the first one that has a status.
     */
    private List<TaskType> priorityList;
    /**
     * Whether the last status refresh showed activity, so the switch to idle redraws the tray and
     * console once.
     */
    private boolean lastActivity;
    private long lastProgressUpdate = 0;
    /**
     * Token naming the type allowed to run exclusively; ANY means no type holds it.
     */
    private TaskType exclusiveTask;
	
	/**
	 * Integer levels stored on each file; values above AUTOMATIC (0) mean the file should be kept
	 * locally.
	 */
	public enum SyncPriority {
		NEVER_KEEP(-5), // Cache policy is Never Keep.
		DEFLATE(-1), // User chose to deflate the file.
		AUTOMATIC(0), // Default.
		ALWAYS_KEEP(1), // User chose to sync the file.
		INFLATE(10); // User chose to inflate the file.
		
		int priority;
		private SyncPriority(int p) {
			priority = p;
		}
		
		public int getPriority() {
			return priority;
		}
		
		/**
		 * Returns null for a value with no constant, for example 5.
		 */
		public static SyncPriority getPriority(int priority) {
			for(SyncPriority sync : SyncPriority.values()) {
				if(sync.priority == priority) {
					return sync;
				}
			}
			return null;
		}

		/**
		 * Maps the category's cache policy; any policy outside the three cases leaves AUTOMATIC.
		 */
		public static SyncPriority getPriorityForFileCategory(FileCategory cat) {
			SyncPriority myPriority = SyncPriority.AUTOMATIC;
			
			switch(CacheSettings.getCachePolicy(cat)) {
				case NeverKeep:
					myPriority = NEVER_KEEP;
					break;
				case Automatic:
					myPriority = SyncPriority.AUTOMATIC;
					break;
				case AlwaysKeep:
					myPriority = SyncPriority.ALWAYS_KEEP;
					break;
			}
			return myPriority;
		}

		/**
		 * True for ALWAYS_KEEP (1) and INFLATE (10), and for any stored value above 0.
		 */
		public static boolean isInflatePriority(RemoteFile file) {
			return file.getSyncPriority() > AUTOMATIC.getPriority();
		}
		public static boolean isSetToManualInflate(RemoteFile file) {
			return file.getSyncPriority() == INFLATE.getPriority();
		}
		public static boolean isSetToManualSync(RemoteFile file) {
			return file.getSyncPriority() == ALWAYS_KEEP.getPriority();
		}
		public static boolean isSetToManualDeflate(RemoteFile file) {
			return file.getSyncPriority() == DEFLATE.getPriority();
		}
	};

	/**
	 * Requires startup to have registered the upload task.
	 */
	public long getUploadTotal() {
		return ((SyncUploadTask) getTask(TaskType.UPLOAD)).getTotal();
	}
	
    /**
     * Uses the long automatic wait, so periodic calls do not pull an already scheduled sync
     * earlier.
     */
    public void periodicForceSync() {
    	forceSync(true);
    }
    
	public void forceSync() {
		forceSync(false);
	}
    
    public void forceShareUpload() {
        scheduleTask(TaskType.UPLOAD_SHARE, 0);
    }   

    public void forceDeflate() {
        scheduleTask(TaskType.DEFLATE, 0);
    }
        
    public void forceDownload() {
    	forceDownload(false);
    }
    
    public void forceDownload(boolean longWait) {
        scheduleTask(TaskType.DOWNLOAD,
        		longWait ? DOWNLOAD_DELAY : 0);
    }
    
    public void forceUpload() {
    	forceUpload(false);
    }
    
    public void forceUpload(boolean longWait) {
        // Tasks read this time through getLastUploadRequest.
        lastUploadRequest = System.currentTimeMillis();
        // Because scheduleTask keeps an earlier pending time, asking for a long wait while a short
        // one is pending keeps the short one.
        int time = longWait ? MAX_UPLOAD_DELAY : MIN_UPLOAD_DELAY;
        scheduleTask(TaskType.UPLOAD, time);
    }

    public void forceDownloadChunks() {
        scheduleTask(TaskType.DOWNLOAD_CHUNK, 0);
    }

	/**
	 * For example, automatic with push connected gives 60000 ms, and manual gives 1000 ms whatever
	 * the push state.
	 */
	private void forceSync(boolean automatic) {
		requestedSync = true;
		boolean connected = PushHandler.getHandler().isConnected();
		int longWait = connected ? PUSH_SYNC_LONG_WAIT : SYNC_LONG_WAIT;
        int time = automatic ? longWait : SYNC_SHORT_WAIT;
        scheduleTask(TaskType.SYNC_METADATA, time);
	}
	
	public void forceLocalServerSync() {
		forceLocalServerSync(0);
	}
	
	public void forceLocalServerSync(int delay) {
		scheduleTask(TaskType.SYNC_LOCAL_SERVERS, delay);
	}
	
	/**
	 * The single-metadata task is run inline on the polling thread, and only while it has a
	 * scheduled time.
	 */
	public void addMetadataRequest(MetadataRequest request) {
		SyncSingleMetadataTask task = (SyncSingleMetadataTask) getTask(TaskType.SYNC_SINGLE_METADATA);
		task.addRequest(request);
		task.schedule(true);
	}
	
	public void resetDownloads() {
		SyncDownloadTask task = (SyncDownloadTask) tasks.get(TaskType.DOWNLOAD);
		task.resetDownloads();
	}
	
	/**
	 * Traverses the subtree and marks all files within subtree (and the
	 * subtree itself) as SyncPriority.INFLATE, then triggers a download.
	 * @param tree root of the subtree
	 */
	public void inflateTree(final RemoteFile tree) {
		new RemoteTreeWalker() {
			@Override
			public void processFile(final RemoteFile ele) {
	            // INFLATE is 10, the highest priority.
	            ele.setSyncPriority(SyncPriority.INFLATE.getPriority());
				log.debug("Marking file " + ele + " for inflation");
				ele.save();
				
				// The file is saved before the native shell is told to refresh its state.
				NativeHelper.refreshFile(ele);
				NativeHelper.removeIcon(ele);
	        }}.walk(tree, true, true);

		log.debug("Starting download after inflate request");
		forceDownload();
	}

	/**
	 * Traverses the subtree and marks all files within subtree (and the
	 * subtree itself) as SyncPriority.ALWAYS_KEEP, then triggers a download.
	 * @param tree root of the subtree
	 */
	public void syncTree(final RemoteFile tree) {
		new RemoteTreeWalker() {
			@Override
			public void processFile(final RemoteFile ele) {
	            ele.setSyncPriority(SyncPriority.ALWAYS_KEEP.getPriority());
				log.debug("Marking file " + ele + " for sync");
				ele.save();
				
				NativeHelper.refreshFile(ele);
				NativeHelper.removeIcon(ele);
	        }}.walk(tree, true, true);

		log.debug("Starting download after sync request");
		forceDownload();
	}

	/**
	 * Traverses the subtree and resets the sync priority of all files within
	 * subtree (and the subtree itself), then triggers a deflate.
	 * @param tree root of the subtree
	 */
	public void desyncTree(final RemoteFile tree) {
		new RemoteTreeWalker() {
			@Override
			public void processFile(final RemoteFile ele) {
				ele.resetSyncPriority(true);
				log.debug("Marking file " + ele + " for inflation");
				ele.save();
				
				NativeHelper.refreshFile(ele);
				NativeHelper.removeIcon(ele);
	        }}.walk(tree, true, true);
		// In the Virga app shouldSkipTask drops DEFLATE, so only the priority reset takes effect.
		forceDeflate();
	}
    
    /**
     * Stops any stream for the file, aborts its active HTTP request, and adds it to canceledFiles
     * so running operations can stop through shouldStopOperation. The file stays canceled until
     * resumeNetworkIO.
     */
    public void cancelNetworkIO(RemoteFile lf) {
    	StreamerManager.getInstance().cancelStreamer(lf, null);
    	Map<RemoteFile, HttpRequestBase> active = 
    		ServerAPI.getInstance().getActiveMethods();
		// The map is locked for the whole loop so the key walk and the get below see the same
		// entries.
		synchronized (active) {
			for (RemoteFile file : active.keySet()) {
				if (file.equals(lf)) {
					active.get(lf).abort();
				}
			}
		}
		canceledFiles.add(lf);
    }

    /**
     * Aborts every active request, but it neither records files in canceledFiles nor clears the
     * map.
     */
    public void cancelAllNetworkIO() {
    	Map<RemoteFile, HttpRequestBase> active = 
    		ServerAPI.getInstance().getActiveMethods();
    	synchronized (active) {
	    	for (HttpRequestBase base : active.values()) {
	    		base.abort();
	    	}
    	}
    }
    
    /**
     * Counts the bytes still to upload, passing the current time as the query parameter.
     */
    public long getUploadBytes() {
    	return (DBServer.getInstance().read(CountData.class,
    			SQL.GET_SIZE_TO_UPLOAD.prepared(), "Error getting upload count",
    			System.currentTimeMillis())).getCount();
    }
    
    public boolean shouldStopOperation(RemoteFile lf) {
    	return canceledFiles.contains(lf);
    }

    /**
     * Only schedules transfers; files stay in canceledFiles until resumeNetworkIO.
     */
    public void resumeAllNetworkIO() {
    	forceUpload();
        forceDownload();
    }
    
	public void resumeNetworkIO(RemoteFile lf) {
    	canceledFiles.remove(lf);
    }
	
	public void prefetchFile(RemoteFile file, long numBytes) {
		getDownloadTask().prefetchFile(file, numBytes);
	}
	
	public void cancelPrefetchRequest(RemoteFile file) {
		getDownloadTask().cancelPrefetchRequest(file);
	}
    
	/**
	 * Shutdown counts as paused, so tasks stop transferring while the application exits.
	 */
	public boolean isTransferPausedOrFinished() {
		return pauseTransfer > 0 || 
			com.elrador.app.Application.getInstance().isShuttingDown();
	}
	
	public boolean isSyncPaused() {
		return pauseSync > 0 || 
			com.elrador.app.Application.getInstance().isShuttingDown();
	}

	/**
	 * Controls the sync pause counter.
	 * @param pauseSync if true, increment sync pause count.
	 * 		if false, decrement sync pause count. if this results a new count
	 * 		of zero, resume sync.
	 */
	public synchronized void setPauseSync(boolean pauseSync) {
		// Each true should be matched by a false; an extra false clamps the counter at zero and
		// still forces a sync.
		if (pauseSync) {
			this.pauseSync++;
		} else {
			this.pauseSync--;
			if (this.pauseSync <= 0) {
				this.pauseSync = 0;
				getInstance().forceSync();
			}
		}
	}

	/**
	 * Controls the transfer pause counter.
	 * @param pauseTransfer if true, increment transfer pause count and, if
	 * 		transfers were not paused yet, abort any files being uploaded or
	 * 		downloaded.
	 * 		if false, decrement transfer pause count. if transfers were paused,
	 * 		resume downloads, uploads and sync.
	 */
	public synchronized void setPauseTransfer(boolean pauseTransfer) {
		// Only the first pause, taken while the counter is still 0, starts the abort thread.
		if (pauseTransfer && this.pauseTransfer == 0) {
			SafeRunnable abort = new SafeRunnable() {
				@SuppressWarnings("unchecked")
				public void safeRun() {
					try {
						log.info("Pausing all transfers");
						Map<RemoteFile, HttpRequestBase> active = 
				    		ServerAPI.getInstance().getActiveMethods();
				    	synchronized (active) {
					    	for (HttpRequestBase base : active.values()) {
					    		base.abort();
					    	}
							
							// Clearing after the aborts leaves no stale requests for later cancel
							// calls.
							active.clear();
				    	}
						StatusConsolePage page = (StatusConsolePage) 
							ZumoUI.getInstance().getConsole().getPage(Page.Status);
						page.setCompleted();
					} finally {
						// Cleared in finally so the next first pause can start a new abort thread
						// even if this run threw.
						abortThread = null;
					}
				}
			};
			if (abortThread == null) {
				abortThread = new Thread(abort, "CancelUploads");
				abortThread.setDaemon(true);
				abortThread.start();
			}
		} else if (!pauseTransfer && this.pauseTransfer > 0) {
			StatusConsolePage page = 
				(StatusConsolePage) ZumoUI.getInstance().getConsole().getPage(Page.Status);
			page.setCompleted();
			forceUpload();
			forceDownload();
			forceSync();
			log.info("Resuming transfers");
		}
		// The counter changes only after the branches above, which test its old value.
		if (pauseTransfer) {
			this.pauseTransfer++;
		} else {
			this.pauseTransfer--;
			if (this.pauseTransfer < 0) {
				this.pauseTransfer = 0;
			}
		}
	}

	/**
	 * Polling loop for the sync thread; each pass runs over every registered type, then sleeps one
	 * second.
	 */
	public void run() {
		this.isRunning = true;

		// Due tasks are checked once every second
		while (isRunning) {
			// Types come in enum declaration order, so earlier types are submitted first within a
			// pass.
			for (TaskType type : tasks.keySet()) {
				// Going offline ends the pass; the loop sleeps and tries again.
				if (ConnectionHandler.isOffline()) {
					break;
				}

				if (submittedTaskTypes.contains(type)) {
					continue;
				}

				// A type with no entry counts as due, so each pool task is resubmitted on the next
				// pass after its previous run completes.
				Long delay = taskDelay.get(type);
				SyncTask task = tasks.get(type);

				// skip a task that isn't ready to run yet
				if (delay != null && delay > System.currentTimeMillis()) {
					continue;
				}

				// we have a task to run, remove it from the delay map
				// so it can be resubmitted
				taskDelay.remove(type);
				if (TaskType.SYNC_SINGLE_METADATA == task.getType()) {
					// run inline on this thread, only when scheduled
					if (delay != null) {
						task.run();
					}
				} else {
					// Marked before submitting so that the next pass skips the type until
					// taskComplete clears it.
					submittedTaskTypes.add(task.getType());
					exec.submit(task);
				}
				
				// Stops mid-pass once shutdown has cleared the flag, so no further tasks are
				// submitted.
				if (!isRunning) {
					return;
				}
			}
			
			try {
				// Sets the granularity: scheduled times are honored to within about one second.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// once per second runs are fine
			}
		}
	}

	/**
	 * Does nothing if the thread already exists or the user is not authenticated; it must be
	 * called again after authentication.
	 */
	public void startup() {
		if (syncThread != null || !Authentication.getInstance().isAuthenticated()) {
			return;
		}
		
		setupTasks();
		
		syncThread = new Thread(this, "SyncManager"); 
		syncThread.setPriority(Thread.MIN_PRIORITY);
		syncThread.setDaemon(true);
		syncThread.start();
	}

	/**
	 * join(1) waits at most one millisecond; shutdownNow interrupts running workers. Clearing
	 * syncThread lets startup run again.
	 */
	public void shutdown() {
		try {
			isRunning = false;
			if (syncThread != null) {
				syncThread.join(1);
			}
			syncThread = null;
			if (exec != null) {
				exec.shutdownNow();
			}
		} catch (Exception e) {
			log.error("Cannot join threads", e);
		}
	}

	/**
	 * Allow system sleep if no files being transferred.
	 * 
	 * @param isDownloader
	 *            whether the count is for downloaders or uploaders.
	 * @param num
	 *            number of files currently transferring.
	 */
	public void reportActivity(boolean isDownloader, int num) {
		// Each direction keeps its last reported count; the system counts as idle only when both
		// are zero.
		if (isDownloader) {
			numDownloaders = num;
		} else {
			numUploaders = num;
		}
		
		int total = numDownloaders + numUploaders;

		boolean idle = total == 0; 
		
		// Repeated idle reports do not reschedule, so sleep is allowed 60 s after the first idle
		// report.
		if (idle && allowSleepFuture == null) 
		{
			allowSleepFuture = RunnableManager.getInstance().scheduleOneTimeTask(
					new SafeRunnable() {
						public void safeRun() {
							log.info("allowing sleep");
							NativeHelper.setSleep("SyncManager", false);
							// Cleared so the next idle period schedules a new task.
							allowSleepFuture = null;
						}
					}, SLEEP_DELAY);
			updateStatus(true);
		} else if (!idle) {
			// Keep the system from sleeping while transferring
			NativeHelper.setSleep("SyncManager", true);
			// A transfer starting during the idle wait cancels the pending allow, so sleep stays
			// blocked.
			if (allowSleepFuture != null) {
				allowSleepFuture.cancel(false);
				allowSleepFuture = null;
			}
			updateStatus(true);
		}
	}

	/**
	 * Shows a notification listing the names of the affected files.
	 * 
	 * @param status "update" for updated files, otherwise new files
	 * @param affectedFiles files to list
	 * @param numberOfFilesDisplay number of file names to show
	 */
	public void notifyUser(String status,
			List<RemoteFile> affectedFiles, int numberOfFilesDisplay) {
		// For example, 5 files with 3 shown gives "a, b, c and 2 more."; nothing is shown for an
		// empty list.
		if (affectedFiles.size() > 0) {
			String files = "";
			String delim = "";
			int i = 0;
			for (RemoteFile file : affectedFiles) {
				if (i >= numberOfFilesDisplay)
					break;
				files = files + delim + file.getName();
				delim = ", ";
				i++;
			}
			if (affectedFiles.size() - numberOfFilesDisplay > 0) {
				files = files
						+ i18n.tr(" and {0} more.", 
							new Integer(affectedFiles.size()
								- numberOfFilesDisplay));
			}
			// The reveal action always points at the first file in the list.
			RemoteFile file = affectedFiles.get(0);
			NotificationManager.notifyUser(
					status.equals("update") ? 
						i18n.tr("Files updated on {0}", GeneralConfig.getBrandName())
						: i18n.tr("New files available on {0}", GeneralConfig.getBrandName()), files,
						new RevealFileCallback(file));
		}
	}
	
	protected void scheduleTask(TaskType type, Integer delay) {
		scheduleTask(type, delay, false);
	}
	
	/**
	 * In the Virga app these four types are never scheduled; setupTasks does not register them
	 * there either.
	 */
	protected boolean shouldSkipTask(TaskType type) {
		return AppSettings.isVirgaApp() && 
			(type.equals(TaskType.DEFLATE) ||
					type.equals(TaskType.DOWNLOAD_CHUNK) ||
					type.equals(TaskType.SYNC_METADATA) ||
					type.equals(TaskType.UPLOAD_SHARE));
	}
	
	/**
	 * Schedule the task to run.
	 * @param type Type of task to run.
	 * @param delay Minimum amount of time to wait until running the task. Setting null
	 * 			will use the default delay set in the TaskType.
	 * @param now
	 * 			Whether to replace the scheduled run time even if it is earlier
	 * 			than the new one.
	 */
	protected void scheduleTask(TaskType type, Integer delay, boolean now) {
		if (shouldSkipTask(type)) {
			return;
		}

		// For example, with an entry due at now+1000, a request with a delay of 7500 keeps the
		// entry, while a delay of 0 replaces it with now. Passing now=true always overwrites.
		long now_ms = System.currentTimeMillis();
		long use_delay = delay == null ? type.getDelay() : delay;
		Long exist_delay = taskDelay.get(type);
		if (now || exist_delay == null || exist_delay > now_ms+use_delay) {
			taskDelay.put(type, now_ms + use_delay);
		}
	}
	
	/**
	 * Tasks call this when they finish, so run can submit their type again.
	 */
	protected void taskComplete(SyncTask task) {
		submittedTaskTypes.remove(task.getType());
	}

	/**
	 * New tasks are due at once; reporting types join priorityList and send their progress to this
	 * manager.
	 */
	private void addTask(SyncTask task) {
	    TaskType type = task.getType();
		tasks.put(type, task);
	    scheduleTask(type, 0);

	    if (type.shouldReport()) {
		    priorityList.add(type);
		    task.addProgressListener(this);
	    }
	}
	
	private SyncTask getTask(TaskType type) {
	    return tasks.get(type);
	}
	
	private SyncDownloadTask getDownloadTask() {
	    return (SyncDownloadTask) getTask(TaskType.DOWNLOAD);
	}

	protected void resetExclusiveTask() {
		exclusiveTask = TaskType.ANY;
	}
	
	/**
	 * Succeeds when the token is free or already held by this type, and claims it; the type holds
	 * it until resetExclusiveTask.
	 */
	protected boolean canRunExclusiveTask(TaskType task) {
		if (exclusiveTask != task && exclusiveTask != TaskType.ANY) {
			return false;
		} else {
			exclusiveTask = task;
			return true;
		}
	}

	protected boolean hasRequestedSync() {
		return requestedSync;
	}

	protected void resetRequestedSync() {
		requestedSync = false;
	}
	
	protected long getLastUploadRequest() {
		return lastUploadRequest;
	}

	public void progressComplete(RemoteFile file) {
		updateStatus(true);
	}

	public void progressUpdate(RemoteFile file, long complete, long total) {
		updateStatus(false);
	}

	public void currentFileChanged(RemoteFile file) {
		updateStatus(false);
	}
	
	/**
	 * Unforced refreshes within one second of the previous one are dropped; forced ones always run
	 * and reset the timer.
	 */
	public void updateStatus(boolean forceUpdate) {
		// bail if we issued a global update less than a second ago
		if (!forceUpdate && System.currentTimeMillis() - 
			lastProgressUpdate < 1000) {
			return;
		} else {
			lastProgressUpdate = System.currentTimeMillis();
		}

        boolean active = false;
        String status = null;
        long completed = 0;
        // When no task has a status, the console is given 0 of 1.
        long total = 1;
        long timeRemaining = 0;
        String trayText = null;
		for (TaskType type : priorityList) {
			SyncTask task = getTask(type);
			if (task == null) {
				continue;
			}
			
            status = task.getStatus(true);
            // trayText is set even for tasks with no status, so when none is active it comes from
            // the last task checked.
            trayText = task.getStatus(false);
            
            if (status == null) {
            	continue;
            }
        
            active = true;
            completed = task.getCompleted();
            total = task.getTotal();
            timeRemaining = task.getTimeLeft();
            // The first type in priorityList with a status wins, and later types are not
            // consulted.
            break;
        }

        // With no task status, active streams still count as activity.
        if (!active && numDownloaders > 0) {
            active = true;
            status = i18n.trn("Streaming {0} file...", "Streaming {0} files...", 
            		numDownloaders, new Integer(numDownloaders));
        }

		// UI work is skipped only when nothing is active now, nothing was active before, and the
		// refresh is not forced.
		if (forceUpdate || lastActivity || active) {
			try {
				final StatusConsolePage page =
					(StatusConsolePage) ZumoUI.getInstance().getConsole().getPage(Page.Status);
				if (active) {
					// The tray icon is switched on only on the change from idle to active.
					if (!lastActivity) {
						ZumoUI.getInstance().getTray().setSyncing(true);
					}
					page.setProgress(status, completed, total, timeRemaining);
				} else {
					ZumoUI.getInstance().getTray().setSyncing(false);
					page.setCompleted();
				}
				ZumoUI.getInstance().getTray().setStatusText(trayText);
			} finally {
				// Set in finally so a failing UI call still records this refresh's state.
				lastActivity = active;
			}
		}
	}

	public void onApplicationEvent(Event event) {
	    switch (event) {
            case CONNECTED:
                forceSync();
                forceUpload();
                forceDownload();
                forceLocalServerSync();
                break;
            case PUSH_SERVER_CONNECTED:
            	// setDelay changes the shared enum constant, which is the default that
            	// scheduleTask uses for a null delay. An earlier pending time is kept.
            	TaskType.SYNC_LOCAL_SERVERS.setDelay(SyncTask.LONG_SYNC_DELAY);
            	scheduleTask(TaskType.SYNC_LOCAL_SERVERS, null);
            	break;
            case PUSH_SERVER_DISCONNECTED:
            	TaskType.SYNC_LOCAL_SERVERS.setDelay(SyncTask.NORMAL_SYNC_DELAY);
            	scheduleTask(TaskType.SYNC_LOCAL_SERVERS, null);
        }
	}

	private void setupTasks() {
		// triggers initialization of the notification singleton
		APINotification notify = APINotification.getInstance();
		addTask(new SyncUploadTask());
		addTask(new SyncDownloadTask());
        // The Virga app gets the auto-update task instead of the four types that shouldSkipTask
        // blocks.
        if (!AppSettings.isVirgaApp()) {
            addTask(new SyncMetadataTask());
            addTask(new SyncDownloadChunkTask());
            addTask(new SyncUploadShareTask());
            addTask(new SyncDeflateTask());
        } else {
            addTask(new SyncAutoUpdateTask());
        }
        addTask(new SyncSingleMetadataTask());
        addTask(new SyncLocalServersTask());

        // SYNC_METADATA holds exclusivity first where it runs. Other types are refused by
        // canRunExclusiveTask until it calls resetExclusiveTask.
        exclusiveTask = AppSettings.isVirgaApp() ? TaskType.ANY : TaskType.SYNC_METADATA;
        
		abortThread = null;
		// Both are set before the polling thread starts, so the first upload and sync runs see a
		// fresh request.
		lastUploadRequest = System.currentTimeMillis();
		requestedSync = true;
		// Sleep is allowed until reportActivity reports transfers.
		NativeHelper.setSleep("SyncManager", false);
		AppEventManager.getManager().addEventListener(this);
		// Worker threads are daemons with low priority, so they do not keep the process alive.
		exec = Executors.newFixedThreadPool(NUM_WORKERS, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "SyncTask Worker");
				thread.setDaemon(true);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SyncManager getInstance() {
		if (instance == null) {
			instance = new SyncManager();
		}
		return instance;
	}

	private static SyncManager instance;

	private SyncManager() {
		// Synchronized wrappers, because the polling thread, the workers and outside callers all
		// touch these collections; tasks are only added later, by setupTasks.
		canceledFiles = Collections.synchronizedSet(new HashSet<RemoteFile>());
		taskDelay = Collections.synchronizedMap(new EnumMap<TaskType, Long>(TaskType.class));
		tasks = Collections.synchronizedMap(new EnumMap<TaskType, SyncTask>(TaskType.class));
		submittedTaskTypes = Collections.synchronizedSet(new HashSet<TaskType>());
	    lastActivity = false;
	    priorityList = Collections.synchronizedList(new ArrayList<TaskType>());
	}
}

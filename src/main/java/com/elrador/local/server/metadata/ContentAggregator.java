package com.elrador.local.server.metadata;

import com.elrador.app.AppEventManager;
import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.os.NativeHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

 /**
  * This class takes in a list of directories and traverses them, finding all
  * media files in them.  It takes information from those media files and
  * creates an index for subsequently searching through.
  */
public class ContentAggregator {
  private static ContentAggregator instance;

  private Log log = LogFactory.getLog("com.elrador.local.server.metadata.ContentAggregator");
  private boolean isRunning = false;

  // Fields to handle worker thread list
  private List<Thread> threadList = Collections.synchronizedList(new LinkedList<Thread>());
  // Fields to handle work list
  private List<WorkItem> processingList = Collections.synchronizedList(new LinkedList<WorkItem>());  // Items currently being processed.
  private Map<WorkItem, Future<?>> futureProcesses = new HashMap<WorkItem, Future<?>>();              // Items being re-added after a timeout.
  private BlockingQueue<WorkItem> contentQueue = new PriorityBlockingQueue<WorkItem>(); // Items waiting to be processed.
  // Fields to track top directories
  private Map<LocalServerFile, Integer> rootMap = Collections.synchronizedMap(new HashMap<LocalServerFile, Integer>());  // Used to keep track of how many items are pending for a root.
  private LocalServerFileService lsfService = LocalServerFileService.getInstance();               // Easy access to file service.

  private static final int THREAD_COUNT = 2;

  public static ContentAggregator getAggregator() {
    if (instance == null) {
      instance = new ContentAggregator();
    }
    return instance;
  }

  private ContentAggregator() {
  }

  /**
   * Fires the started event on the empty-to-one transition of the processing list. This can happen
   * more than once in a run, because the list can briefly empty while items are still queued.
   */
  private synchronized void startedIndexing(WorkItem _item) {
    processingList.add(_item);

    if (processingList.size() == 1) {
      log.debug("Started indexing content");
      AppEventManager.getManager().dispatchEvent(AppEventManager.Event.METADATA_INDEX_STARTED);

    }
  }

  /**
   * Decrements the pending count for the item's top directory. A missing or non-positive count is
   * logged and clamped to 1 first, so the stored count never drops below zero. The completed event
   * fires only when both the queue and the processing list are empty.
   */
  private synchronized void finishedIndexing(WorkItem _item) {
    processingList.remove(_item);

    if (_item.topDir != null) {
      Integer count = rootMap.get(_item.topDir);
      if (count == null || count < 1) {
        log.warn("RootMap count " + count + " was bad for " + _item);
        count = 1;
      }
      count--;
      rootMap.put(_item.topDir, count);
    }

    if (!isDoingWork()) {
      log.debug("Finished indexing content");
      AppEventManager.getManager().dispatchEvent(AppEventManager.Event.METADATA_INDEX_COMPLETED);
    }
  }

  /**
   * isRunning is set before the workers exist; they are created later on a scheduled task, once
   * the metadata service has started. The loop tops the list up to THREAD_COUNT.
   */
  public void startup() {
    if (isStarted()) {
      return;
    }
    isRunning = true;

    RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
      public void safeRun() {
        // Make sure metadata service has started as well...
        LocalServerMetadataService.getInstance().startup();

        // Drop workers that have already exited, then start worker threads.
        for (Thread old : new ArrayList<Thread>(threadList)) {
          if (!old.isAlive()) {
            threadList.remove(old);
          }
        }
        while (threadList.size() != THREAD_COUNT) {
          Thread t = new WorkerThread();
          threadList.add(t);
          t.start();
        }
      }
    });
  }

  /**
   * Iterates over a copy because threads are removed from threadList inside the loop. Each worker
   * gets up to 100 ms to exit and is dropped from the list whether or not it has finished.
   */
  public void shutdown() {
    log.debug("Shutting down");
    isRunning = false;

    List<Thread> iteratableList = new ArrayList<Thread>(threadList);
    for (Thread t : iteratableList) {
      try {
        t.interrupt();
        t.join(100);
        threadList.remove(t);
      }
      catch (InterruptedException e) {
      }
    }
  }

  public boolean isStarted() {
    return isRunning;
  }

  public boolean isDoingWork() {
    return size() != 0;
  }

  /**
   * Counts queued and in-progress items only. Delayed re-adds held in futureProcesses are not
   * counted, so this can be 0 while re-adds are still pending.
   */
  public int size() {
    return contentQueue.size() + processingList.size();
  }

  /**
   * Walks a directory tree and determines how many files of each filetype are
   * present in each directory.  Once complete, it will remove the directories
   * with too few of a given type.
   *
   * Once done, it will return a mapping of each file type -> list of directories
   * with that many files/subfolders of the file type.
   *
   * The files which are counted come from the filetypehandler classes.
   *
   * In order to avoid polluting the type caches with the list of directories
   * we're scanning, it counts the files entirely as a pre-scan step.
   *
   * @return The map with the directories sorted by filetype.
   */
  public Map<FileCategory, Set<File>> findRoots() {
    // First pass through to count the files.
    Map<FileCategory, Map<File, Integer>> countedCategories = new EnumMap<FileCategory, Map<File, Integer>>(FileCategory.class);
    // Counts from every media scan root go into one shared map before any threshold is applied.
    for (File dir : NativeHelper.getMediaScanRoots()) {
      scanForRoots(dir, countedCategories);
    }

    // Now remove all the entries which don't meet the threshold for each category.
    Map<FileCategory, Set<File>> categories = new EnumMap<FileCategory, Set<File>>(FileCategory.class);
    for (FileCategory category : countedCategories.keySet()) {
      Map<File, Integer> currentDirectory = countedCategories.get(category);
      Set<File> directoryMeetingCriteria = new TreeSet<File>();   // keep it sorted.

      log.info("Processing findRoots() for category: " + category);

      for (File f : currentDirectory.keySet()) {
        if (f.isDirectory() && currentDirectory.get(f) >= FiletypeHandler.getDirectoryCriteria(category)) {
          directoryMeetingCriteria.add(f);
        }
      }

      if (!directoryMeetingCriteria.isEmpty()) {
        categories.put(category, directoryMeetingCriteria);
      }
    }

    return categories;
  }

  /**
   * Recursively walks a directory tree (depth first) to find directories which
   * support handling of their contents.
   *
   * It marks counts across both directories and the individual file to make it
   * easy to find appropriate directories.  The goal is to filter down to just
   * directories which have a certain "significant" number of files, as that
   * should prune down on small directories which happen to have a file of that
   * type.
   *
   * @param _dir The top directory to scan the children for.
   * @param _countedCategories The currently found directories to update.
   */
  private void scanForRoots(File _dir, Map<FileCategory, Map<File, Integer>> _countedCategories) {
    // Hidden files and directories are skipped with their whole subtree. A directory whose listing
    // is null is not a file either, so it is silently ignored.
    if ((_dir != null) && !_dir.isHidden()) {
      if (_dir.isDirectory() && (_dir.listFiles() != null)) {
        File[] fileList = _dir.listFiles();

        for (File child : fileList) {
          scanForRoots(child, _countedCategories);
        }
      }
      else if (_dir.isFile() && FiletypeHandler.canHandle(_dir)) {
        FileCategory category = FileCategory.detectCategory(_dir);
        markCount(_countedCategories, category, _dir);
      }
    }
  }

  /**
   * Increments the count for a file or directory and propagates it to the
   * parent: always for files, and for directories once they reach the
   * category's criteria.
   */
  private void markCount(Map<FileCategory, Map<File, Integer>> _countedCategories, FileCategory _category, File _file) {
    // Example with a criteria of 3: three music files each get a count of 1 and raise their
    // directory to 1, 2, then 3. At exactly 3 the directory adds 1 to its parent, and a fourth
    // file does not propagate again. A parent's count is therefore its own matching files plus its
    // qualifying subdirectories. Files also get an entry of 1 in the map.
    Map<File, Integer> currentDirectory = null;
    boolean added = false;
    if (_countedCategories.containsKey(_category)) {
      currentDirectory = _countedCategories.get(_category);
    }
    else {
      currentDirectory = new HashMap<File, Integer>();
      added = true;
    }

    Integer count = 1;
    if (currentDirectory.containsKey(_file)) {
      count += currentDirectory.get(_file);
    }
    currentDirectory.put(_file, count);
    if (added) {
      _countedCategories.put(_category, currentDirectory);
    }

    if (_file.isFile()) {
      markCount(_countedCategories, _category, _file.getParentFile());
    }
    else if (count == FiletypeHandler.getDirectoryCriteria(_category) && (_file.getParentFile() != null)) {
      markCount(_countedCategories, _category, _file.getParentFile());
    }
  }

  /**
   * Used to tell the content aggregator of a new file.  It must be a valid
   * file as a top directory.  Will skip if already in the queue.
   *
   * @param _lsf The directory to add as a top directory
   */
  public void addTopDirectory(LocalServerFile _lsf) {
    if ((_lsf == null) || !_lsf.isTopDir()) {
      return;
    }

    Integer count = rootMap.get(_lsf);
    // A positive count means items under this top directory are still queued or running, so it is
    // not queued a second time.
    if ((count != null) && (count > 0)) {
      // Skip since it's already in the queue.
      log.info("Skipping TopDir since it's still in the queue: " + _lsf);
      return;
    }

    // Top directories are always traversed recursively and track themselves.
    addFile(_lsf, true, _lsf);
  }

  /**
   * As a result of a filesystem change, add a file and (if a directory) its
   * children so that the metadata can be updated.
   *
   * @param _lsf The file or directory to scan.
   * @param _recurse If a directory, whether to recursively process it.
   */
  public void addFile(LocalServerFile _lsf, boolean _recurse) {
    addFile(_lsf, _recurse, null);
  }

  /**
   * Handles the actual file add - it is able to have a parent top directory
   * explicitly set.
   *
   * @param _lsf The file to add.
   * @param _recurse If a directory, whether to recursively process it.
   * @param _topDir The tracking top directory to use, or null.
   */
  private void addFile(LocalServerFile _lsf, boolean _recurse, LocalServerFile _topDir) {
    // Directories always pass. Files pass only when they are new, dirty, newer or changed in size.
    if ((_lsf == null) || (!_lsf.isDir() && !FiletypeHandler.shouldHandle(_lsf))) {
      return;
    }
    addFile(_lsf.getFile(), _recurse, _topDir);
  }

  /**
   * Adds a file by its filesystem path.
   *
   * @param _file The file or directory to scan.
   * @param _recurse If a directory, whether to recursively process it.
   */
  public void addFile(File _file, boolean _recurse) {
    addFile(_file, _recurse, null);
  }

  /**
   * Queues the file for processing if it can be handled, isn't ignored, isn't
   * a symlink and lies under a known top directory.
   *
   * The top directory can only be passed by files under it - it can't be set
   * explicitly since this is merely used to mark activity for a top
   * directory.
   *
   * @param _file The file or directory to scan.
   * @param _recurse If a directory, whether to recursively process it.
   * @param _topDir The tracking top directory to use, or null.
   */
  private void addFile(File _file, boolean _recurse, LocalServerFile _topDir) {
    if (_file == null) {
      return;
    }
    else if (_file.isDirectory() || FiletypeHandler.canHandle(_file)) {
      // An existing file that isn't yet known to the LSF service may belong
      // to albums we can't determine here, so mark the referencing albums dirty.
      if (_file.exists()) {
        if (!_file.isDirectory()) {
          LocalServerFile tmpLsf = lsfService.findByFile(_file, false, false, false);
          if (tmpLsf == null) {
            // notify LSFContent
            LocalServerMetadataService.getInstance().
                markReferencingApplicationAlbumsDirty(_file, System.currentTimeMillis());
          }
        }
      }

      // The ignore and symlink checks come after the dirty-marking above, so an ignored file can
      // still mark albums dirty.
      if (FiletypeHandler.shouldIgnore(_file)) {
        return;
      }
      else if (NativeHelper.isSymlink(_file.getPath())) {
        log.info("Skipping symlink: " + _file);
        return;
      }

      // We can't process if there's no defined top directory.
      if (lsfService.findTopDirectoryByFile(_file) == null) {
        log.info("Skipping file without a topdir: " + _file);
        return;
      }

      // Welcome to the queue, pal.
      addWorkItem(new WorkItem(_file, _recurse, _topDir));
    }
  }

  private void addWorkItem(WorkItem _item) {
    addWorkItem(_item, false);
  }

  /**
   * Synchronized so the duplicate checks and the insert happen atomically. An item already queued
   * is dropped. An item in progress or already deferred is retried in 15 s, replacing any earlier
   * retry. Otherwise it is counted toward its top directory and queued. A deferred item is counted
   * only when it is finally queued.
   */
  private synchronized void addWorkItem(WorkItem _item, boolean _removeFuture) {
    if (_removeFuture) {
      futureProcesses.remove(_item);
    }

    if (contentQueue.contains(_item)) {
      // Skipping duplicate - already in the queue waiting for processing.
      log.info("Skipping duplicate entry: " + _item.file);
      return;
    }
    else if (processingList.contains(_item) || futureProcesses.containsKey(_item)) {
      // Adding an item as we're already in the process of handling it.
      // Issue is one of event amplification, when events come in during
      // a scan of the directory, or if we're in the process of adding a topdir
      // and previously added children.
      // This is bad behavior, but will "fix" it by delaying.
      //
      // Note - problems this could cause are if the work item is actually
      // waiting in a filtered list - we're swallowing saying we'll add it
      // again and then lose it.

      // Cancel any pending re-add before scheduling a new one.
      if (futureProcesses.containsKey(_item)) {
        Future f = futureProcesses.get(_item);
        if (!f.isDone()) {
          // cancel(false) lets a retry that has already started run to completion.
          f.cancel(false);
        }
      }
      Future timeFuture = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
        public void safeRun() {
          addWorkItem(_item, true);
        }
      }, 15000);

      futureProcesses.put(_item, timeFuture);

      return;
    }

    if (_item.topDir != null) {
      Integer count = rootMap.get(_item.topDir);
      if (count == null) {
        count = 0;
      }

      count++;
      rootMap.put(_item.topDir, count);
    }

    // The priority queue puts files ahead of directories. Items of the same kind compare equal, so
    // their order is not FIFO.
    contentQueue.add(_item);
  }

  /**
   * Equality ignores topDir, so a duplicate arriving with a different top directory is dropped and
   * never counts toward that directory.
   */
  private class WorkItem implements Comparable<WorkItem> {
    protected File file;
    protected LocalServerFile topDir;
    protected boolean recurse;

    public WorkItem(File _file, boolean _recurse, LocalServerFile _topDir) {
      file = _file;
      recurse = _recurse;
      topDir = _topDir;
    }

    @Override
    public String toString() {
      return (file != null) ? file.toString() : "null";
    }

    /**
     * Checks the filesystem on every comparison. A directory that has since been deleted reports
     * false and sorts with the files.
     */
    public int compareTo(ContentAggregator.WorkItem _item) {
      if (file.isDirectory() == _item.file.isDirectory()) {
        return 0;
      }
      else if (file.isDirectory()) {
        // If this item is a directory, we want it last (i.e. greater).
        return 1;
      }
      else {
        // If this item is a file, we want it first (i.e. less).
        return -1;
      }
    }

    @Override
    public boolean equals(Object _rhs) {
      if (this == _rhs) {
        return true;
      }
      else if (_rhs == null) {
        return false;
      }
      else if ((file == null) || !(_rhs instanceof ContentAggregator.WorkItem)) {
        // With no file, or with a non-WorkItem argument, equality falls back to identity.
        return super.equals(_rhs);
      }

      WorkItem rhsObj = (WorkItem) _rhs;
      // If we're both directories, the recursion status must be equal too.
      if (file.isDirectory()) {
        return file.equals(rhsObj.file) && (recurse == rhsObj.recurse);
      }
      else {
        return file.equals(rhsObj.file);
      }
    }

    @Override
    public int hashCode() {
      int hash = 7;
      hash = 67 * hash + (this.file != null ? this.file.hashCode() : 0);
      return hash;
    }
  }

  private class WorkerThread extends Thread {
    FileFilter metadataFilter = new FileFilter() {
      public boolean accept(File _pathname) {
        return _pathname.isDirectory() || FiletypeHandler.canHandle(_pathname);
      }
    };

    public WorkerThread() {
      super("ContentAggregator Worker");

      // Daemon threads, so idle workers never keep the process alive.
      setDaemon(true);
      setPriority(Thread.MIN_PRIORITY);
    }

    public void run() {
      try {
        // isRunning is checked only between items; shutdown relies on interrupt to break a blocked
        // take().
        while (isRunning) {
          WorkItem item = contentQueue.take();
          // Paired with finishedIndexing in the finally block, so processing-list and
          // top-directory counts stay balanced even when handling throws.
          startedIndexing(item);

          try {
            if (item.file.isDirectory()) {
              if (lsfService.findTopDirectoryByFile(item.file) != null) {
                // Pull down all the immediate children; subdirectories are
                // only added when recursing.
                File[] children = item.file.listFiles(metadataFilter);

                // Add them...
                if (children != null) {
                  for (File f : children) {
                    // Without recursion only direct files are queued and subdirectories are
                    // skipped. Queued children inherit this item's top directory.
                    if (item.recurse || f.isFile()) {
                      addFile(f, item.recurse, item.topDir);
                    }
                  }
                }
                else {
                  log.warn("listFiles returned null for item: " + item);
                }

                // process existing children if file found in lsfService.
                LocalServerFile lsf = lsfService.findByFile(item.file, false, false, false);
                if (lsf != null) {
                  lsfService.findChildren(lsf, false, false, metadataFilter);
                }

                Thread.yield();
              }
              else {
                log.info("Skipping directory which doesn't have a top directory: " + item.file);
              }
            }
            else {
              LocalServerFile lsf = lsfService.findByFile(item.file, true, false, false);

              if (lsf != null) {
                FiletypeHandler.handle(lsf);
              }

              // We sleep after checking the file so that we can throttle the
              // amount we work.
              Thread.sleep(50);
            }
          }
          catch (Throwable t) {
            // Interruption is rethrown to end the thread, after the finally block has run. Any
            // other error is logged and the worker continues with the next item.
            if (t instanceof InterruptedException) {
              throw (InterruptedException) t;
            }

            log.error("error processing " + item, t);
          }
          finally {
            finishedIndexing(item);
          }
        }
      }

      // Since we're an interruptable thread, we'll toss the interrupted
      // exception out when interrupted. Don't log.
      catch (InterruptedException e) {
      }
    }
  }
}

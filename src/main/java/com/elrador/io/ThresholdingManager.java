package com.elrador.io;

import com.elrador.app.RunnableManager;
import com.elrador.file.RemoteFile;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps track of uploads to the server, and will add delays if uploads are happening too fast
 * 
 */
public class ThresholdingManager {
  // List of delays based on how often a particular file is uploaded
  protected final static long[] DELAY_LEVELS = {
    0, // no delay
    300000, // 5 mins
    1200000, // 20 mins
    3600000, // 1 hour
    21600000 // 6 hours
  };
  
  // If this is reached, the file moves to the next level of DELAY_LEVELS
  protected final static int THRESHOLD = 5;
  
  // uploads must reach threshold over this many milliseconds to trigger a delay
  protected final static long TIME_WINDOW = 21600000; // 6 hours
  
  // upload history per file
  protected Map<RemoteFile,ThresholdInfo> thresholdMap;
  
  /**
   * Created lazily on the first getInstance call.
   */
  protected static ThresholdingManager _instance = null;
  protected static Log log = LogFactory.getLog("com.elrador.io.ThresholdingManager");

//------------------------------------------------------------------------
  
  public static ThresholdingManager getInstance() {
    if (_instance == null) {
      _instance = new ThresholdingManager(); 
    }
    return _instance;
  }
  
  /**
   * Records an upload, which may postpone the file's next allowed upload.
   */
  public static void didUpload(RemoteFile file) {
    getInstance().calculateThreshold(file);
  }
  
  protected ThresholdingManager() {
    // Iteration over a synchronized map still needs the map's lock, which both the cleanup and
    // calculateThreshold take.
    thresholdMap = Collections.synchronizedMap(new HashMap<RemoteFile,ThresholdInfo>());

    // remove members of thresholdMap that are "old" every 1 hour
    RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
      public void safeRun() {
        synchronized (thresholdMap) {
          // Keys are collected first and removed afterwards, so the key set is not changed while
          // it is iterated.
          ArrayList<RemoteFile> entriesToRemove = new ArrayList<RemoteFile>();
          for (RemoteFile file : thresholdMap.keySet()) {
            ThresholdInfo ti = thresholdMap.get(file);
            if (ti == null || ti.isOld()) {
              entriesToRemove.add(file);
            }
          }
          
          for (RemoteFile file : entriesToRemove) {
            thresholdMap.remove(file);
          }
        }
      }
    }, 3600000 /* 1 hour */, false);
  }

  //------------------------------------------------------------------------

  /**
   * Modifies the nextUploadTime of the RemoteFile passed in
   * @param file the file being uploaded.
   **/
  protected void calculateThreshold(RemoteFile file) {
    
    synchronized(thresholdMap) {
      ThresholdInfo ti;
      if (thresholdMap.containsKey(file)) {
        ti = thresholdMap.get(file);
      } else {
        ti = new ThresholdInfo();
        thresholdMap.put(file,ti);
      }
      ti.addTime(file);
    }
  }

  //-----------------
  // private classes
  //-----------------
  private class ThresholdInfo {
    // list of the times of the last few uploads
    protected LinkedList<Long> uploadTimes;
    
    // index into DELAY_LEVELS
    protected int currentDelayIndex;
    
    // time of last upload
    protected long lastUpdateTime;
    
    protected long clearTime;
    
    public ThresholdInfo() {
      uploadTimes = new LinkedList<Long>();
      currentDelayIndex = 0;
      lastUpdateTime = 0;
      clearTime = System.currentTimeMillis();
    }
    
    /**
     * Each upload adds a timestamp, and timestamps older than TIME_WINDOW (6 h) are dropped.
     * Reaching THRESHOLD (5) within the window clears the list and raises the delay level by one,
     * capped at 6 h. If a window passes since the last clear without reaching it, the level drops
     * to 0, except at the top level while uploads remain. Example: five uploads in an hour from
     * level 0 give level 1, so the next upload waits 5 min.
     */
    public void addTime(RemoteFile file) {
      long time = System.currentTimeMillis();

      lastUpdateTime = time;
      uploadTimes.add(time);
      cleanUploadTimes(time);
      if (uploadTimes.size() >= THRESHOLD) {
        clear(time);
        currentDelayIndex++;
      } else if ((clearTime < (time - TIME_WINDOW)) &&
              !((currentDelayIndex == DELAY_LEVELS.length -1) &&
                  (uploadTimes.size() != 0))) {
        clear(time);
        currentDelayIndex = 0;
      }
      
      if (currentDelayIndex > DELAY_LEVELS.length - 1) {
        currentDelayIndex = DELAY_LEVELS.length - 1;
      }
      if (currentDelayIndex < 0) {
        currentDelayIndex = 0;
      }
      
      // Level 0 leaves the file's next upload time unchanged and skips the save.
      if (currentDelayIndex == 0) return;

      long nextUploadTime = time + DELAY_LEVELS[currentDelayIndex];
      file.setNextUploadTime(nextUploadTime);
      file.save();
    }
    
    public boolean isOld() {
      long time = System.currentTimeMillis();
      
      cleanUploadTimes(time);
      
      // An entry can be dropped once no uploads remain in the window, and either no delay is
      // active or the last upload is over 6 h old.
      return (uploadTimes.isEmpty() && ((currentDelayIndex == 0) || 
              (lastUpdateTime < time - TIME_WINDOW)));
    }
    
    private void cleanUploadTimes(long time) {
      // remove the upload times that are older than time - TIME_WINDOW
      while (uploadTimes.peek() != null && uploadTimes.peek() < (time-TIME_WINDOW)) {
        uploadTimes.poll();
      }
    }
    
    private void clear(long time) {
      uploadTimes.clear();
      clearTime = time;
    }
  }
}

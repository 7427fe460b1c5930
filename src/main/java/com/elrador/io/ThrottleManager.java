/*
 * Paces data transfers to per-second download and upload byte budgets. Callers of requestBandwidth
 * queue a BandwidthRequest and block until one worker thread grants it. That worker starts only
 * when startup runs. The worker hands each grant over through _currentThread under the
 * _threadNotifier monitor, so granted callers are released one at a time. A task registered with
 * RunnableManager refills both budgets whenever the wall-clock second advances, and wakes the
 * worker through the manager's own monitor. Budgets can go negative, and that debt is charged to
 * the next second.
 */
package com.elrador.io;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.SpeedSettings;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.util.SafeRunnable;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

public class ThrottleManager implements StartupComponent, ShutdownComponent {
  /**
   * Floor for any nonzero limit, 10 * 1024 = 10240; a configured 5000 is raised to 10240.
   */
  protected static final long MINIMUM_THROTTLE = 10 * 1024;

  protected LinkedBlockingQueue<BandwidthRequest> _requests = new LinkedBlockingQueue<BandwidthRequest>();

  protected long _currentSecond;

  /**
   * Grants subtract the full request size here, so this can drop below zero.
   */
  protected long _downloadBytesLeftThisSecond;

  protected boolean _downloadUnthrottled;

  protected long _uploadBytesLeftThisSecond;

  protected boolean _uploadUnthrottled;

  /**
   * Set by the worker to the thread it just granted, and cleared by that thread once it sees
   * itself here.
   */
  protected Thread _currentThread;

  protected Object _threadNotifier;

  protected static ThrottleManager _instance;

  protected static Thread _instanceThread;

  protected static boolean _isRunning;

  public static ThrottleManager getInstance() {
    if (_instance == null) {
      _instance = new ThrottleManager();
    }

    return _instance;
  }

  protected ThrottleManager() {
    final ThrottleManager manager = this;

    _isRunning = true;

    _threadNotifier = new Object();

    _instanceThread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        while (_isRunning) {
          try {
            BandwidthRequest request = _requests.take();

            synchronized (manager) {
              // A request is granted while the budget is above zero, even if it asks for more than
              // remains; the excess becomes debt.
              if ((request.download && (_downloadUnthrottled || _downloadBytesLeftThisSecond > 0)) ||
                  (!request.download && (_uploadUnthrottled || _uploadBytesLeftThisSecond > 0))) {
                _currentThread = request.thread;

                request.retry = false;

                if (request.download) {
                  _downloadBytesLeftThisSecond -= request.bytes;
                } else {
                  _uploadBytesLeftThisSecond -= request.bytes;
                }
              } else if (request.retry) {
                manager.wait();
              } else {
                request.retry = true;
              }
            }

            synchronized (_threadNotifier) {
              if (_currentThread != null) {
                _threadNotifier.notifyAll();
                // The worker blocks until the granted caller clears _currentThread and notifies,
                // so only one grant is outstanding at a time.
                _threadNotifier.wait();
              }
            }

            if (request.retry) {
              _requests.put(request);
            }
          } catch (InterruptedException e) {}
        }
      }
    }, "ThrottleManager");

    RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
      @Override
      public void safeRun() {
        synchronized (manager) {
          long now = System.currentTimeMillis() / 1000;

          if (now > _currentSecond) {
            long maxDownloadBandwidth = SpeedSettings.getMaxDownloadBandwidth();
            long bytesLeft;

            // A limit of 0 turns throttling off, and requestBandwidth then returns at once for
            // that direction.
            if (maxDownloadBandwidth == 0) {
              _downloadUnthrottled = true;
              _downloadBytesLeftThisSecond = 0;
            } else {
              _downloadUnthrottled = false;

              if (maxDownloadBandwidth < MINIMUM_THROTTLE) {
                maxDownloadBandwidth = MINIMUM_THROTTLE;
              }

              // Leftover budget is dropped but debt is carried: with a max of 20480 and -5000
              // left, the next second gets 15480; with 3000 left, it gets 20480.
              if (_downloadBytesLeftThisSecond < 0) {
                bytesLeft = _downloadBytesLeftThisSecond;
              } else {
                bytesLeft = 0;
              }

              _downloadBytesLeftThisSecond = maxDownloadBandwidth + bytesLeft;
            }

            long maxUploadBandwidth = SpeedSettings.getMaxUploadBandwidth();

            if (maxUploadBandwidth == 0) {
              _uploadUnthrottled = true;
              _uploadBytesLeftThisSecond = 0;
            } else {
              _uploadUnthrottled = false;

              if (maxUploadBandwidth < MINIMUM_THROTTLE) {
                maxUploadBandwidth = MINIMUM_THROTTLE;
              }

              if (_uploadBytesLeftThisSecond < 0) {
                bytesLeft = _uploadBytesLeftThisSecond;
              } else {
                bytesLeft = 0;
              }

              _uploadBytesLeftThisSecond = maxUploadBandwidth + bytesLeft;
            }

            _currentSecond = now;

            manager.notifyAll();
          }
        }
      }
    }, 1000, false);
  }

  public void startup() {
    _instanceThread.setDaemon(true);
    _instanceThread.start();
  }

  public static void requestBandwidth(String serverId, long bytes, boolean download) {
    getInstance().requestBandwidth(Thread.currentThread(), serverId, bytes, download);
  }

  /**
   * Unthrottled directions and servers whose info reports LAN skip the queue. The server info is
   * looked up only for a non-empty serverId.
   */
  protected void requestBandwidth(Thread thread, String serverId, long bytes, boolean download) {
    LocalServerInfo info = null;
    
    if (StringUtils.isNotEmpty(serverId)) {
      info = ServerSettings.getInstance().getLocalServerInfoById(serverId);
    }
    
    if ((download && _downloadUnthrottled) || (!download && _uploadUnthrottled) ||
        (info != null && info.isLAN())) {
      return;
    }

    try {
      _requests.put(new BandwidthRequest(thread, bytes, download));

      // Wakes the worker if it is waiting after a second refusal, so the new request gets checked.
      synchronized (this) {
        notifyAll();
      }

      synchronized(_threadNotifier) {
        boolean interrupted = false;

        // An interrupt does not end the wait; it is recorded and re-raised after the grant.
        while (thread != _currentThread) {
          try {
            _threadNotifier.wait();
          } catch (InterruptedException e) {
            interrupted = true;
          }
        }

        // Clearing _currentThread and notifying releases the worker's wait so it can take the next
        // request.
        _currentThread = null;

        _threadNotifier.notifyAll();

        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    } catch (InterruptedException e) {}
  }

  /**
   * Clears the loop flag, waits at most 1 ms for the worker, then drops the singleton so
   * getInstance builds a new manager.
   */
  public void shutdown() {
    _isRunning = false;

    try {
      _instanceThread.join(1);

      _instance = null;
    } catch (InterruptedException e) {}
  }

  private class BandwidthRequest {
    public Thread thread;

    public long bytes;

    public boolean download;

    /**
     * Set after a first refusal; a refusal while this is set makes the worker wait for a refill.
     */
    public boolean retry;

    public BandwidthRequest(Thread thread, long bytes, boolean download) {
      this.thread = thread;
      this.bytes = bytes;
      this.download = download;

      retry = false;
    }
  }
}

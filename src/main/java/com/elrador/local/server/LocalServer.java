package com.elrador.local.server;

import com.elrador.app.AppEventManager;
import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.local.server.http.HttpInterface;
import com.elrador.local.server.metadata.ContentAggregator;
import com.elrador.local.server.relay.RelayProxyInterface;
import com.elrador.localgateway.LocalGatewayInterface;
import com.elrador.localgateway.LocalGatewayListener;
import com.elrador.localgateway.PortMapping;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.security.Password;

/**
 * This class is the aggregation of all the components associated with the
 * local server.
 */
public class LocalServer implements StartupComponent, ShutdownComponent, LocalGatewayListener,
    EventListener {
  /**
   * Logger.
   */
  private final static Log log = LogFactory.getLog(LocalServer.class);

  /**
   * Instance reference.
   */
  private static LocalServer instance = null;

  private static String serverId = null;

  private final HttpInterface httpInterface;

  private final RelayProxyInterface relayProxyInterface;

  private final LocalGatewayInterface gatewayInterface;

  private final ContentAggregator aggregatorInstance;

  private final Map<Long, Long> periodicScanTasks;

  private boolean running = false;

  /**
   * Randomized password for the httpz private key.
   */
  private final String httpzPrivateKeyPassword;

  private String authToken;

  private String driveName;

  private Future<?> reregisterFuture;

  private SafeRunnable reregisterTask;

  private boolean httpzKeyAdded;

  private int reregisterFailures;
  
  private LocalServerFileService lsfService = LocalServerFileService.getInstance();

  /**
   * Returns this object's instance.
   */
  public static LocalServer getInstance() {
    if (instance == null) {
      instance = new LocalServer();
    }

    return instance;
  }

  /**
   * Returns the unique identifier for this local server. This returns a
   * very non-standard "UUID", created from breaking up the machine's UUID
   * into several parts, and converting the hexadecimal to longs and then
   * base62.
   */
  public static String getServerId() {
    // Computed once and cached for the life of the process. Each '-'-separated hex part must fit
    // in a signed long or Long.valueOf throws.
    if (serverId == null) {
      serverId = "";
      String[] hexparts = StringUtils.split(MiscSettings.getMachineUUID(), '-');
      for (String hexpart : hexparts) {
        serverId = serverId + URLHelper.encode62(Long.valueOf(hexpart, 16));
      }
    }

    return serverId;
  }

  /**
   * Constructor for the local server composite object.
   */
  private LocalServer() {
    this.httpInterface = HttpInterface.getInstance();
    this.relayProxyInterface = new RelayProxyInterface();
    this.gatewayInterface = new LocalGatewayInterface();
    this.aggregatorInstance = ContentAggregator.getAggregator();

    // Mixing in the current time makes the password differ on every construction.
    this.httpzPrivateKeyPassword =
        Password.obfuscate(DigestUtils.shaHex(getServerId() + System.currentTimeMillis() +
            "httpz private key password"));

    this.periodicScanTasks = new HashMap<Long, Long>();
    this.authToken = null;
    this.driveName = null;
    this.reregisterFailures = 0;
  }

  public int getHttpPort() {
    return httpInterface.getHttpPort();
  }

  public int getHttpzPort() {
    return httpInterface.getHttpzPort();
  }

  public String getDriveName() {
    return driveName;
  }

  /**
   * Restart the local server safely without restarting the app.
   */
  public void restart() throws Exception {
    httpInterface.restart();
    // The restarted interface may have picked new ports.
    gatewayInterface.requestPortMapping(httpInterface.getHttpPort());
    gatewayInterface.requestPortMapping(httpInterface.getHttpzPort());

    safeRegisterWithServerAndRelay(true);
  }

  /**
   * Adds a folder with name and schedules periodic scanning for it.
   * 
   * @param folder
   *          the new folder.
   * @param name
   *          the name to display; an empty name is rejected.
   * @return the new top directory, or null if the folder or name is missing
   */
  public LocalServerFile addFolder(File folder, String name) {
    if (folder == null || StringUtils.isEmpty(name)) {
      return null;
    }

    // replaceExisting is true, so adding an existing folder again reschedules its scan.
    LocalServerFile topDir = lsfService.findOrCreateTopDir(folder, name, true);
    schedulePeriodicScan(topDir, false, true);
    return topDir;
  }

  /**
   * Removes a top directory on localhost.
   */
  public boolean removeFolder(LocalServerFile topDir) {
    if (topDir == null) {
      return true;
    }

    // The id is read before removal so the scan can still be unscheduled afterwards.
    long id = topDir.getId();

    if (lsfService.removeTopDir(topDir)) {
      unschedulePeriodicScan(id);

      return true;
    }

    return false;
  }

  public String getHttpzPrivateKeyPassword() {
    return httpzPrivateKeyPassword;
  }

  /**
   * Main start method. This starts the necessary services for a server.
   * 
   * @throws ComponentException
   *           on error.
   */
  public void startup() throws ComponentException {
    // Don't start if they aren't authenticated.
    if (!Authentication.getInstance().isAuthenticated()) {
      log.info("not authenticated");
      return;
    }
    // Each AUTHENTICATED runs the start-up chain again: a running server is not started twice.
    synchronized (this) {
      if (running) {
        return;
      }
    }

    // Turn on the listener.
    AppEventManager.getManager().addEventListener(this);

    try {
      // All keystore edits lock on ZumoKeystore.class. Any stale httpz key is removed here and is
      // only re-added from registration data.
      synchronized (ZumoKeystore.class) {
        ZumoKeystore.createKeystore();
        ZumoKeystore.removePrivateKey("httpz");
        httpzKeyAdded = false;
      }

      // Bring up the listener.
      log.info("starting up http interface");
      httpInterface.startUp();
      // running must be true before registration, because safeRegisterWithServerAndRelay returns
      // early otherwise.
      synchronized (this) {
        running = true;
      }

      // Bring up the gateway to attempt port opening.
      gatewayInterface.addListener(this);
      // Both ports are requested before the gateway starts, so that its first mappings cover them.
      gatewayInterface.requestPortMapping(httpInterface.getHttpPort());
      gatewayInterface.requestPortMapping(httpInterface.getHttpzPort());
      gatewayInterface.startup();

      // Register the server on the REST interface. Not as a restart, so that the httpz key removed
      // above is installed from the registration.
      safeRegisterWithServerAndRelay(false);

      // Bring up local aggregator
      log.info("starting up content aggregator");
      aggregatorInstance.startup();

      // Schedule all the top directories for LocalServer for periodic
      // searching.
      for (LocalServerFile topDir : lsfService.findTopDirs()) {
        schedulePeriodicScan(topDir, true, false);
      }

      // Update the local instance
      ServerSettings.getInstance().updateLocalInstance();
      ServerSettings.getInstance().localServerOnline(getServerId());

      // Prevent sleep if the app preference is enabled.
      if (AppSettings.getLocalServerPreventSleepEnabled()) {
        NativeHelper.setSleep("LocalServer", true);
      }

      log.info("started local server with server_id=[" + getServerId() + "], httpPort=[" +
          getHttpPort() + "], httpzPort=[" + getHttpzPort() + "]");
    } catch (Exception e) {
      log.error("Error starting up local server.", e);
      throw new ComponentException("failed to start local server", e);
    }
  }

  /**
   * Registers the local server and any relays.
   */
  private synchronized void registerWithServerAndRelay(boolean restart) throws Exception {
    // Skips registration while the application is shutting down.
    if (Application.getInstance().isShuttingDown()) {
      return;
    }

    String relayHost = null;
    String sslKey = null;
    String sslCert = null;
    String detectedWanHost = null;
    int relayPort = 0;

    // Register with the server, and utilize the tokens given back
    // to us.
    Map<String, Object> registration = registerLocalServer(gatewayInterface.getPortMappings(),
        gatewayInterface.getLanHosts());
    if (registration != null) {
      relayHost = APIHelper.getValue(registration, "relay_host", null);
      // A relay host set in AppSettings overrides the one returned by the server.
      if (!StringUtils.isEmpty(AppSettings.getRelayHost())) {
        relayHost = AppSettings.getRelayHost();
      }

      relayPort = APIHelper.getIntValue(registration, "relay_port", -1);
      authToken = APIHelper.getValue(registration, "auth_token", null);
      sslKey = APIHelper.getValue(registration, "ssl_key", null);
      sslCert = APIHelper.getValue(registration, "ssl_cert", null);
      driveName = APIHelper.getValue(registration, "drive_name", null);
      // If the server sends no detected WAN host, the gateway's own WAN host is used.
      detectedWanHost = APIHelper.getValue(registration, "detected_wan_host",
          gatewayInterface.getWanHost());
    }

    // Stop if no drive name was assigned.
    if (StringUtils.isEmpty(driveName)) {
      log.error("failed to start local server: driveName is empty");
      shutdown();
      return;
    }

    // Record any change in detected_wan_host
    if (!StringUtils.equals(detectedWanHost, AppSettings.getDetectedWanHost())) {
      AppSettings.setDetectedWanHost(detectedWanHost);
      AppSettings.save();
    }

    // Add the httpz private key so the httpz handler works properly.
    // This is skipped when restarting once the key has been added.
    if (!StringUtils.isEmpty(sslKey) && !StringUtils.isEmpty(sslCert) &&
        (!restart || !httpzKeyAdded)) {
      synchronized (ZumoKeystore.class) {
        ZumoKeystore.addPrivateKey("httpz", sslKey, sslCert, getHttpzPrivateKeyPassword());
        try {
          httpInterface.restartSsl();
          httpzKeyAdded = true;
        } catch (Exception e) {
          log.error("failed to restart ssl connector", e);
        }
      }
    }

    // Start the relay proxy if necessary.
    if (!StringUtils.isEmpty(relayHost) && relayPort > 0) {
      // Callers shut the relay down before calling this, so it is restarted whenever a relay host
      // and a positive port are present.
      if (restart || !relayProxyInterface.isRunning()) {
        log.info("starting up relay proxy interface, relayHost=" + relayHost + ", relayPort=" +
            relayPort);
        relayProxyInterface.startup(relayHost, relayPort, authToken, getServerId(), getHttpPort());
      }
    }

    // On restart, refresh the gateway manually.
    if (restart) {
      gatewayInterface.refresh();
    }
  }

  /**
   * Deregisters relays. Only use an existing auth token if available.
   */
  private synchronized void deregisterWithServerAndRelay() {
    // Destroy from the server. Only call if an auth token is available.
    try {
      // Deregisters only if a token from a registration exists and the app is online. The keystore
      // and relay cleanup below run regardless.
      if (authToken != null && !ConnectionHandler.isOffline()) {
        ServerAPI.getInstance().deregisterLocalServer(getServerId());
      }
    } catch (Exception e) {
      log.error("failed to deregister local server", e);
    }

    // Cleanly remove the private key from the keystore.
    // Do this even if SSL isn't active.
    try {
      log.info("removing httpz private key from keystore");
      ZumoKeystore.removePrivateKey("httpz");
    } catch (Exception e) {
      log.error("failed to remove httpz private key from keystore", e);
    }

    // Shut down the relay proxy.
    shutdownRelayConnections();
  }

  /**
   * Shuts down the relay proxy interface.
   */
  private synchronized void shutdownRelayConnections() {
    try {
      relayProxyInterface.shutdown();
    } catch (Exception e) {
      log.error("error shutting down proxy interface", e);
    }
  }

  /**
   * Periodic task to search a directory.
   */
  private void schedulePeriodicScan(final LocalServerFile topDir, boolean shortDelay,
      boolean replaceExisting) {
    if (topDir == null || !topDir.isTopDir()) {
      return;
    }

    // periodicScanTasks is guarded by its own monitor. unschedulePeriodicScan re-enters the same
    // lock.
    synchronized (periodicScanTasks) {
      if (periodicScanTasks.containsKey(topDir.getId())) {
        if (replaceExisting) {
          unschedulePeriodicScan(topDir.getId());
        } else {
          return;
        }
      }

      // Default frequency is 24 hours.
      long firstDelay = 30000;
      long frequency = 86400000;
      
      // Check if local, if not, re-scan more often.
      if (!FolderWatcher.isLocal(topDir.getFile().getAbsolutePath())) {
        frequency = 21600000; // 6 hours.
      }

      // Add some jitter of +/- 2 hours.
      int jitter = 120;
      frequency += (RandomUtils.nextInt(jitter * 2) - jitter) * 60 * 1000;

      // With shortDelay the first scan runs after 30 s; otherwise it waits one full period.
      if (!shortDelay) {
        // If it is not a short open event, don't do anything immediately.
        firstDelay = frequency;
      }
      final long taskFrequency = frequency;

      // Schedule a runnable that re-scans the top directory once per
      // frequency.
      Long taskId =
          RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
              private long lastRun = 0;

              public void safeRun() {
                synchronized (this) {
                  // Skips invocations that come sooner than taskFrequency after the last scan. The
                  // first one always passes because lastRun starts at 0. The lock is per task.
                  if (System.currentTimeMillis() - lastRun >= taskFrequency) {
                    log.info("Re-scanning " + topDir);

                    lastRun = System.currentTimeMillis();

                    ContentAggregator.getAggregator().addTopDirectory(topDir);
                  }

                }
              }
            }, taskFrequency, firstDelay);

      periodicScanTasks.put(topDir.getId(), taskId);
    }
  }

  /**
   * Removes the scheduled periodic scan.
   */
  private void unschedulePeriodicScan(long id) {
    synchronized (periodicScanTasks) {
      Long taskId = periodicScanTasks.remove(id);

      if (taskId != null) {
        RunnableManager.getInstance().unregisterRunnable(taskId);
      }
    }
  }

  public synchronized boolean isRunning() {
    return running;
  }

  public RelayProxyInterface getRelayProxyInterface() {
    return relayProxyInterface;
  }

  /**
   * Shut down the local server.
   */
  public void shutdown() throws ComponentException {
    // Clearing running first makes any pending or incoming re-registration return early.
    synchronized (this) {
      running = false;
    }

    log.info("Shutting down LocalServer");

    AppEventManager.getManager().removeEventListener(this);

    // Deregister all relay connections.
    deregisterWithServerAndRelay();

    // Shut down the interface.
    if (httpInterface != null && httpInterface.isRunning()) {
      try {
        log.info("shutting down http interface");
        httpInterface.shutDown();
      } catch (Exception e) {
        log.error("error shutting down proxy interface", e);
      }
    }

    // Shut down the current aggregator.
    if (aggregatorInstance != null) {
      try {
        aggregatorInstance.shutdown();
      } catch (Exception e) {
        log.error("error shutting down aggregator instance", e);
      }
    }

    // Stop the gateway.
    if (gatewayInterface != null) {
      try {
        gatewayInterface.removeListener(this);
        gatewayInterface.stop();
      } catch (Exception e) {
        log.error("error stopping gateway interface", e);
      }
    }

    // Flush the auth and drive name from the old connection.
    authToken = null;
    driveName = null;

    ServerSettings.getInstance().localServerOffline(serverId);

    // Un-set the sleep (in case this was just a restart).
    NativeHelper.setSleep("LocalServer", false);
  }

  /**
   * Called when the local gateway changes. Re-registers the local
   * host/port with the remote host.
   */
  @Override
  public synchronized void onLocalGatewayChange(List<PortMapping> mappings, String lanHost) {
    try {
      log.info("Gateway changed, re-register with server");
      safeRegisterWithServerAndRelay(false);
    } catch (Exception e) {
      log.warn("Could not register relay after gateway change", e);
    }
  }

  /**
   * Called when re-registering with a server. If there is a problem
   * registering, it backs off on re-register attemps to a maximum of once a
   * hour. This method can safely be called any time the local server
   * detects a state change.
   */
  public synchronized void safeRegisterWithServerAndRelay(final boolean shouldRestart) {
    if (!isRunning()) {
      return;
    }

    // Cancels any pending retry so at most one is scheduled. The retry task clears
    // reregisterFuture itself before calling back in.
    if (reregisterFuture != null && !reregisterFuture.isDone()) {
      reregisterFuture.cancel(true);
    }

    boolean success = false;

    try {
      // Relay connections are dropped before every registration attempt.
      // registerWithServerAndRelay starts them again when the server supplies a relay.
      shutdownRelayConnections();

      registerWithServerAndRelay(shouldRestart);

      success = true;
      reregisterFailures = 0;
    } catch (ServerOfflineException e) {
        // Ignore, the application is offline.
    } catch (Exception e) {
      log.warn("could not re-register the local server, failures: " + reregisterFailures, e);
    }

    // Backoff by failure count: 1–5 gives 5 s, 6–10 gives 2 min, 11–20 gives 10 min, and 21 or
    // more gives 1 h. A ServerOfflineException also counts as a failure but is not logged.
    if (!success) {
      reregisterFailures++;

      int nTriesDelta = 1000 * 5;

      if (reregisterFailures > 20) {
        // > 20 failures: try every hour.
        nTriesDelta = 1000 * 60 * 60;
      } else if (reregisterFailures > 10) {
        // > 10 failures: try every 10 minutes.
        nTriesDelta = 1000 * 60 * 10;
      } else if (reregisterFailures > 5) {
        // > 5 failures: try every 2 minutes.
        nTriesDelta = 1000 * 60 * 2;
      } else {
        // <= 5 failures: try every 5 seconds.
        nTriesDelta = 1000 * 5;
      }

      reregisterFuture = RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
        {
          reregisterTask = this;
        }

        @Override
        public void safeRun() {
          synchronized (LocalServer.this) {
            // A newer retry has replaced this one.
            if (reregisterTask != this) {
              return;
            }
            reregisterFuture = null;

            safeRegisterWithServerAndRelay(shouldRestart);
          }
        }
      }, nTriesDelta);
    }
  }

  /**
   * Registers local server to a REST API on the main site in order to
   * receive access tokens for a relay server.
   */
  private Map<String, Object> registerLocalServer(List<PortMapping> mappings, String lanHost)
      throws RemoteServerException {
    // Get all the portmappings provided to us by the mapping object, as
    // well as any ip addresses.
    String wanHost = null;
    String wanPort = null;
    String wanSslPort = null;
    
    // If manual config is enabled, use it.
    if (AppSettings.getManualPortForwarding()) {
      wanHost = AppSettings.getWanHost();
      
      int wanHttpPort = AppSettings.getWanHttpPort();
      if (wanHttpPort > 0) {
        wanPort = String.valueOf(wanHttpPort);
      }
      
      int wanHttpzPort = AppSettings.getWanHttpzPort();
      if (wanHttpzPort > 0) {
        wanSslPort = String.valueOf(wanHttpzPort);
      }
    }
    
    int httpPort = httpInterface.getHttpPort();
    int httpzPort = httpInterface.getHttpzPort();

    // Mappings are consulted only when manual settings left a value empty, and values found there
    // overwrite the manual ones. All mappings must share one external host, including any manual
    // host. A mismatch clears all WAN info.
    if (mappings != null && (StringUtils.isEmpty(wanHost) ||
        StringUtils.isEmpty(wanPort) ||
        StringUtils.isEmpty(wanSslPort))) {
      for (PortMapping mapping : mappings) {
        String externalHost = mapping.getExternalHost();

        // Mappings with different external hosts are not supported;
        // drop the WAN info in that case.
        if (wanHost != null && !wanHost.equals(externalHost)) {
          log.error("http and https port mapping external hosts don't match: " + externalHost +
              " vs " + wanHost);

          wanSslPort = null;
          wanPort = null;
          wanHost = null;

          break;
        }

        wanHost = externalHost;

        // Check the port mapping.
        if (mapping.getLocalPort() == httpPort) {
          wanPort = Integer.toString(mapping.getExternalPort());
        } else if (mapping.getLocalPort() == httpzPort) {
          wanSslPort = Integer.toString(mapping.getExternalPort());
        }
      }
    }

    // WAN info is sent all or nothing: if any of host, port or SSL port is missing, all three are
    // dropped.
    if (StringUtils.isEmpty(wanHost) || StringUtils.isEmpty(wanPort) ||
        StringUtils.isEmpty(wanSslPort)) {
      wanSslPort = null;
      wanPort = null;
      wanHost = null;
    }

    // Register the local server to the server, and save settings.
    String macAddresses = NativeHelper.getMacAddresses();
    log.info("registering local server with wan_info {hosts => [" + wanHost + "], port => "
              + wanPort + ", sslPort => " + wanSslPort + "}, lan_info {hosts => [" + lanHost +
              "], port => " + httpPort + ", sslPort => " + httpzPort + "}" + ", mac_addresses = "
              + macAddresses);

    Map<String, Object> registration =
        ServerAPI.getInstance().registerLocalServer(getServerId(), lanHost,
            Integer.toString(httpPort), Integer.toString(httpzPort), wanHost, wanPort, wanSslPort,
            macAddresses);

    // Save settings that came back from the registration
    AppSettings.setWanHost(wanHost);
    // Missing WAN ports are saved as -1.
    AppSettings.setWanHttpPort(Integer.parseInt(StringUtils.defaultIfEmpty(wanPort, "-1")));
    AppSettings.setWanHttpzPort(Integer.parseInt(StringUtils.defaultIfEmpty(wanSslPort, "-1")));
    AppSettings.save();

    return registration;
  }

  /**
   * EventListener interface for application events.
   */
  public void onApplicationEvent(AppEventManager.Event event) {
    // Events not listed are ignored.
    switch (event) {
      case DISCONNECTED:
        shutdownRelayConnections();
        break;
      case CONNECTED:
        log.info("restarting local server after app reconnected");
        safeRegisterWithServerAndRelay(true);
        break;
      case RELAY_PROXY_FAILURE:
        log.info("restarting local server due to relay proxy failure");
        safeRegisterWithServerAndRelay(true);
        break;
      case WAKE_FROM_SLEEP:
        log.info("restarting local server after wake from sleep");
        safeRegisterWithServerAndRelay(true);
        break;
    }
  }

  /**
   * Only the stored setting changes. A serverId already cached in this process is not recomputed.
   */
  public static void handleBadVirgaMigration() {
    MiscSettings.setMachineUUID("");
  }
}

/*
 * Singleton registry of known local servers keyed by server id, plus a map from mounted drive name
 * to server id. Entries arrive from server API maps through addRemoteLocalServerInfo, or from this
 * machine's LocalServer through updateLocalInstance. localServerOnline and localServerOffline then
 * mark entries mounted or drop them. Callers use it to decide whether an API call goes straight to
 * a local server or through relay. Reported failures mark the connection unusable, fall back to
 * relay and schedule a local server sync with a growing delay. Both maps are synchronized
 * wrappers, and iteration over localServers holds the map's lock.
 */
package com.elrador.configuration;

import com.elrador.app.AppEventManager;
import com.elrador.app.EventListener;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.ConnectionInfo;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.remote.Authentication;
import com.elrador.sync.SyncManager;
import com.elrador.util.APIHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ServerSettings implements EventListener {
    protected static I18n i18n = I18nFactory.getI18n(ServerSettings.class, "com.elrador.i18n.Messages");

    private final static Log log = LogFactory.getLog("com.elrador.configuration.ServerSettings");

    private static ServerSettings instance = null;

    /**
     * Created lazily on the first call; the constructor registers the instance for application
     * events.
     */
    public static ServerSettings getInstance() {
        if (instance == null) {
            instance = new ServerSettings();
        }
        return instance;
    }

    private ServerSettings() {
        AppEventManager.getManager().addEventListener(this);
    }

    /**
     * @return If returns server id, then use it, otherwise use relay api.
     */
    public String chooseServerIdForApiCall(RemoteFile fileToOperateOn, String apiName) {

        // Returns null, which means use relay, when the file has no server id or the API should
        // not go to a local server.
        String serverId = fileToOperateOn.getServerId();
        if (serverId == null || !Authentication.shouldUseLocalServer(apiName)) {
            // can go via relay
            return null;
        }

        //the 'list' api always goes to the server where the file lives
        if (apiName.equalsIgnoreCase("list")) {
            return serverId;
        }

        // Any other file with a server id, including deeper files on this machine's own drive,
        // goes to its server.
        boolean isLocalServerDrive = LocalServer.getServerId().equals(serverId) && fileToOperateOn.isLocalServerTopDir();
        if (isLocalServerDrive) {
            // top dir of our own local server drive goes via relay
            return null;
        } else {
            return serverId;
        }
    }

    public String getLocalServerDriveName(String serverId) {
        // This machine's own server answers from LocalServer directly; other servers come from the
        // registry, which returns null for unknown ids.
        if (LocalServer.getServerId().equals(serverId)) {
            return LocalServer.getInstance().getDriveName();
        }

        LocalServerInfo serverInfo = getLocalServerInfoById(serverId);
        if (serverInfo != null) {
            return serverInfo.getDriveName();
        }

        return null;
    }

    public ConnectionInfo getLocalServerConnectionInfo(String serverId) {
        LocalServerInfo serverInfo = getLocalServerInfoById(serverId);
        if (serverInfo == null) {
            return null;
        }

        return serverInfo.getOptimalConnection();
    }

    public boolean isConnectable(String serverId) {
        ConnectionInfo connection = getLocalServerConnectionInfo(serverId);
        // Returns false when the server is unknown or has no optimal connection.
        return (connection != null && connection.isConnectable());
    }

    public void reportLocalServerConnectionFailure(String serverId) {
        LocalServerInfo info = getLocalServerInfoById(serverId);
        if (info == null) {
            return;
        }

        // The current best connection is marked unusable and the entry moved back to relay before
        // the resync is scheduled.
        ConnectionInfo connection = info.getOptimalConnection();
        if (connection != null) {
            connection.setConnectable(false);
        }

        info.resetToRelayServer();

        // force a local server sync, backing off exponentially after repeated failures
        if (info.getNumFailures() == 0) {
            SyncManager.getInstance().forceLocalServerSync();
        } else {
            int failures = info.getNumFailures();
            // The delay is 3^failures seconds: 1 failure waits 3000 ms, 2 wait 9000 ms and 3 wait
            // 27000 ms. The count is read before connectionFailed is called.
            int delay = (int) (Math.pow(3, failures) * 1000);

            SyncManager.getInstance().forceLocalServerSync(delay);
        }

        info.connectionFailed();
    }

    public LocalServerInfo addRemoteLocalServerInfo(Map<String, Object> localServer) {
        // Maps without a server_id are ignored and return null. A known id updates the existing
        // entry in place instead of replacing it.
        String serverId = APIHelper.getValue(localServer, "server_id", null);

        if (StringUtils.isEmpty(serverId)) {
            return null;
        }

        LocalServerInfo info = getLocalServerInfoById(serverId);
        if (info == null) {
            info = new LocalServerInfo();
            localServers.put(serverId, info);
        }

        info.updateFromServer(localServer);

        return info;
    }

    public LocalServerInfo updateLocalInstance() {
        // Uses the same get-or-create as above, keyed by this machine's own server id and filled
        // from the running instance.
        String serverId = LocalServer.getServerId();

        if (StringUtils.isEmpty(serverId)) {
            return null;
        }

        LocalServerInfo info = getLocalServerInfoById(serverId);
        if (info == null) {
            info = new LocalServerInfo();
            localServers.put(serverId, info);
        }

        info.updateFromLocalInstance();

        return info;
    }

    private Map<String, String> serverIdsByDriveName = Collections.synchronizedMap(new HashMap<String, String>());
    private Map<String, LocalServerInfo> localServers = Collections.synchronizedMap(new HashMap<String, LocalServerInfo>());

    /**
     * Records the drive name mapping so getServerIdForDriveName can find the server; unknown ids
     * are ignored.
     */
    public synchronized void localServerOnline(String serverId) {
        LocalServerInfo info = getLocalServerInfoById(serverId);
        if (info != null) {
            info.setMounted(true);
            serverIdsByDriveName.put(info.getDriveName(), serverId);
        }
    }

    public synchronized void localServerOffline(String serverId) {
        try {
            LocalServerInfo info = getLocalServerInfoById(serverId);
            if (info == null) {
                return;
            }

            if (LocalServer.getServerId().equals(info.getServerId()) && LocalServer.getInstance().isRunning()) {
                // our own local server is still running, so keep it.
                return;
            }

            // Removes the entry from both maps, so the server must be added again before it can
            // come online.
            info.setMounted(false);
            localServers.remove(serverId);
            serverIdsByDriveName.remove(info.getDriveName());

            if (LocalServer.getServerId().equals(serverId) && LocalServer.getInstance().isRunning()) {
                // shut down our own local server
                LocalServer.getInstance().shutdown();
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers never see an exception.
            log.error("failed to unmount local server drive", e);
        }
    }

    /**
     * Every event falls to the default branch and is ignored.
     */
    public void onApplicationEvent(AppEventManager.Event event) {
        switch (event) {
        default:
            return;
        }
    }

    public Set<String> getServerIdForHost(String host) {
        Set<String> serverIds = new HashSet<String>();
        // Iterating a synchronized map's values needs the map's own lock, which is held for the
        // whole loop; the returned set is a new one built on each call.
        synchronized (localServers) {
            Collection<LocalServerInfo> localServerInfos = localServers.values();
            for (LocalServerInfo info : localServerInfos) {
                if (info.includesHost(host)) {
                    serverIds.add(info.getServerId());
                }
            }
        }

        return serverIds;
    }

    public synchronized Set<String> getMountedLocalServerIds() {
        Set<String> serverIds = new HashSet<String>();
        synchronized (localServers) {
            Collection<LocalServerInfo> localServerInfos = localServers.values();
            for (LocalServerInfo info : localServerInfos) {
                if (info.isMounted()) {
                    serverIds.add(info.getServerId());
                }
            }
        }

        return serverIds;
    }

    public String getServerIdForDriveName(String driveName) {
        // Returns null unless localServerOnline has mapped that drive name and no later offline
        // call has removed it.
        return serverIdsByDriveName.get(driveName);
    }

    public LocalServerInfo getLocalServerInfoById(String serverId) {
        return localServers.get(serverId);
    }

}

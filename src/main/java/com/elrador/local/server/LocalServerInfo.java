/*
 * Keeps what is known about one server: its identity, platform details, candidate LAN, WAN and
 * relay endpoints, a mount flag, a recent-failure count and cached storage figures. Data comes
 * either from a server-supplied map through updateFromServer or from this process's own running
 * server through updateFromLocalInstance. The remote path pings endpoints in LAN, WAN, relay order
 * and keeps the first that answers as the optimal connection, which isOnline and isLAN then read.
 * The storage getters start a background refresh at most once per ten-minute period and return the
 * cached values meanwhile.
 */
package com.elrador.local.server;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LocalServerInfo {
    
    /**
     * Milliseconds after the most recent failure before getNumFailures clears the count.
     */
    private static final int FAILURE_WINDOW = 300000; // 5 minutes
    /**
     * 1000^4 bytes. The long literal on the first factor makes the whole product long, so it
     * cannot overflow int.
     */
    public static final long DEFAULT_STORAGE_LIMIT = 1000l*1000*1000*1000; // 1 TB
    /**
     * Until storage info arrives, the drive is reported as empty, with all of the limit left.
     */
    public static final long DEFAULT_STORAGE_LEFT = DEFAULT_STORAGE_LIMIT; // 1 TB
    private static final long STORAGE_INFO_UPDATE_PERIOD = 600000; // 10 minutes
    
    private String serverId;
    private String driveName;
    private List<ConnectionInfo> lanHosts;
    private List<ConnectionInfo> wanHosts;
    private List<ConnectionInfo> relayHosts;
    private String platform;
    private String osVersion;
    private String appVersion;
    private boolean mounted = false;
    private long lastUpdated;
    private long storageLimit = DEFAULT_STORAGE_LIMIT;
    /**
     * Both storage fields are overwritten from a background task in updateStorageInfo.
     */
    private long storageLeft = DEFAULT_STORAGE_LEFT;
    /**
     * Zero at construction, so the first storage getter call always starts a refresh.
     */
    private long lastStorageInfoUpdate;
    private int numFailures = 0;
    private long lastFailure = 0;

    /**
     * Chosen by refreshConnectionStatus or resetToRelayServer. It may be a relay entry that is not
     * connectable when every ping failed.
     */
    private ConnectionInfo optimalConnection;
    
    public LocalServerInfo() {
    }
        
    public void updateFromServer(Map<String, Object> data) {
        // Server data describing this process's own server is ignored. Such entries are filled by
        // updateFromLocalInstance instead.
        if (LocalServer.getServerId().equals(getServerId())) {
            return;
        }

        // A list is replaced only when its key is present. An absent key keeps the previous list.
        if (data.containsKey("lan_info")) {
            lanHosts = parseConnectionInfo((Map<String, Object>) data.get("lan_info"),
                    ConnectionInfo.Type.LAN);
        }
        if (data.containsKey("wan_info")) {
            wanHosts = parseConnectionInfo((Map<String, Object>) data.get("wan_info"),
                    ConnectionInfo.Type.WAN);
        }
        if (data.containsKey("relay_info")) {
            relayHosts = parseConnectionInfo((Map<String, Object>) data.get("relay_info"),
                    ConnectionInfo.Type.RELAY);
        }
        
        // The server id must be set before the drive name, because drive_name falls back to the id
        // just stored.
        setServerId(APIHelper.getValue(data, "server_id", ""));
        setDriveName(APIHelper.getValue(data, "drive_name", getServerId()));
        setPlatform(APIHelper.getValue(data, "platform", null));
        setAppVersion(APIHelper.getValue(data, "app_version", "0"));
        setOsVersion(APIHelper.getValue(data, "os_version", "0"));
        
        this.lastUpdated = System.currentTimeMillis();
        
        // Pings endpoints synchronously, so this call blocks for up to one timeout per unreachable
        // host.
        refreshConnectionStatus();
    }
    
    /**
     * Updates the variable information about this server instance
     * from the locally running server.
     */
    public void updateFromLocalInstance() {        
        setServerId(LocalServer.getServerId());
        LocalServer server = LocalServer.getInstance();
        setDriveName(server.getDriveName());
        setPlatform(NativeHelper.platform());
        setAppVersion(String.valueOf(Application.getVersion()));
        setOsVersion(NativeHelper.getOSVersion());

        this.lastUpdated = System.currentTimeMillis();
        
        // The local server is reached over localhost on its HTTP port. It is marked connectable
        // without a ping, and the WAN and relay lists are left as they were.
        ConnectionInfo connection = new ConnectionInfo();
        connection.setType(ConnectionInfo.Type.LAN);
        connection.setConnectable(true);
        connection.setHost("localhost");
        connection.setPort(server.getHttpPort());
        
        lanHosts = new ArrayList<ConnectionInfo>();
        lanHosts.add(connection);
        
        this.setOptimalConnection(connection);
    }
    
    /**
     * If there is no connectable choice, points at the first relay host. After
     * refreshConnectionStatus, a failed probe therefore still leaves a relay as the optimal
     * connection.
     */
    public void resetToRelayServer() {
        // Fall back to the first relay server
        if ((getOptimalConnection() == null || !getOptimalConnection().isConnectable()) &&
            relayHosts != null) {
            // Locking on the list matches the mutex of the synchronized list that
            // parseConnectionInfo builds.
            synchronized (relayHosts) {
                if (relayHosts.size() > 0)
                    optimalConnection = relayHosts.get(0);
            }
        }
    }
    
    /**
     * If no probe succeeds, the optimal connection stays as resetToRelayServer or an earlier call
     * left it. checkConnections may already have marked it not connectable, which makes isOnline
     * false.
     */
    public synchronized void refreshConnectionStatus() {
        resetToRelayServer();
        
        ConnectionInfo optimal = null;
        
        // Check LAN connections
        optimal = checkConnections(lanHosts);
        
        // Check WAN connections
        if (optimal == null) optimal = checkConnections(wanHosts);
        
        // Check Relay connections
        if (optimal == null) optimal = checkConnections(relayHosts);
        
        if (optimal != null) setOptimalConnection(optimal);
    }
    
    /**
     * Only LAN and WAN hosts are matched. Relay hosts never count.
     */
    public boolean includesHost(String host) { 
        if (isHostInConnectionList(lanHosts, host)) return true;
        if (isHostInConnectionList(wanHosts, host)) return true;
        
        return false;
    }
    
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getDriveName() {
        return driveName;
    }

    /**
     * While mounted, the drive name is frozen, so setDriveName calls from either update path are
     * ignored.
     */
    public void setDriveName(String driveName) {
        if (isMounted()) {
            return;
        }
        this.driveName = driveName;
    }
    
    public List<ConnectionInfo> getLanHosts() {
        return lanHosts;
    }
    
    public void setLanHosts(List<ConnectionInfo> lanHosts) {
        this.lanHosts = lanHosts;
    }
    
    public List<ConnectionInfo> getWanHosts() {
        return wanHosts;
    }

    public void setWanHosts(List<ConnectionInfo> wanHosts) {
        this.wanHosts = wanHosts;
    }
    
    public List<ConnectionInfo> getRelayHosts() {
        return relayHosts;
    }
    
    public void setRelayHosts(List<ConnectionInfo> relayHosts) {
        this.relayHosts = relayHosts;
    }
    
    public ConnectionInfo getOptimalConnection() {
        return optimalConnection;
    }

    private void setOptimalConnection(ConnectionInfo optimalHost) {
        this.optimalConnection = optimalHost;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
    
    public boolean isMounted() {
        return mounted;
    }
    
    public boolean isLAN() {
        return getOptimalConnection() != null && 
               getOptimalConnection().getType() == ConnectionInfo.Type.LAN;
    }

    public void setMounted(boolean mounted) {
        this.mounted = mounted;
    }
    
    public void connectionFailed() {
        numFailures += 1;
        lastFailure = System.currentTimeMillis();
    }
    
    /**
     * The window counts from the last failure. For example, failures at t=0 and t=100000 give 2. A
     * query at t=400001 sees 300001 > 300000 and resets the count to 0.
     */
    public int getNumFailures() {
        if (numFailures > 0) {
            if (System.currentTimeMillis() - lastFailure > FAILURE_WINDOW) {
                numFailures = 0;
            }
        }
        return numFailures;
    }
    
    public boolean isOnline() {
        // The process's own server is always online, whatever its connection state.
        if (LocalServer.getServerId().equals(serverId)) {
            return true;
        }
        
        if (optimalConnection != null && optimalConnection.isConnectable()) {
            return true;
        }
        
        return false;
    }
    
	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LocalServer <name: ").append(getDriveName());
        sb.append(", serverId: ").append(getServerId());
        sb.append(", mounted: ").append(isMounted());
        sb.append(", platform: ").append(getPlatform());
        sb.append(">\n");
        sb.append("\tOptimal Host: ").append(getOptimalConnection());
		return sb.toString();
	}

    /**
     * Null or unrecognised platforms fall back to the Windows icon. The file extension comes from
     * NativeHelper.
     */
    public File getIcon() {
        String str = "windows_server";
        
        // pick the icon by the server's platform
        if (getPlatform() != null) {
            if (getPlatform().equals("Mac")) {
                str = "mac_server";
            } else if (getPlatform().equals("Linux")) {
                str = "linux_server";
            }
        }
        
        String filename = str + "." + NativeHelper.getIconExtension();
        return ResourceHelper.findResource("drive/" + filename);
    }
    
    public long getStorageLimit() {
        updateStorageInfoPeriodic();
        return storageLimit;
    }
    
    public long getStorageLeft() {
        updateStorageInfoPeriodic();
        return storageLeft;
    }
    
    /**
     * Inside the period, this returns without starting a refresh, so callers get the cached
     * values.
     */
    private void updateStorageInfoPeriodic() {
        synchronized(this) {
            if (System.currentTimeMillis() - lastStorageInfoUpdate < STORAGE_INFO_UPDATE_PERIOD) {
                return;
            }
        }
        
        updateStorageInfo();
    }
    
    /**
     * The timestamp is set before scheduling, so a slow or failing fetch still waits a full period
     * before the getters retry. A direct call skips that check.
     */
    public void updateStorageInfo() {
        // don't try every time
        synchronized(this) {
            lastStorageInfoUpdate = System.currentTimeMillis();
        }
        
        RunnableManager.getInstance().scheduleOneTimeTask(
            new SafeRunnable() {
                public void safeRun() {
                    Map<String, Object> storageInfo;
                    // Storage for this process's own server is read from the local file service.
                    // Any other server is queried through ServerAPI by its id.
                    if (LocalServer.getServerId().equals(serverId)) {
                        storageInfo = LocalServerFileService.getInstance().getStorageInfo();
                    } else {
                        storageInfo = ServerAPI.getInstance().getStorageInfo(serverId);
                    }
            
                    // Missing keys fall back to the defaults.
                    storageLimit = APIHelper.getLongValue(storageInfo, "storage_limit", DEFAULT_STORAGE_LIMIT);
                    storageLeft  = APIHelper.getLongValue(storageInfo, "storage_left",  DEFAULT_STORAGE_LEFT);
                    
                    // After the new figures are stored, NativeHelper is asked to refresh this
                    // server's remote root.
                    RemoteFile root = RemoteFile.getRemoteRoot(serverId);
                    NativeHelper.refreshFile(root);
                }
            }, 
            0
        );
    }
    
    private List<ConnectionInfo> parseConnectionInfo(Map<String, Object> info, ConnectionInfo.Type type) {
        // The synchronized list uses itself as its lock, which resetToRelayServer relies on.
        List<ConnectionInfo> serverHosts = Collections.synchronizedList(new ArrayList<ConnectionInfo>());
        
        List<String> hosts = (List<String>) info.get("hosts");
        if (hosts != null) {
            // All hosts in one section share the same port and SSL port. Either becomes 0 when
            // absent. A missing hosts list yields an empty list.
            int port = APIHelper.getIntValue(info, "port", 0);
            int sslPort = APIHelper.getIntValue(info, "ssl_port", 0);
            
            for (String host : hosts) {
                ConnectionInfo ci = new ConnectionInfo();
                ci.setHost(host);
                ci.setPort(port);
                ci.setSSLPort(sslPort);
                ci.setType(type);
                serverHosts.add(ci);
            }
        }
        
        return serverHosts;
    }
    
    /**
     * Returns the first host that answers a ping and marks it connectable. Any exception marks
     * that host not connectable, and the loop moves on. Hosts after the first success are not
     * probed and keep their earlier flag. A null list returns null.
     */
    private ConnectionInfo checkConnections(List<ConnectionInfo> connections) {
        if (connections == null) return null;
        
        for (ConnectionInfo connection : connections) {
            try {
                // Timeouts are 500 ms for LAN and 1000 ms for WAN. Other types use
                // ServerAPI.PING_TIMEOUT.
                int timeout = ServerAPI.PING_TIMEOUT;
                if (connection.getType() == ConnectionInfo.Type.LAN) {
                    timeout = 500;
                } else if (connection.getType() == ConnectionInfo.Type.WAN) {
                    timeout = 1000;
                }
                ServerAPI.getInstance().ping(connection.getHostWithPort(false), getServerId(), false, timeout);
                connection.setConnectable(true);
                return connection;
            } catch (Exception exception) {
                connection.setConnectable(false);
            }
        }
        
        return null;
    }
    
    /**
     * Exact string comparison. Entries with a null host are skipped.
     */
    private boolean isHostInConnectionList(List<ConnectionInfo> connections, String host) {
        if (connections == null) return false;
        
        for (ConnectionInfo connection : connections) {
            if (connection.getHost() != null && connection.getHost().equals(host)) {
                return true;
            }
        }
        
        return false;
    }

}

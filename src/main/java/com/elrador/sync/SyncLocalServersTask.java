/*
 * Fetches the list of local servers from the remote API and marks each mounted local server online
 * or offline. Each entry is recorded through ServerSettings. Every mounted local server id starts
 * out as a candidate for going offline, and each server reported online is struck from that set.
 * Whatever is left is marked offline. runTask then calls runComplete.
 */
package com.elrador.sync;

import com.elrador.configuration.ServerSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.remote.ServerAPI;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sync task that fetches the local server info and marks each known local
 * server as online or offline.
 */
public class SyncLocalServersTask extends SyncTask {

	@Override
	public TaskType getType() {
		return TaskType.SYNC_LOCAL_SERVERS;
	}

	@Override
	public void runTask() throws Exception {
		syncLocalServers();
		runComplete();
	}

	private void syncLocalServers() {
		log.info("syncing local servers");
		List<Object> servers;
		try {
			servers = ServerAPI.getInstance().getLocalServerInfo();
		} catch (RemoteServerException e) {
			log.error("failed to get local server info", e);
			// A null list makes processLocalServers skip its loop, so a failed fetch marks every
			// mounted server offline.
			servers = null;
		}
		processLocalServers(servers);
	}

	private void processLocalServers(List<Object> servers) {
		ServerSettings serverSettings = ServerSettings.getInstance();
		Set<String> serversToRemove = serverSettings.getMountedLocalServerIds();
		if (servers != null) {
			for (Object o : servers) {
				@SuppressWarnings("unchecked")
				Map<String, Object> hash = (Map<String, Object>) o;
				LocalServerInfo info = serverSettings.addRemoteLocalServerInfo(hash);
				// Entries that ServerSettings rejects (null) or that report offline stay in
				// serversToRemove and are marked offline below.
				if (info != null && info.isOnline()) {
					serverSettings.localServerOnline(info.getServerId());
					serversToRemove.remove(info.getServerId());
				}
			}
		}

		for (String serverId : serversToRemove) {
			serverSettings.localServerOffline(serverId);
		}
	}
}

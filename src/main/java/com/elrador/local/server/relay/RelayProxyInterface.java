/*
 * Keeps a pool of RelayConnections with at least IDLE_COUNT not active, capped at MAX_COUNT in
 * total, and stops connections that have stayed idle too long. startup stores the relay parameters
 * that each connection reads back through the getters, runs a pool check at once and schedules one
 * every CHECK_INTERVAL. Connections also request a check when they begin an exchange, and report
 * through onRelayNotConnectable when they give up reconnecting.
 */
package com.elrador.local.server.relay;

import com.elrador.app.AppEventManager;
import com.elrador.app.RunnableManager;
import com.elrador.util.SafeRunnable;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RelayProxyInterface {

	/**
	 * Minimum spare (not active) connections, and the idle count above which connections are
	 * stopped.
	 */
	private static final int IDLE_COUNT = 2;
	private static final int MAX_COUNT = 5;
	/**
	 * Milliseconds without an exchange before a connection counts as idle; CHECK_INTERVAL and
	 * FAILURE_DELAY are likewise milliseconds.
	 */
	private static final int IDLE_TIME = 30 * 1000;	
	private static final int CHECK_INTERVAL = 30 * 1000;
	private static final int FAILURE_DELAY = 10 * 1000;

	private static final Log log = LogFactory.getLog("com.elrador.local.server.http.RelayProxyInterface");

	private List<RelayConnection> connections = null;
	private String relayHost;
	private int relayServerPort;
	private String authToken;
	private String serverId;
	private int httpPort;
	private boolean isRunning;
	private long runnableId = -1;
	private long lastFailure;

	/**
	 * Calling it while running first shuts the old pool down, so fields change only after every
	 * old connection is stopped.
	 */
	public void startup(String relayHost, int relayServerPort, String authToken, String serverId, int httpPort) {
		if (this.isRunning) shutdown();
		this.isRunning = true;

		this.relayHost = relayHost;
		this.relayServerPort = relayServerPort;
		this.authToken = authToken;
		this.serverId = serverId;
		this.httpPort = httpPort;
		this.lastFailure = 0;

		this.connections = new LinkedList<RelayConnection>();
		checkConnectionPool();
		runnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
			@Override
			public void safeRun() {checkConnectionPool();}
		}, CHECK_INTERVAL, CHECK_INTERVAL);
	}

	public String getRelayHost() {
		return this.relayHost;
	}

	public int getRelayServerPort() {
		return this.relayServerPort;
	}

	String getAuthToken() {
		return this.authToken;
	}

	String getServerId() {
		return this.serverId;
	}

	int getHttpPort() {
		return this.httpPort;
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	/**
	 * Example: 5 connections with 4 active gives 1 inactive, below 2, but the size is already
	 * MAX_COUNT so none is added. From an empty list two are added, since each new connection
	 * starts inactive.
	 */
	protected synchronized void checkConnectionPool() {
		if (!this.isRunning) return;

		while (this.getInactiveCount() < IDLE_COUNT && this.connections.size() < MAX_COUNT) {
			log.info(String.format("All connections used, adding new connection (total: %d)", this.connections.size() + 1));
			addRelayConnection();			
		}

		// Each pass stops one connection idle for over IDLE_TIME, so the count drops until at most
		// IDLE_COUNT idle remain.
		while (this.getIdleCount() > IDLE_COUNT) {
			this.removeIdleConnection();
		}

		log.debug(String.format("RelayConnections: %d, inactive: %d", this.connections.size(), this.getInactiveCount()));
	}

	private synchronized int getInactiveCount() {
		int inactiveCount = 0;
		for (RelayConnection conn : this.connections) 
			if (!conn.isActive()) inactiveCount++;
		return inactiveCount;
	}

	private synchronized int getIdleCount() {
		int idleCount = 0;
		for (RelayConnection connection : this.connections) {
			if (connection.getIdleTime() > IDLE_TIME) idleCount++;
		}
		return idleCount;
	}

	private synchronized void addRelayConnection() {
		RelayConnection connection = new RelayConnection(this);
		connection.start();
		this.connections.add(connection);
	}

	/**
	 * Picks the first connection in list order whose idle time exceeds IDLE_TIME, stops it and
	 * drops it from the list.
	 */
	private synchronized void removeIdleConnection() {
		RelayConnection toRemove = null;
		for (RelayConnection connection : this.connections) {
			if (connection.getIdleTime() > IDLE_TIME) {
				toRemove = connection;
				break;
			}
		}

		if (toRemove == null) return;

		log.info("removing idle data connection, idle for: " + toRemove.getIdleTime());
		toRemove.stop();
		this.connections.remove(toRemove);
	}

	/**
	 * Stopped connections stay in the list; startup replaces the list.
	 */
	public synchronized void shutdown() {			
		if (!this.isRunning) return;

		this.isRunning = false;

		log.info("Shutting down relay proxy");
		if (runnableId != -1)
			RunnableManager.getInstance().unregisterRunnable(runnableId);

		for (RelayConnection connection : this.connections) {
			connection.stop();
		}
	}

	/**
	 * Example: failures at 0 s and 5 s raise one event, one more than 10 s later raises another;
	 * lastFailure starting at 0 lets the first failure through.
	 */
	public synchronized void onRelayNotConnectable(RelayConnection conn) {
		if (System.currentTimeMillis() - this.lastFailure > FAILURE_DELAY) {
			this.lastFailure = System.currentTimeMillis();
			AppEventManager.getManager().dispatchEvent(AppEventManager.Event.RELAY_PROXY_FAILURE);
		}
	}

}

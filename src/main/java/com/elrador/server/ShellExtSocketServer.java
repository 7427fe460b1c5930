/*
 * Listens on a loopback socket and gives each accepted connection a new daemon thread running the
 * Runnable that createHandler builds. Subclasses override createHandler and closeConnections to
 * serve another channel under another port key. startup binds and starts the accept thread.
 * shutdown closes the handlers' connections and then the listening socket, which ends the loop in
 * run.
 */
package com.elrador.server;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves the shell extension's folder-cache channel on 127.0.0.1, one ShellExtCacheHandler thread
 * per connection. The port is the setting AppSettings.getServerPort(portKey); when it is unset a
 * free port is taken and stored there.
 */
public class ShellExtSocketServer implements StartupComponent, ShutdownComponent, Runnable {

	private static Log log = LogFactory.getLog(ShellExtSocketServer.class);

	private static ShellExtSocketServer server = null;

	private final String portKey;

	private ServerSocket serverSocket = null;

	protected ShellExtSocketServer(String portKey) {
		this.portKey = portKey;
	}

	public static synchronized ShellExtSocketServer getServer() {
		if (server == null) {
			server = new ShellExtSocketServer("shellExtCache");
		}
		return server;
	}

	protected Runnable createHandler(Socket socket) throws IOException {
		return new ShellExtCacheHandler(socket);
	}

	protected void closeConnections() {
		ShellExtCacheHandler.closeConnections();
	}

	public synchronized void startup() throws ComponentException {
		if (serverSocket != null) {
			return;
		}
		try {
			// The backlog allows 50 pending connections; a port of 0 lets the system pick a free
			// one.
			serverSocket = new ServerSocket(AppSettings.getServerPort(portKey), 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new ComponentException("could not listen for " + portKey, e);
		}
		// The bound port is saved, so a system-chosen port is the one later lookups find.
		AppSettings.setServerPort(portKey, serverSocket.getLocalPort());
		Thread thread = new Thread(this, portKey + " server");
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		// A local copy, because shutdown sets the field to null; the loop keeps the socket it
		// started with.
		ServerSocket socket = serverSocket;
		while (!socket.isClosed()) {
			try {
				Thread thread = new Thread(createHandler(socket.accept()), portKey + " connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// Closing the socket makes accept throw; that case is expected during shutdown and
				// is not logged.
				if (!socket.isClosed()) {
					log.warn("shell extension connection failed", e);
				}
			}
		}
	}

	public synchronized void shutdown() throws ComponentException {
		if (serverSocket == null) {
			return;
		}
		// Handler connections are closed before the listener.
		closeConnections();
		try {
			serverSocket.close();
		} catch (IOException e) {
			log.warn("could not close " + portKey + " socket", e);
		}
		serverSocket = null;
	}
}

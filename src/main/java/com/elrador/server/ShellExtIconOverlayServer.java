/*
 * Reuses the base class's listening and accept loop under the port setting shellExtIconOverlay,
 * swapping in overlay handlers for accepted sockets and closing their connections on shutdown.
 */
package com.elrador.server;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves the shell extension's overlay-icon channel on 127.0.0.1, one ShellExtIconOverlayHandler
 * thread per connection.
 */
public class ShellExtIconOverlayServer extends ShellExtSocketServer {

	/**
	 * A separate field from the base class's own, so each channel keeps its own single instance.
	 */
	private static ShellExtIconOverlayServer server = null;

	private ShellExtIconOverlayServer() {
		super("shellExtIconOverlay");
	}

	public static synchronized ShellExtIconOverlayServer getServer() {
		if (server == null) {
			server = new ShellExtIconOverlayServer();
		}
		return server;
	}

	@Override
	protected Runnable createHandler(Socket socket) throws IOException {
		return new ShellExtIconOverlayHandler(socket);
	}

	@Override
	protected void closeConnections() {
		ShellExtIconOverlayHandler.closeConnections();
	}
}

/*
 * Pushes JSON cache messages to shell-extension clients, one instance per accepted socket. run
 * registers the instance in the static handlers set and sends the full watched-folder list. It
 * then blocks reading lines until the client sends one containing the close command or the stream
 * ends, and finally closes and deregisters. The static update methods build one message and
 * broadcast it to every registered handler, and closeConnections tells each client to close. All
 * writes go through sendClientOutput, which locks out so that concurrent broadcasts never
 * interleave within a line.
 */
package com.elrador.server;

import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.WatchedFolderInfo;
import com.elrador.util.JSONWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShellExtCacheHandler implements Runnable {
	
	private Socket socket;
	/**
	 * Registry of live connections; every iteration over it runs inside synchronized (handlers)
	 * because the synchronized wrapper does not lock its iterators.
	 */
	private static Set<ShellExtCacheHandler> handlers = Collections
			.synchronizedSet(new HashSet<ShellExtCacheHandler>());
	private final PrintWriter out;
    private BufferedReader in;
	private static Log log = LogFactory
			.getLog(com.elrador.server.ShellExtCacheHandler.class);

	ShellExtCacheHandler(Socket socket) throws IOException {
		this.socket = socket;
		out = new PrintWriter(this.socket.getOutputStream());
		in = new BufferedReader(new InputStreamReader(this.socket
				.getInputStream()));
	}

	public void run() {
		handlers.add(this);
		// initalize list with current cached paths
		sendFWList();
		try {
			String cur = null;
			while ((cur = in.readLine()) != null) {
				String toUnicode = new String(cur.getBytes(), "UTF8");
				// Any incoming line containing "close" ends the session; all other content is
				// ignored.
				if (toUnicode.contains(ShellExtCacheHandler.COMMAND.CLOSE
						.jsonName()))
					break;
			}
		} catch (IOException e) {
			log.error("socket shutdown improperly", e);
		} finally {
			// false because the client ended the session itself, so no close command is sent back.
			closeConnection(false);
			handlers.remove(this);
		}
	}

	private void sendFWList() {
		synchronized (out) {
			List<String> paths = WatchedFolderInfo.getCachePaths();
			// Nothing is sent when there are no cached paths, whether the list is null or empty.
			if (paths != null && paths.size() > 0)
				sendClientOutput(getCacheJSON(paths, true, true));
		}
	}

	public void sendClientOutput(String msg) {
		// Each message ends with CRLF, giving one message per line.
		msg = msg + "\r\n";
		synchronized (out) {
			out.write(msg);
			out.flush();
		}
	}

	public static void updateFWCaches(String path, boolean addPath) {
		List<String> info = new ArrayList<String>();
		info.add(path);

		// Example: updateFWCaches("/a", false) yields command update_fw with cache_info {reset:
		// false, remove: ["/a"]}.
		String msg = getCacheJSON(info, false, addPath);
		synchronized (handlers) {
			for (ShellExtCacheHandler handler : handlers) {
				handler.sendClientOutput(msg);
			}
		}
	}

	public static void updateIconOverlayCaches(String physicalPath) {
		String overlayIconCode = null;
		RemoteFile file = RemoteFile.getByPhysicalPath(physicalPath);
		// -1 is sent when no RemoteFile matches the path.
		int iconCode = -1;
		if (file != null) {
			iconCode = file.getIconIndex();
		}
		overlayIconCode = Integer.toString(iconCode);
		Map<String, Object> info = new HashMap<String, Object>();
		info.put(physicalPath, overlayIconCode);
		String msg = getIconOverlayJSON(info, false);
		synchronized (handlers) {
			for (ShellExtCacheHandler handler : handlers) {
				handler.sendClientOutput(msg);
			}
		}
	}

	public static void closeConnections() {
		synchronized (handlers) {
			for (ShellExtCacheHandler handler : handlers) {
				handler.closeConnection(true);
			}
		}
		handlers.clear();
	}

	private static String getIconOverlayJSON(Map<String, Object> info,
			boolean reset) {
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put(KEY.COMMAND.jsonName(), COMMAND.UPDATE_ICON.jsonName());
		Map<String, Object> paths = new HashMap<String, Object>();
		paths.put(CACHE_KEY.RESET.jsonName(), reset ? true : false);
		paths.put(CACHE_KEY.UPDATE.jsonName(), info);
		msg.put(KEY.CACHE_INFO.jsonName(), paths);
		return new JSONWriter().write(msg);
	}

	private static String getCacheJSON(List<String> update, boolean reset,
			boolean add) {
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put(KEY.COMMAND.jsonName(), COMMAND.UPDATE_FW.jsonName());
		Map<String, Object> paths = new HashMap<String, Object>();
		paths.put(CACHE_KEY.RESET.jsonName(), reset);
		// The path list goes under "add" or "remove", never both.
		paths.put((add ? CACHE_KEY.ADD : CACHE_KEY.REMOVE).jsonName(), update);
		msg.put(KEY.CACHE_INFO.jsonName(), paths);
		return new JSONWriter().write(msg);
	}

	private void closeConnection(boolean closeCall) {
		try {
			// true only from closeConnections, where the server initiates the shutdown and first
			// sends a message whose command is "close".
			if (closeCall) {
				Map<String, Object> msg = new HashMap<String, Object>();
				msg.put(KEY.COMMAND.jsonName(), COMMAND.CLOSE.jsonName());
				sendClientOutput(new JSONWriter().write(msg));
			}
			// The socket is closed first: that ends a pending readLine, which holds the reader's
			// lock that in.close() waits for.
			socket.close();
			in.close();
			out.close();
		} catch (IOException e) {
			log.error("error closing socket ", e);
		}
	}

	private enum KEY {
		COMMAND, CACHE_INFO;

		public String jsonName() {
			// Locale.ENGLISH keeps the lowercasing independent of the default locale, so for
			// example CACHE_INFO becomes "cache_info".
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
	
	private enum CACHE_KEY {
		UPDATE, ADD, REMOVE, RESET;

		public String jsonName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
	
	private enum COMMAND {
		UPDATE_ICON, UPDATE_FW, CLOSE;

		public String jsonName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
}

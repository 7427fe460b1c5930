/*
 * Answers icon-overlay queries from shell-extension clients over a socket, one instance per
 * connection. run registers the instance, then treats each UTF-8 line it reads as a path. It looks
 * up the file by physical path and then among watched folders, writes an icon code without a line
 * separator, and flushes. The static handlers set lets closeConnections shut every connection. The
 * finally block closes and deregisters on stream end or IOException.
 */
package com.elrador.server;

import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ShellExtIconOverlayHandler implements Runnable {
	private final PrintWriter out;
    private BufferedReader in;
    private Socket socket;
	private static Set<ShellExtIconOverlayHandler> handlers = Collections.synchronizedSet(new HashSet<ShellExtIconOverlayHandler>());
	
	ShellExtIconOverlayHandler(Socket socket) throws IOException {
		this.socket = socket;
		out = new PrintWriter(this.socket.getOutputStream());
        in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "UTF8"));
	}

	public static void closeConnections() {
		synchronized (handlers) {
			for (ShellExtIconOverlayHandler handler : handlers) {
				handler.closeConnection();
			}
		}
		handlers.clear();
	}
	
	private void closeConnection() {
		try {
			socket.close();
			out.close();
			in.close();
		} catch (IOException e) {
			// ignore
		}
	}
	
	public void run() {
		handlers.add(this);
		try {
			String cur = null;
			while ((cur = in.readLine()) != null){
				String toUnicode = cur;
				RemoteFile file = RemoteFile.getByPhysicalPath(toUnicode);
				// Second lookup, used only when the physical-path lookup finds nothing.
				if (file == null)
					file = RemoteFile.getFileUnderWatch(new File(toUnicode),false);
				if (file == null) {
					if (Platform.isWindows()) {
						// Unknown paths get the NONE icon index on Windows and "Unexpected action"
						// elsewhere.
						String iconhint = RemoteFile.IconIndex.NONE.getValue() + "";
						out.write(iconhint);
					} else {
						out.write("Unexpected action");
					}
				} else {
					String overlayIconCode = ServletHelper.getIconOverlayIndex(file);
					out.write(overlayIconCode);
					//Adding to list of files currently listed
					NativeHelper.addToShellCache(toUnicode);
				}
				// Flushed per request so the reply reaches the client before the next line is
				// read.
				out.flush();

			}
		} catch (IOException e) {
			// ignore
		} finally {
			closeConnection();
			handlers.remove(this);
		}
	}
}

package com.elrador.local.server.metadata.video;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServerFile;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.util.APIHelper;
import com.elrador.util.Dimensions;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Acts as an interface to the compiled gst-thumbnailer daemon.
 */
public class GSTThumbnailer implements StartupComponent, ShutdownComponent {

	private static GSTThumbnailer component;

	public static GSTThumbnailer getInstance() {
		if (component == null) {
			component = new GSTThumbnailer();
		}
		return component;
	}

	//
	// Variables related to daemon execution location and arguments.
	//

	private static File THUMBNAILER = ResourceHelper
			.findResource(Platform.isWindows() ? "gst-thumbnailer.exe"
					: "gstreamer/gst-thumbnailer");

	private static File THUMB_PORT_FILE = new File(AppSettings
			.getConfigDirectory(),
			"thumb_port");

	private static final Log log = LogFactory
			.getLog("com.elrador.local.server.metadta.video.GSTThumbnailer");

	private static int DEFAULT_CONNECTION_TIMEOUT = 500;
	private static int ALLOWED_TIMEOUTS = 5;

	// Used to ensure that only one thread tries to start up the daemon.
	private static final Object startLock = new Object();
	private boolean daemonInitialized = false;

	private int port = -1;
	private DefaultHttpClient client;
	private Future<?> setupFuture = null;

	private GSTThumbnailer() {
	}

	public void startup() throws ComponentException {
		// Only call startup once
		if (setupFuture != null) {
			return;
		}

		setupHttpClient();
		if (THUMBNAILER != null) {
			setupThumbnailerFuture();
		}
	}

	public void shutdown() throws ComponentException {
		// The daemon is terminated abruptly, even if it is performing a
		// long-running operation like generating a thumbnail. A setup under
		// way is waited for, since it may just have launched the daemon.
		if (THUMBNAILER != null) {
			synchronized (startLock) {
				NativeHelper.terminateAll(THUMBNAILER.getName());
			}
		}

		setupFuture = null;
		daemonInitialized = false;
	}

	// Schedule the daemon setup, unless a setup is already pending.
	private synchronized void setupThumbnailerFuture() {
		// If someone is already trying to setup the thumbnailer, do nothing.
		if (setupFuture != null && !setupFuture.isDone()
				&& !setupFuture.isCancelled()) {
			return;
		}

		setupFuture = RunnableManager.getInstance().scheduleOneTimeTask(
				new SafeRunnable() {
					public void safeRun() {
						setupThumbnailer();
					}
				});
	}

	private void setupThumbnailer() {
		long begin = System.currentTimeMillis();
		synchronized (startLock) {
			try {
				daemonInitialized = false;
				//
				// If we can already reach the daemon, someone else has
				// started it on the machine. So we should only start the
				// daemon if it is not reachable.
				//
				if (ping()) {
					daemonInitialized = true;
					return;
				}
				// Otherwise, kill all existing daemons and try to start them.
				else {
					NativeHelper.terminateAll(THUMBNAILER.getName());
				}
				// Once shutdown has begun no daemon is launched: none would end it.
				if (Application.getInstance().isShuttingDown()) {
					return;
				}

				// The old port file is removed so the wait below only sees the file the new daemon
				// writes.
				FileUtility.delete(THUMB_PORT_FILE);

				// On Windows the path is quoted so a config directory containing spaces stays one
				// argument.
				String portFileString = !Platform.isWindows() ? THUMB_PORT_FILE
						.getAbsolutePath()
						: "\""
								+ THUMB_PORT_FILE.getAbsolutePath() + "\"";

				String[] command = {
						THUMBNAILER.getAbsolutePath(),
						"--gst-plugin-path=plugins",
						"--thumb-port-file=" + portFileString };

				try {
					log.info("Launching Thumbnailer at " + 
							THUMBNAILER.getParentFile().getAbsolutePath());

					String[] thumbEnv = null;
					if (Platform.isMacOS()) {
					}

					NativeHelper.runCommandWithoutWait(
							command,
							thumbEnv,
							THUMBNAILER.getParentFile());

				} catch (IOException e) {
					log
							.warn("********Could not launch the thumbnailer***********");
					return;

				}

				// Only the port file appearing or application shutdown ends this loop. startLock
				// is released while waiting, so ensureSetup callers can time out.
				while (!THUMB_PORT_FILE.exists()
						&& !Application.getInstance().isShuttingDown()) {
					try {
						startLock.wait(500);
					} catch (InterruptedException e) {
					}
				}
				log
						.info("Time taken to daemon to init GST plugins: "
								+ (System.currentTimeMillis() - begin));
				setPortFromFile();

				// The port file can appear before the daemon accepts connections, so this polls
				// until ping succeeds.
				while (!ping()
						&& !Application.getInstance().isShuttingDown()) {
					try {
						startLock.wait(200);
					} catch (InterruptedException e) {
					}
				}

				daemonInitialized = true;
			} finally {
				// This runs on every exit, including the early returns after a successful ping or
				// a failed launch, so ensureSetup waiters are always woken.
				startLock.notifyAll();
			}
		}

		log
				.info("Time taken for setup daemon is: "
						+ (System.currentTimeMillis() - begin));
	}

	private void setPortFromFile() {
		// If the port file cannot be read, 7787 is used.
		port = FileUtility.readIntFromFile(THUMB_PORT_FILE, 7787);
	}

	private void setupHttpClient() {
		HttpParams params = new BasicHttpParams();

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params,
				schemeRegistry);
		
		client = new DefaultHttpClient(cm, params);

		HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {

			public boolean retryRequest(
					IOException exception,
					int executionCount,
					HttpContext context) {

				// There are no retries, so a failed request fails at once and is counted by
				// handleFailure.
				return false;
			}
		};

		client.setHttpRequestRetryHandler(retryHandler);
	}

	// Generates thumbnail for a given file
	public boolean callDaemonForThumbnail(
			LocalServerFile lsf,
			File thumbnailFile,
			Dimensions dim,
			long time_s,
			long timeout_ms) {
		if (THUMBNAILER == null) {
			return false;
		}
		// Before setup finishes, port may still be -1. The file is read again in case a daemon
		// already wrote it.
		if (port <= 0) {
			setPortFromFile();
		}

		ensureSetup();

		String uri = "http://localhost:" + port + "/get_thumb";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("video_path", StringUtils.replace(lsf.getFile().toURI()
				.toASCIIString(), "file:/", "file:///"));
		// "C:\t\x.jpg" becomes "C:/t/x.jpg".
		params.put("thumb_path", StringUtils.replace(thumbnailFile.getAbsolutePath(),
				"\\",
				"/"));
		params.put("width", dim.getWidth());
		params.put("height", dim.getHeight());
		params.put("seek_time", time_s);
		params.put("timeout", timeout_ms);

		HttpResponse resp = null;
		try {
			HttpGet get = new HttpGet();
			HttpParams p = get.getParams();
			// The caller's timeout is used both for the socket and as the daemon's own "timeout"
			// parameter.
			p.setIntParameter("http.socket.timeout", (int) timeout_ms);
			p.setIntParameter(
					"http.connection.timeout",
					DEFAULT_CONNECTION_TIMEOUT);
			get.setParams(p);

			get.setURI(APIHelper.createURI(uri, params));

			log.info("****Querying thumbnailer for: "
					+ get.getURI().getQuery());
			resp = client.execute(get);
			if (resp != null
					&& resp.getStatusLine().getStatusCode() == 200) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			log
					.warn("Exception generating thumnbnail for: "
							+ lsf.getName()
							+ " with: "
							+ e);
			handleFailure();
			return false;
		} catch (Exception e) {
			log
					.warn("Exception generating thumnbnail for: "
							+ lsf.getName()
							+ " with: "
							+ e);
			handleFailure();
			return false;
		} finally {
			finishResponse(resp);
		}
	}

	public boolean hasAC3Parser() {
		return callApi("has_ac3_parser", 1000, 200);
	}

	private boolean ping() {
		return callApi("ping");
	}

	private boolean callApi(String method) {
		return callApi(method, 1000, 0);
	}

	private boolean callApi(
			String method,
			long timeout_ms,
			int expectedReturnCode) {
		HttpResponse resp = null;

		try {
			if (port <= 0) {
				return false;
			}

			HttpGet get = new HttpGet();
			HttpParams p = get.getParams();
			p.setIntParameter(
					"http.connection.timeout",
					DEFAULT_CONNECTION_TIMEOUT);
			p.setIntParameter("http.socket.timeout", (int) timeout_ms);
			get.setParams(p);
			get.setURI(new URI(String.format(
					"http://localhost:%d/%s",
					port,
					method)));
			resp = client.execute(get);
			// An expectedReturnCode of 0 makes any response count as success. ping uses 0,
			// hasAC3Parser requires 200.
			if (expectedReturnCode > 0) {
				return resp.getStatusLine().getStatusCode() == expectedReturnCode;
			}
			return true;
		} catch (Exception e) {
			log.warn("error executing ping or quit");
			return false;
		} finally {
			finishResponse(resp);
		}
	}

	private void finishResponse(HttpResponse resp) {
		if (resp == null || resp.getEntity() == null) {
			return;
		}
		try {
			// Make sure that we consume the entire body so that we can reuse
			// the connection.
			resp.getEntity().consumeContent();
		} catch (IOException e) {
			log.warn("Exception while consuming content", e);
		}
	}

	// If we fail more than the allowed number of times, try to restart the
	// daemon.
	private int numFailed = 0;

	private void handleFailure() {
		// The post-increment means values 0 to 5 pass. The 7th failure (6 > 5) schedules a restart
		// and resets the counter. Successful calls never reset it, so failures add up since the
		// last restart, not in a row.
		if (numFailed++ > ALLOWED_TIMEOUTS) {
			setupThumbnailerFuture();
			numFailed = 0;
		}
	}

	//
	// Used to ensure that the daemon is setup properly.
	//

	private void ensureSetup() {
		if (!daemonInitialized) {
			try {
				synchronized (startLock) {
					// Try to wait until the daemon is ready for 10 seconds.
					// Otherwise, just give up.
					long timeoutIncrement = 1000;
					long totalTimeout = 10000;
					// While setupThumbnailer holds startLock, entering this block waits until
					// setup releases it. The 10-second limit only counts once the lock is free.
					// Waiting in 1-second slices lets shutdown and the notifyAll in
					// setupThumbnailer end the wait early.
					for (long timeout = 0; !daemonInitialized
							&& timeout < totalTimeout
							&& !Application.getInstance().isShuttingDown(); timeout += timeoutIncrement) {
						startLock.wait(timeoutIncrement);
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}
}

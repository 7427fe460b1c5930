/*
 * Keeps a long-lived TCP connection to a push server on a background daemon thread and turns the
 * server's messages into sync actions. run() loops through several steps: it fetches host, port
 * and secret key from the server API, connects, queues a subscribe frame, and then handles reads
 * and writes through one non-blocking selector until the link fails. After a failure it sleeps
 * with a growing backoff and reconnects. Outgoing frames are JSON objects ended by a zero char;
 * writeData queues them in writeQueue and the push thread drains them. Incoming bytes collect in
 * readBuffer up to the same terminator and go to processMessage, which dispatches PULL,
 * LOCAL_SERVER_REFRESH and INVALIDATE_PATHS.
 */
package com.elrador.sync;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.elrador.app.AppEventManager;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.UserSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;
import com.elrador.util.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PushHandler implements StartupComponent, ShutdownComponent, Runnable {
	private static PushHandler handler;
	private static Log log = LogFactory.getLog("com.elrador.sync.PushHandler");

  private static long MIN_TIME_TO_SLEEP = 2000;
	private static int CONNECT_TIMEOUT = 5000;
	private static int HEARTBEAT_FREQUENCY = 60000;
  private static long MIN_BACKOFF = 5000;
  private static long MAX_BACKOFF= 300000;
  private static long MIN_TIME_BETWEEN_SYNC = 30000;

	/**
	 * Frame terminator in both directions: a zero char ends every frame written and every frame
	 * read.
	 */
	private static char CR = 0; 

	/**
	 * Volatile so that changes made by startup and shutdown on other threads are seen by the push
	 * thread's loop conditions.
	 */
	private volatile Thread pushThread;
	private volatile boolean isRunning = false;

	private String host;
	private int port;
	private String secretKey = "";

	private SocketChannel socketChannel = null;
	private Selector selector;
	
	/**
	 * Encoded frames waiting to be sent, guarded by its own monitor because writeData may be
	 * called from other threads; a buffer the socket took only in part stays at the head.
	 */
	private Queue<ByteBuffer> writeQueue;
	
	/**
	 * Bytes of the frame being received; it persists across reads so a message split over several
	 * reads is put back together.
	 */
	private ByteArrayOutputStream readBuffer;
	
	private long lastHeartBeat;
	
	private boolean connected = false;

  /**
   * Time of the last successful push-info fetch, used for the 30-second grace period in
   * syncPushInfo.
   */
  private long lastSyncTime = 0;

	private PushHandler() {
		host = "";
		port = 0;
		writeQueue = new LinkedList<ByteBuffer>();
		readBuffer = new ByteArrayOutputStream();
	}

  /**
   * Lazily creates the single shared instance on first call.
   */
  public static PushHandler getHandler() {
    if (handler == null)
      handler = new PushHandler();

    return handler;
  }
	
	@Override
	public void shutdown() {
		try {
			// Clearing the flag first makes both loops in run exit; closing the selector and
			// socket then wakes a thread blocked in select or read so it notices.
			this.isRunning = false;
			closeSocket();

			if (pushThread != null)
				pushThread.join(1);
			// Nulling the field ends the outer loop in run even if the thread outlives the 1 ms
			// join.
			pushThread = null;
		} catch (Exception e) {
			log.error("Cannot join push thread", e);
		}
	}

	@Override
	public void startup() {
		if (isRunning)
			return;

		isRunning = true;

		// Daemon, so it does not keep the JVM alive on exit.
		pushThread = new Thread(this, "PushHandler");
		pushThread.setDaemon(true);
		pushThread.start();
	}

	@Override
	public void run() {
		long timeToSleep = MIN_TIME_TO_SLEEP;
    int failures = 0;
		
		// A new startup replaces pushThread and shutdown nulls it; either change makes an older
		// thread leave this loop.
		while (isRunning && pushThread == Thread.currentThread()) {
			try {
				this.connected = false;

        connectToPushSocket();
        performHandShake();
        // Reaching this point resets the backoff, so the next disconnect waits only the minimum.
        failures = 0;

				while (isRunning) {
					SelectionKey key = socketChannel.keyFor(selector);

					// get interested operations
					if (writeQueue.size() > 0) {
						if (key.interestOps() != SelectionKey.OP_WRITE)
							key.interestOps(SelectionKey.OP_WRITE);
					} else {
						if (key.interestOps() != SelectionKey.OP_READ)
							key.interestOps(SelectionKey.OP_READ);
					}

					// Waits at most 5 s, so heartbeats and the running flag are still checked on a
					// silent link.
					selector.select(5000);
										
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					for (SelectionKey selectedKey : selectedKeys) {
						if (!selectedKey.isValid()) {
							log.error("invalid selector key");
							break;
						}
						if (selectedKey.isReadable())
							readFromSocketChannel();
						if (selectedKey.isWritable()) 
							writeToSocketChannel();
					}
					
					boolean wasConnected = this.connected;
					this.connected = socketChannel.isConnected();
					
					if (!connected || !selector.isOpen())
						break;
					// Sent once per connection, on its first pass.
					if (!wasConnected)
						AppEventManager.getManager().dispatchEvent(AppEventManager.Event.PUSH_SERVER_CONNECTED);
					
					// Sends a heartbeat only when 60 s have passed since the last one or since
					// connect.
					sendHeartBeat();

					Thread.sleep(200);
				}
			} catch (RemoteServerException e) {
				if (this.isRunning)
					log.warn("Push Handler RemoteServerException: " + e.getMessage());
        failures++;
			} catch (Exception e) {
				if (this.isRunning)
					log.error("Push Handler exception ", e);
        failures++;
			}

			// connected is only true if at least one pass of the inner loop finished, so a failed
			// connect dispatches no disconnect event.
			if (this.connected) {
				log.info("Disconnected from push server");
				AppEventManager.getManager().dispatchEvent(AppEventManager.Event.PUSH_SERVER_DISCONNECTED);
			}

      closeSocket();
      this.connected = false;
      // Back off with the square of the number of failures, plus random jitter, clamped to the limits
      timeToSleep = (long)(failures * failures) * (long)(Math.random() * MIN_BACKOFF + MIN_TIME_TO_SLEEP);
      // E.g. failures=0 gives 0, raised to 2000 ms; failures=3 gives 9 × (2000..6999) =
      // 18000..62991 ms. From failures=7 (49 × 6999 = 342951) some draws hit the 300000 cap. From
      // failures=13 (169 × 2000 = 338000) every draw is capped.
      if (timeToSleep > MAX_BACKOFF)
        timeToSleep = MAX_BACKOFF;
      else if (timeToSleep < MIN_TIME_TO_SLEEP)
        timeToSleep = MIN_TIME_TO_SLEEP;

			try {
        Thread.sleep(timeToSleep);
      } catch (InterruptedException e) {
        log.error("Sleeping thread was interrupted", e);
      }
		}
	}
	
	public boolean isConnected() {
		return connected;
	}

	private void connectToPushSocket() throws RemoteServerException, IOException {
		// Push info is refetched only for a verified user; otherwise the host and port from an
		// earlier fetch are reused.
		if (UserSettings.isVerified())
			syncPushInfo();

		if (host == null || host.length() == 0)
			throw new RemoteServerException("Improper host information, host=" + host);

		// A port missing from the server reply is stored as -1 and rejected here.
		if (port < 0)
			throw new RemoteServerException("Improper port information, port=" + port);

		InetSocketAddress isa = new InetSocketAddress(host, port);

		socketChannel = SocketChannel.open();
		// Connects in blocking mode so the 5 s timeout applies, and only then switches to
		// non-blocking for the selector.
		socketChannel.socket().connect(isa, CONNECT_TIMEOUT);

		socketChannel.configureBlocking(false);
		selector = SelectorProvider.provider().openSelector();
		socketChannel.register(selector, SelectionKey.OP_READ);

		log.info("Connected to push server: " + host);

		// Drops leftovers from the previous connection so a half-received frame or a stale queued
		// message does not mix into the new session.
		readBuffer.reset();
		writeQueue.clear();
		
		lastHeartBeat = System.currentTimeMillis();
	}
	
	/**
	 * Only queues the subscribe frame; the push thread writes it on its first pass, when the
	 * non-empty queue switches the key to OP_WRITE.
	 */
	private void performHandShake() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(Keys.COMMAND.getName(), ClientCommands.SUBSCRIBE.getName());
		map.put(Keys.CLIENT_ID.getName(), Authentication.getInstance().getAuthToken());
		map.put(Keys.SECRET_KEY.getName(), secretKey);
		writeData(map);
	}
	
	private void sendHeartBeat() {
		if (System.currentTimeMillis() - lastHeartBeat < HEARTBEAT_FREQUENCY)
			return;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(Keys.COMMAND.getName(), ClientCommands.HEARTBEAT.getName());
		writeData(map);

		lastHeartBeat = System.currentTimeMillis();
	}

  /**
   * Serialises the map to JSON, appends the terminator and queues the bytes; the push thread sends
   * them on its next writable pass.
   */
  public void writeData(Map<String, Object> map) {
    String json = new JSONWriter().write(map);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStreamWriter writer = new OutputStreamWriter(out);
    try { // write
      writer.write(json);
      // In UTF-8 and single-byte charsets, the zero char becomes one zero byte, matching the
      // terminator the reader splits on.
      writer.write(CR);
      writer.flush();
    } catch (IOException e) {
    }

    synchronized (writeQueue) {
      writeQueue.add(ByteBuffer.wrap(out.toByteArray()));
    }
  }

	/**
	 * Writes queued buffers in order until the socket takes one only in part. That buffer keeps
	 * its position at the head, so the next writable event resumes mid-frame. Returns the bytes
	 * sent in this call.
	 */
	private long writeToSocketChannel() throws IOException {
		
		long byteWritten = 0;
		synchronized (writeQueue) {
			while (!writeQueue.isEmpty()) {
				ByteBuffer buffer = writeQueue.peek();

				long remaining = buffer.remaining();
				
				socketChannel.write(buffer);
				
				byteWritten += (remaining - buffer.remaining());
				
				if (buffer.remaining() > 0)
					break;
				
				writeQueue.poll();
			}
			
			return byteWritten;
		}
	}

	private void readFromSocketChannel() throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		
		int numRead = 0;

		// Keeps reading chunks of up to 4096 bytes until the channel has nothing more (0) or is
		// closed (-1).
		while ((numRead = socketChannel.read(buffer)) > 0) {
			// Moves position back to 0 so the loop below walks the numRead bytes just read.
			buffer.rewind();

			for (int i = 0; i < numRead; i++) {
				byte b = buffer.get();

        // One chunk may hold the end of one frame and the start of the next; each zero byte closes
        // the current frame and resets the buffer for the following one.
        if (b == CR) {
          readBuffer.flush();

          Reader reader = new InputStreamReader(new ByteArrayInputStream(readBuffer.toByteArray()));
          StringBuffer message = new StringBuffer();

          char[] chars = new char[1024];
          int count;
          while ((count = reader.read(chars)) > 0)
            message.append(chars, 0, count);

          processMessage(message.toString());

          readBuffer.reset();
        }
        else {
          readBuffer.write(b);
        }
			}

			buffer.clear();
		}

		// End of stream propagates out of run's inner loop, counts as a failure and leads to a
		// reconnect.
		if (numRead < 0)
			throw new IOException("Push server closed the connection");
	}
	
	private void syncPushInfo() {
		if (!isRunning) return;

		// make sure that host info isn't resynced too often due to connection errors
    // by requiring "grace period" between two consecutive checks
    if (System.currentTimeMillis() - MIN_TIME_BETWEEN_SYNC < lastSyncTime) return;

		Map<String, Object> map = null;
		try {
			map = ServerAPI.getInstance().getPushServerInfo();
      // Set only on success, so after an IOException the old host info stays and the next call may
      // try again without waiting.
      lastSyncTime = System.currentTimeMillis();
		} catch (IOException e) {

    }

		if (map != null) {
			// Missing keys yield host null and port -1, which connectToPushSocket rejects.
			host = APIHelper.getValue(map, "host", null);
			port = APIHelper.getIntValue(map, "port", -1);
			secretKey = APIHelper.getValue(map, Keys.SECRET_KEY.getName(), null);
		}
	}

	private void closeSocket() {
		try {
			// Closing the selector also wakes a thread blocked in select.
			if (selector != null && selector.isOpen()) {
				try { selector.close(); } catch (IOException e1) { }
			}	

			if (socketChannel != null) {
				try {
					if (socketChannel.isConnectionPending())
						socketChannel.finishConnect();
				} catch (IOException e) { }
				
				log.debug("Closing push server connection");
				if (socketChannel.socket() != null)
					socketChannel.socket().close();
				socketChannel.close();
			}

		} catch (IOException e) {
			log.error("Error closing socket", e);
		}
	}

  /**
   * Each frame is a JSON object of strings. Its body field is itself a string holding a JSON or
   * YAML map with the command. Frames without a body, or bodies without a command, are ignored.
   */
  private void processMessage(String response) {

    Gson gson = new Gson();
    Type mapType = new TypeToken<Map<String, String>>() {}.getType();

    Map<String, String> map = null;
    try {
      map = gson.fromJson(response, mapType);
    } catch (JsonParseException e) {
      log.error("Cannot parse JSON message: " + response, e);
    }

    if (map == null) {
      return;
    }

    if (map.containsKey(Keys.BODY.getName())) {
      String body = APIHelper.getValue(map, Keys.BODY.getName(), "");

      Map<String, String> bodyMap;

      // the body is read as JSON, falling back to YAML
      try {
        bodyMap = gson.fromJson(body, mapType);
      } catch (JsonParseException e) {
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        Object loaded = yaml.load(body);
        // A YAML body that is not a mapping, such as a plain scalar, leaves bodyMap null, and the
        // message is dropped.
        bodyMap = loaded instanceof Map ? (Map<String, String>) loaded : null;
      }

      if (bodyMap != null && bodyMap.containsKey(Keys.COMMAND.getName())) {
        // Command names match case-insensitively: pull or Pull becomes PULL.
        String serverCommandStr = APIHelper.getValue(bodyMap, Keys.COMMAND.getName(), "").toUpperCase(Locale.ENGLISH);
        ServerCommands serverCommand = null;

        try {
          serverCommand = ServerCommands.valueOf(serverCommandStr);
        } catch (IllegalArgumentException e) {
          log.warn("Unknown push command: " + serverCommandStr);
          return;
        }

        log.info("Processing push command: " + serverCommand);

        switch (serverCommand) {
          case PULL:
            SyncManager.getInstance().forceSync();
            break;
          case LOCAL_SERVER_REFRESH:
            SyncManager.getInstance().forceLocalServerSync();
            break;
          case INVALIDATE_PATHS:
            // The body's server_id and remote_paths list are passed on; a missing key is passed as
            // null.
            RemoteFile.invalidateRemotePaths(
              APIHelper.getValue(bodyMap, "server_id", null),
              APIHelper.getList(String.class, bodyMap, "remote_paths", null));
            break;
        }
      }
    }
  }

	private enum ClientCommands {
		SUBSCRIBE, 
		HEARTBEAT;
		
		/**
		 * Wire form is the lower-case constant name, e.g. SUBSCRIBE becomes subscribe and
		 * SECRET_KEY becomes secret_key.
		 */
		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
	
	private enum ServerCommands {
		PULL,
		LOCAL_SERVER_REFRESH,
    INVALIDATE_PATHS,
    METADATA_UPDATES;
		
		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
	
	private enum Keys {
		COMMAND,
		CLIENT_ID,
		BODY,
		SECRET_KEY;
		
		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
}

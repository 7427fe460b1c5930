/*
 * Keeps one outbound link to the relay and, while an exchange runs, one link to the local HTTP
 * server, forwarding relayed requests to the local port. start() builds two bootstraps on one NIO
 * factory and connects either to the relay or to the configured HTTP proxy; RelayHandler then
 * stores the relay channel and registers it. connectToServer opens the server channel for the
 * first request of an exchange, and setServerChannel switches the periodic ping off while that
 * channel exists and back on when it closes. Close listeners clear the channel fields; a relay
 * close also closes the server side and schedules a restart through retryConnection, which hands
 * repeated failures to the owning RelayProxyInterface.
 */
package com.elrador.local.server.relay;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.NetworkSettings;
import com.elrador.local.server.relay.ssl.RelayClientPipelineFactory;
import com.elrador.local.server.relay.ssl.SSLContextFactory;
import com.elrador.util.SafeRunnable;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.ssl.SslHandler;

public class RelayConnection {

	/**
	 * Milliseconds to wait before the restart that runs when failureCount is 5.
	 */
	private static final int RETRY_DELAY = 10 * 1000; 
	/**
	 * Ping period in milliseconds for a direct relay link; startPeriodicConnectionCheck uses
	 * PROXY_CONNECTION_CHECK_INTERVAL instead when a proxy host is set.
	 */
	private static final int CONNECTION_CHECK_INTERVAL = 100 * 1000;
	private static final int PROXY_CONNECTION_CHECK_INTERVAL = 30 * 1000;

	private static Log log = LogFactory.getLog(RelayConnection.class);

	private ClientBootstrap relayBootstrap;
	private ClientBootstrap serverBootstrap;
	private RelayProxyInterface relayInterface;
	private Channel relayChannel;
	private Channel serverChannel;
	private long lastConnected;
	/**
	 * Held around relay writes and the writability checks in RelayHandler and ServerHandler, so
	 * that pings, registration and forwarded traffic don't interleave.
	 */
	private Object trafficLock;
	private boolean isRunning;
	private Object memberLock = new Object();
	/**
	 * -1 means no periodic check is registered; read and written only while holding the lock on
	 * connectionCheckRunnable.
	 */
	private long runnableId;

	/**
	 * Pings only when connected and not active. It first adds a RelayPingResponseDecoder after
	 * "ssl" so the "pong" line is swallowed, and that decoder removes itself after one line. The
	 * failure count is reset once the ping write completes.
	 */
	private SafeRunnable connectionCheckRunnable = new SafeRunnable() {
		@Override
		public void safeRun() {
			synchronized (getTrafficLock()) {				
				if (isActive() || !isConnected()) return;

				ChannelPipeline pipeline = getRelayChannel().getPipeline();
				// A decoder still waiting for the previous pong is reused rather than stacked
				// behind it.
				if (pipeline.get(RelayPingResponseDecoder.class) == null) {
					// only want to have one PingResponse decoder in the pipeline at a time
					pipeline.addAfter("ssl", "relay_ping_response_decoder", new RelayPingResponseDecoder());
				}
				
				getRelayChannel().write("ping\r\n").addListener(new ChannelFutureListener() {
					public void operationComplete(ChannelFuture arg0) throws Exception {
						resetFailureCount();
					}
				});
			}
		};
	};

	/**
	 * Counts connect failures since the last reset; incremented when start()'s connect fails and
	 * reset by connectToServer and after each ping write.
	 */
	private int failureCount;

	/**
	 * Registered only on the current relay channel by setRelayChannel; clearing the field also
	 * detaches this listener, then any exchange is closed and a restart is scheduled.
	 */
	private ChannelFutureListener relayClosedListener = new ChannelFutureListener() {
		public void operationComplete(ChannelFuture arg0) throws Exception {			
			setRelayChannel(null);
			if (serverChannel != null) serverChannel.close();
			retryConnection();
		}		
	};

	/**
	 * setServerChannel(null) restarts the ping check and stamps lastConnected, so idle time is
	 * counted from the end of the exchange.
	 */
	private ChannelFutureListener serverClosedListener = new ChannelFutureListener() {
		public void operationComplete(ChannelFuture arg0) throws Exception {
			setServerChannel(null);
		}		
	};

	public RelayConnection(RelayProxyInterface intf) {
		relayInterface = intf;
		trafficLock = new Object();
		// A new connection counts as idle from construction, so one that is never used becomes
		// removable after the pool's idle time.
		lastConnected = System.currentTimeMillis();
		runnableId = -1;
	}

	/**
	 * No-op while running; a restart is stop() followed by start(), and each start creates a fresh
	 * thread pool and both bootstraps because stop() releases them.
	 */
	public synchronized void start() {
		if (isRunning) return;

		ExecutorService taskService = Executors.newCachedThreadPool();
		NioClientSocketChannelFactory clientChannelFactory = new NioClientSocketChannelFactory(taskService, taskService);

		relayBootstrap = new ClientBootstrap(clientChannelFactory);
		relayBootstrap.setOption("tcpNoDelay", true);
		relayBootstrap.setOption("keepAlive", true);

		ChannelPipelineFactory pipelineFactory = new RelayClientPipelineFactory(this);
		relayBootstrap.setPipelineFactory(pipelineFactory);

		// The server channels of all exchanges share the relay channel's thread pool.
		serverBootstrap = new ClientBootstrap(clientChannelFactory);
		// Local server pipeline: decode the server's HTTP responses, forward them to the relay in
		// ServerHandler, and encode the relayed HttpRequest on the way out.
		serverBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() throws Exception {
				return Channels.pipeline( 
						new HttpResponseDecoder(), 
						new ServerHandler(RelayConnection.this),
						new HttpRequestEncoder()								
				);
			}
		});

		// Set before connecting so a failure listener that fires at once still passes
		// retryConnection's isRunning check.
		isRunning = true;

		String relayHost = isUsingProxy() ? NetworkSettings.getProxyHost() : this.relayInterface.getRelayHost();
		int relayPort = isUsingProxy() ? NetworkSettings.getProxyPort() : this.relayInterface.getRelayServerPort();
		relayBootstrap.connect(new InetSocketAddress(relayHost, relayPort))
		.addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) throws Exception {
				// A successful connect continues in RelayHandler.channelConnected; only failures
				// count here.
				if (future.isSuccess()) return;
				incrementFailureCount();
				retryConnection();
			}
		});
	}

	/**
	 * isRunning is cleared before the channels close, so relayClosedListener's retryConnection
	 * returns without restarting; the ping check is stopped first while the relay channel is still
	 * set.
	 */
	public synchronized void stop() {
		if (!this.isRunning) return;
		stopPeriodicConnectionCheck();
		this.isRunning = false;
		if (this.relayChannel != null && this.relayChannel.isOpen()) this.relayChannel.close();
		if (this.serverChannel != null && this.serverChannel.isOpen()) this.serverChannel.close();	

		// Both bootstraps share one channel factory and its executor.
		if (this.relayBootstrap != null) relayBootstrap.releaseExternalResources();
		if (this.serverBootstrap != null) serverBootstrap.releaseExternalResources();
	}

	public boolean isConnected() {
		return this.relayChannel != null;
	}

	public boolean isActive() {
		return this.serverChannel != null;
	}

	/**
	 * Example: not active and last stamped 45000 ms ago returns 45000, which exceeds the pool's
	 * 30000 ms idle limit.
	 */
	public long getIdleTime() {
		if (isActive()) return 0;

		return System.currentTimeMillis() - this.lastConnected;
	}

	protected boolean isUsingProxy() {
		return !StringUtils.isEmpty(NetworkSettings.getProxyHost());
	}

	/**
	 * Delay by failureCount: 0 to 4 gives 10 ms, 5 gives RETRY_DELAY, 6 or more reports to the
	 * pool and stops retrying. A relay close after a successful connect does not raise the count.
	 */
	protected void retryConnection() {
		if (!this.isRunning) return;

		SafeRunnable restartTask = new SafeRunnable() {
			@Override
			public void safeRun() {
				// Locks the same monitor as start() and stop() and rechecks isRunning, since
				// stop() may have run during the delay.
				synchronized (RelayConnection.this) {
					if (!isRunning) return;
					log.info("Relay connection closed, restarting. Failures: " + failureCount);
					stop();
					start();					
				}
			}			
		};

		int restartTimer = -1;
		if (failureCount < 5) // retry without delay up to five times.
			restartTimer = 10; // but schedule it to avoid blowing the stack
		else if (failureCount < 6)
			restartTimer = RETRY_DELAY;
		else {
			relayInterface.onRelayNotConnectable(this);
			return;
		}

		if (restartTimer >= 0)
			RunnableManager.getInstance().scheduleOneTimeTask(restartTask, restartTimer); 
	}	

	/**
	 * Called for the first request of an exchange. On connect the request is written with
	 * Connection: close so the local server ends after one response; a failed connect closes the
	 * relay, which schedules a restart. The pool check lets the pool add a spare while this
	 * connection is busy.
	 */
	protected void connectToServer(final HttpRequest request) {
		resetFailureCount();
		ChannelFutureListener httpResponseWriter = new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					setServerChannel(future.getChannel());
					request.headers().set("Connection", "close");
					serverChannel.write(request);
				} else {
					// failed to proxy, close up
					if (relayChannel != null) relayChannel.close();
				}
			}
		};

		serverBootstrap.connect(new InetSocketAddress("localhost", this.relayInterface.getHttpPort())).addListener(httpResponseWriter);	

		RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {			
			@Override
			public void safeRun() {
				relayInterface.checkConnectionPool();}}
		);
	}

	/**
	 * Moves the close listener from the old channel to the new one; passing the current channel
	 * again is a no-op so the listener is never added twice.
	 */
	protected void setRelayChannel(Channel channel) {
		synchronized (memberLock) {
			if (relayChannel == channel) return;			
			if (relayChannel != null) 
				relayChannel.getCloseFuture().removeListener(this.relayClosedListener);
			if (channel != null) 
				channel.getCloseFuture().addListener(this.relayClosedListener);			
			relayChannel = channel;
		}
	}

	protected Channel getRelayChannel() {
		return relayChannel;
	}


	/**
	 * A non-null channel stops the ping check and null restarts it; lastConnected is stamped
	 * either way, which is what getIdleTime measures from.
	 */
	protected void setServerChannel(Channel channel) {
		synchronized (memberLock) {
			if (channel == serverChannel) return;			
			if (serverChannel != null) 
				serverChannel.getCloseFuture().removeListener(this.serverClosedListener);
			if (channel != null) {
				channel.getCloseFuture().addListener(this.serverClosedListener);
				this.stopPeriodicConnectionCheck();
			}
			else
				this.startPeriodicConnectionCheck();
			lastConnected = System.currentTimeMillis();
			serverChannel = channel;
		}
	}

	protected void incrementFailureCount() {
		this.failureCount++;
	}

	protected void resetFailureCount() {
		this.failureCount = 0;
	}

	protected Channel getServerChannel() {
		return serverChannel;
	}

	protected RelayProxyInterface getInterface() {
		return relayInterface;
	}

	protected Object getTrafficLock() {
		return trafficLock;
	}

	/**
	 * Runs directly after connect or after a 2xx reply to the proxy CONNECT. An SslHandler is put
	 * first only if the first handler isn't one already, so the CONNECT exchange stays plain and
	 * TLS starts afterwards.
	 */
	protected void registerWithRelay() {				
		if (!(getRelayChannel().getPipeline().getFirst() instanceof SslHandler)) {				
			getRelayChannel().getPipeline().addFirst("ssl", SSLContextFactory.createSslHandler(
					getInterface().getRelayHost(), getInterface().getRelayServerPort()));
		}
		log.info("Registering relay connection");
		synchronized (getTrafficLock()) {
			String serverState = 
				String.format("register server connection: server_id=[%s] token=[%s]\r\n", 
						getInterface().getServerId(), getInterface().getAuthToken());
			getRelayChannel().write(serverState);
		}
		startPeriodicConnectionCheck();
	}

	/**
	 * Returns if already registered, so repeated calls keep one schedule; the first ping comes one
	 * interval after registering.
	 */
	private void startPeriodicConnectionCheck() {
		synchronized (this.connectionCheckRunnable) {
			if (this.runnableId > -1) return;
			
			int checkInterval = isUsingProxy() ? PROXY_CONNECTION_CHECK_INTERVAL : CONNECTION_CHECK_INTERVAL;
			this.runnableId = RunnableManager.getInstance().registerRunnable(this.connectionCheckRunnable, checkInterval, checkInterval, false);
		}
	}
	
	/**
	 * Also removes a ping decoder still waiting for a pong, so traffic on the relay channel does
	 * not pass through it.
	 */
	private void stopPeriodicConnectionCheck() {
		synchronized(this.connectionCheckRunnable) {
			if (this.runnableId == -1) return;
			
			if (getRelayChannel() != null && getRelayChannel().getPipeline() != null) {
				ChannelHandler handler = getRelayChannel().getPipeline().get(RelayPingResponseDecoder.class);
				if (handler instanceof RelayPingResponseDecoder)
					getRelayChannel().getPipeline().remove(handler);
			}
			
			RunnableManager.getInstance().unregisterRunnable(this.runnableId);
			this.runnableId = -1;
		}
	}
}

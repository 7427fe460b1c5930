/*
 * Upstream handler on the relay channel. On connect it stores the channel and either starts an
 * HTTP proxy CONNECT handshake or registers with the relay at once. Afterwards it forwards relayed
 * HTTP requests and chunks: the first opens the local server connection, later ones go to the open
 * server channel. It also resumes reading the server channel once the relay becomes writable
 * again.
 */
package com.elrador.local.server.relay;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class RelayHandler extends SimpleChannelUpstreamHandler {

	private static Log log = LogFactory.getLog(RelayHandler.class);
	private RelayConnection connection;

	public RelayHandler(RelayConnection connection) {
		super();
		this.connection = connection;
	}

	public void messageReceived(ChannelHandlerContext context, MessageEvent event) throws Exception {
		Object message = event.getMessage();				
		// Any other message closes the relay channel, which makes RelayConnection schedule a
		// restart.
		if (!(message instanceof HttpRequest) && !(message instanceof HttpChunk)) {
			log.error("Cannot send message of type: " + message + ". Closing connection.");
			context.getChannel().close();
			return;
		}

		// Without a server channel a chunk has no request to belong to, so the exchange must begin
		// with an HttpRequest.
		if (!this.connection.isActive()) {
			if (!(message instanceof HttpRequest)) {
				log.error("The first request to server must be a HttpRequest, not: " + message);
				context.getChannel().close();
				return;
			}

			this.connection.connectToServer((HttpRequest) message);
		} else {
			this.connection.getServerChannel().write(message);
		}
	}

	/**
	 * Undoes ServerHandler's setReadable(false): once the relay can take writes again, reading
	 * from the local server resumes, checked under the same traffic lock.
	 */
	public void channelInterestChanged(ChannelHandlerContext ctx,
			ChannelStateEvent e) {

		synchronized (this.connection.getTrafficLock()) {
			if (!ctx.getChannel().isWritable() || this.connection.getServerChannel() == null) return;
			this.connection.getServerChannel().setReadable(true);
		}
	}

	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		log.warn("Exception in relay: " + e.getCause());
		e.getChannel().close();
	}

	/**
	 * With a proxy, the decoder is put first to read the proxy's reply, and registration waits
	 * until it sees a 2xx status.
	 */
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {			
		this.connection.setRelayChannel(ctx.getChannel());

		if (this.connection.isUsingProxy()) {
			ctx.getPipeline().addFirst("proxy_response_decoder", new ProxyResponseDecoder(this.connection));
			ctx.getChannel().write(String.format("CONNECT %s:%d HTTP/1.0\r\n", this.connection.getInterface().getRelayHost(), this.connection.getInterface().getRelayServerPort()));
			ctx.getChannel().write("Connection: Keep-Alive\r\n\r\n");
		} else {
			this.connection.registerWithRelay();			
		}		
	}
}

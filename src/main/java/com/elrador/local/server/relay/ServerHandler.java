/*
 * Upstream handler on the local server channel that forwards each HTTP response or chunk to the
 * relay channel. A non-chunked response or a last chunk ends the exchange, so the server channel
 * is closed after that write, clearing the connection's server channel and making it idle again.
 * When the relay channel cannot take more writes, reading from the server is paused until
 * RelayHandler resumes it.
 */
package com.elrador.local.server.relay;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class ServerHandler extends SimpleChannelUpstreamHandler {

	private static Log log = LogFactory.getLog(ServerHandler.class);
	private RelayConnection connection;

	public ServerHandler(RelayConnection connection) {
		super();
		this.connection = connection;
	}

	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {			
		Object message = e.getMessage();
		if (!(message instanceof HttpResponse) && !(message instanceof HttpChunk)) {
			log.error("Did not receive a HttpResponse from server, received: " + message);
			ctx.getChannel().close();
			return;
		}
		// The relay may have closed mid-response; the server side is dropped too.
		if (!connection.isConnected()) {
			log.info("No longer connected to relay, closing");
			ctx.getChannel().close();
			return;
		}
		boolean shouldCloseServer = false;
		boolean shouldCloseRelay = false;
		if (message instanceof HttpResponse) {
			HttpResponse response = (HttpResponse) message;	
			// A non-chunked response carries its whole body, so nothing more is expected.
			if (!response.isChunked()) {
				shouldCloseServer = true;
			}
			else {
				// mark the response as chunked and send any content it carries as the first chunk
				response.headers().set("Transfer-Encoding", "chunked");
				// Example: a chunked response with 100 readable bytes is written with empty
				// content, then the 100 bytes are written below as a chunk; with no content, the
				// response itself is written below.
				ChannelBuffer content = response.getContent();
				if (content.readable()) {
					message = new DefaultHttpChunk(content);							
					response.setContent(ChannelBuffers.EMPTY_BUFFER);
					connection.getRelayChannel().write(response);							
				}							
			}
		}
		else if (((HttpChunk)message).isLast()) {
			shouldCloseServer = true;
		}

		synchronized (this.connection.getTrafficLock()) {
			ChannelFuture future  = connection.getRelayChannel().write(message);						
			if (shouldCloseRelay) {
				future.addListener(new ChannelFutureListener() {
					public void operationComplete(ChannelFuture future)
							throws Exception {
						connection.getRelayChannel().close();
					}					
				});					
			}
			if (shouldCloseServer) {
				future.addListener(new ChannelFutureListener() {
					public void operationComplete(ChannelFuture future)
							throws Exception {
						// The server channel may already be closed and cleared by its close
						// listener.
						if (connection != null && connection.getServerChannel() != null)
							connection.getServerChannel().close();
					}					
				});

			} 
			else if (!connection.getRelayChannel().isWritable()) {
				// Backpressure: stop reading until RelayHandler sees the relay writable again.
				ctx.getChannel().setReadable(false);
			}
		}			
	}

	/**
	 * Closing the server channel fires the connection's close listener, which clears the server
	 * channel.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		log.warn("Exception in server: " + e.getCause());
		e.getChannel().close();
	}
}

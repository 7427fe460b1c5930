package com.elrador.local.server.relay;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.jboss.netty.handler.codec.replay.VoidEnum;

public class ProxyResponseDecoder extends ReplayingDecoder<VoidEnum> {

	private static final int MAX_LINE_LENGTH = 1024;
	private static Log log = LogFactory.getLog(ProxyResponseDecoder.class);
	private RelayConnection connection;
	private boolean statusLineRead;

	public ProxyResponseDecoder(RelayConnection connection) {
		this.connection = connection;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buffer, VoidEnum state) throws Exception {
		try {
			String line = NettyUtils.readLine(buffer, MAX_LINE_LENGTH);
			// Empty lines are consumed and skipped, so the decoder waits for the first non-empty
			// line.
			if (line.length() == 0 && !this.statusLineRead) return null;
			// Header lines after the status line are consumed until the blank line ending the reply.
			if (line.length() != 0 && this.statusLineRead) return null;

			log.debug("Response from HTTP proxy: " + line);					
			if (!this.statusLineRead) {
				String[] parts = line.split(" ");
				if (parts.length < 2 || !parts[1].startsWith("2")) {
					log.warn("HTTP proxy refused the connection: " + line);
					channel.close();
					buffer.skipBytes(super.actualReadableBytes());
					return null;
				}
				this.statusLineRead = true;
				return null;
			}

			// Adds SSL in front and sends the registration. This happens after the CONNECT reply,
			// so the TLS handshake runs inside the proxy tunnel.
			this.connection.registerWithRelay();

			// the proxy handshake is done; remaining bytes go on to the next handler
			ctx.getPipeline().remove("proxy_response_decoder");
			// Uses actualReadableBytes so the count is the bytes really buffered. Whatever follows
			// the blank line ending the reply is passed up as one buffer.
			int readableBytes = super.actualReadableBytes();

			return buffer.readBytes(readableBytes);
		} 
		catch (TooLongFrameException e) {
			// An over-long reply closes the relay channel, and its close listener schedules a
			// reconnect.
			channel.close();
			return null;
		}		
	}
}

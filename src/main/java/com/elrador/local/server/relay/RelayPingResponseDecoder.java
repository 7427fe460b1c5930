package com.elrador.local.server.relay;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.jboss.netty.handler.codec.replay.VoidEnum;

public class RelayPingResponseDecoder extends ReplayingDecoder<VoidEnum> {

	/**
	 * Allows up to 9 characters. A longer line closes the relay channel.
	 */
	private static final int MAX_LINE_LENGTH = 8;

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buffer, VoidEnum state) throws Exception {
		try {
			// if this is NOT a ping message, then we will reset the buffer, remove the decoder and continue processing
			buffer.markReaderIndex();
			String line = NettyUtils.readLine(buffer, MAX_LINE_LENGTH);
			if (line.length() == 0) return null;

			// no matter what was read, we will remove it from the pipeline. 
			// if it is a ping message, we will just throw it away
			ctx.getPipeline().remove("relay_ping_response_decoder");
			if ("pong".equals(line)) return null;

			// if this was not a ping message, then we will reset the buffer so the next handler can read it
			buffer.resetReaderIndex();
			return null;
		}
		catch (TooLongFrameException e) {
			channel.close();
			return null;
		}
	}

}

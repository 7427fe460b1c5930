package com.elrador.local.server.relay;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.jboss.netty.handler.codec.replay.VoidEnum;

public class RelayPingResponseDecoder extends ReplayingDecoder<VoidEnum> {

	/**
	 * Allows up to 9 characters. A longer line is the start of a request, not a pong.
	 */
	private static final int MAX_LINE_LENGTH = 8;

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buffer, VoidEnum state) throws Exception {
		buffer.markReaderIndex();
		try {
			String line = NettyUtils.readLine(buffer, MAX_LINE_LENGTH);
			if (line.length() == 0) return null;

			// if it is a pong message, we will just throw it away; anything else is reset so the next handler can read it
			if (!"pong".equals(line)) buffer.resetReaderIndex();
		}
		catch (TooLongFrameException e) {
			buffer.resetReaderIndex();
		}

		// no matter what was read, we will remove the decoder from the pipeline and pass on the rest of the buffer
		ctx.getPipeline().remove("relay_ping_response_decoder");
		int readableBytes = super.actualReadableBytes();
		return readableBytes > 0 ? buffer.readBytes(readableBytes) : null;
	}

}

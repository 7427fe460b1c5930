package com.elrador.local.server.relay;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;

public class NettyUtils {

	// reads one line terminated by LF or CRLF; a CR followed by anything else is dropped together with that byte
	public static String readLine(ChannelBuffer buf, int maxLineLength) throws TooLongFrameException {
		StringBuilder sb = new StringBuilder(512);

		int lineLength = 0;
        while (true) {
            // readByte throws when no bytes remain, and the ReplayingDecoder callers rely on that
            // to run decode again once more data arrives.
            byte nextByte = buf.readByte();
            if (nextByte == '\r') {
                nextByte = buf.readByte();
                if (nextByte == '\n') {
                    return sb.toString();
                }
            } else if (nextByte == '\n') {
                return sb.toString();
            } else {
                if (lineLength > maxLineLength) {
                    throw new TooLongFrameException("");
                } else {
                    lineLength ++;
                    sb.append((char) nextByte);
                }
            }
        }
	}
}

package com.elrador.localgateway;

import java.io.IOException;

/**
 * A failure reported by the gateway session, with the gateway's error code in the message.
 */
public class LocalGatewayException extends IOException
{
	public LocalGatewayException(String message, int code)
	{
		super(message + " (code " + code + ")");
	}
}

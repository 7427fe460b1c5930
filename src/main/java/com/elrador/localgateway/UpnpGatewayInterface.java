/*
 * Discovers a UPnP gateway through the native library, waiting up to the given timeout.
 */
package com.elrador.localgateway;

import java.io.IOException;

public class UpnpGatewayInterface extends LocalGateway
{
	public UpnpGatewayInterface(int timeoutMillis) throws IOException
	{
		handle = upnpDiscoverLocalGateway(timeoutMillis);
	}
}

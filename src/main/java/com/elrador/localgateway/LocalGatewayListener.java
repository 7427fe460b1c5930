/*
 * Callback for changes in port mappings or the LAN address list.
 */
package com.elrador.localgateway;

import java.util.List;

public abstract interface LocalGatewayListener
{
	public abstract void onLocalGatewayChange(List<PortMapping> portMappings, String lanHosts);
}

/*
 * Opens a NAT-PMP gateway through the native library when constructed.
 */
package com.elrador.localgateway;

import java.io.IOException;

public class NatPmpGatewayInterface extends LocalGateway
{
	public NatPmpGatewayInterface() throws IOException
	{
		handle = natpmpOpenLocalGateway();
	}
}

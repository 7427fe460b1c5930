package com.elrador.localgateway;

/**
 * A local port mapped on the gateway to an external host and port, with the lease it was
 * granted for.
 */
public class PortMapping
{
	private final int localPort;
	private String externalHost;
	private int externalPort;
	private final int leaseSeconds;
	private long leaseStart;

	public PortMapping(int localPort, String externalHost, int externalPort, int leaseSeconds)
	{
		this.localPort = localPort;
		this.externalHost = externalHost;
		this.externalPort = externalPort;
		this.leaseSeconds = leaseSeconds;
		updateLeaseTime();
	}

	public int getLocalPort()
	{
		return localPort;
	}

	public String getExternalHost()
	{
		return externalHost;
	}

	public void setExternalHost(String externalHost)
	{
		this.externalHost = externalHost;
	}

	public int getExternalPort()
	{
		return externalPort;
	}

	public void setExternalPort(int externalPort)
	{
		this.externalPort = externalPort;
	}

	/**
	 * Starts the lease again from now.
	 */
	public void updateLeaseTime()
	{
		leaseStart = System.currentTimeMillis();
	}

	public boolean isLeaseExpired()
	{
		return System.currentTimeMillis() - leaseStart >= leaseSeconds * 1000L;
	}
}

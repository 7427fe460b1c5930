/*
 * Keeps port forwardings open on the local router from a background thread. Callers queue ports
 * with requestPortMapping after startup. The thread opens a UPnP gateway, falling back to NAT-PMP,
 * maps each queued port and records the results in portMappings. It tells listeners when the
 * mappings, the public address or the LAN address list change. It then sleeps until
 * requestPortMapping, refresh or stop wakes it, or for up to 450 seconds, and requeues mappings
 * whose lease has expired.
 */
package com.elrador.localgateway;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalGatewayInterface
{
	protected static Log log = LogFactory.getLog(LocalGatewayInterface.class);

	/**
	 * Set by stop under synchronizationObject; the worker loop ends after finishing its current
	 * round.
	 */
	private boolean stopped = false;
	private Thread portMappingThread = null;
	private final Object synchronizationObject = new Object();
	/**
	 * Ports still to be mapped; because this is a set, a port requested twice is queued once, and
	 * entries stay until a round maps them.
	 */
	private final Set<Integer> pendingPortMappings = new HashSet<Integer>();
	private final List<LocalGatewayListener> listeners = new LinkedList<LocalGatewayListener>();
	/**
	 * Mappings the gateway accepted, at most one per local port; only the worker thread adds,
	 * updates or clears them.
	 */
	private final List<PortMapping> portMappings = new LinkedList<PortMapping>();

	/**
	 * Comma-separated IPv4 addresses, with the gateway-facing one first once it is known.
	 */
	private String lanHosts = null;
	private String wanHost = null;

	/**
	 * Milliseconds allowed for UPnP discovery.
	 */
	private static final int GATEWAY_TIMEOUT = 3000;
	/**
	 * Lease in seconds requested from the gateway for each mapping.
	 */
	private static final int LEASE_DURATION = 3600;



	public void addListener(LocalGatewayListener listener)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
	}

	public void removeListener(LocalGatewayListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Only queues the port and wakes the worker; the mapping happens in a later round, and
	 * listeners learn the result.
	 */
	public void requestPortMapping(int port)
	{
		synchronized (synchronizationObject)
		{
			pendingPortMappings.add(new Integer(port));
			synchronizationObject.notifyAll();
		}
	}

	/**
	 * Only the first call starts a thread, but every call rediscovers the LAN host list.
	 */
	public void startup()
	{
		if (null == portMappingThread)
		{
			portMappingThread = new Thread(new Runnable() {
				public void run() {
					runThread();
				}
			});
			portMappingThread.setDaemon(true);
			portMappingThread.setName("Port Mapping");
			stopped = false;
			portMappingThread.start();
		}

		lanHosts = StringUtils.join(discoverLanHosts(), ",");
	}

	/**
	 * Waits at most 2 seconds for the thread to unmap its ports and close the gateway, so it may
	 * still be finishing when this returns.
	 */
	public void stop()
	{
		if (null != portMappingThread)
		{
			synchronized (synchronizationObject)
			{
				stopped = true;
				synchronizationObject.notifyAll();
			}

			try
			{
				portMappingThread.join(2000L);
			}
			catch (InterruptedException e)
			{
				// ignore
			}
			portMappingThread = null;
		}
	}

	/**
	 * Wakes the worker so it runs a round now instead of after the 450-second wait.
	 */
	public void refresh()
	{
		synchronized (synchronizationObject)
		{
			synchronizationObject.notifyAll();
		}
	}

	/**
	 * Logs why no gateway could be reached and closes the one half set up, if any; returns null.
	 */
	private LocalGateway closeFailedGateway(LocalGateway gateway, Throwable e)
	{
		log.warn("Could not connect to the Nat PMP gateway: " + e.getMessage());
		if (null != gateway)
		{
			gateway.close();
		}
		return null;
	}

	private void runThread()
	{
		LocalGateway gateway = null;
		// Public address of the current gateway, empty while none is open; it shadows the field,
		// which is updated under the lock below.
		String wanHost = "";
		try
		{
			while (!stopped)
			{
				try
				{
					// Stays true only when the round began with a gateway already open; it decides
					// below whether to skip the wait.
					boolean gatewayChanged = true;
					if (null == gateway)
					{
						try
						{
							try
							{
								// UPnP is tried first; an IOException from discovery or from the
								// address query falls through to NAT-PMP.
								gateway = new UpnpGatewayInterface(GATEWAY_TIMEOUT);
								wanHost = gateway.getPublicAddress();
							}
							catch (IOException e)
							{
								log.warn("Could not connect to the Upnp gateway: " + e.getMessage());
								if (null != gateway)
								{
									gateway.close();
									gateway = null;
								}
								gateway = new NatPmpGatewayInterface();
								wanHost = gateway.getPublicAddress();
							}
						}
						catch (Exception e)
						{
							gateway = closeFailedGateway(gateway, e);
							wanHost = "";
						}
						catch (LinkageError e)
						{
							// A LinkageError covers a native library that failed to load, so the
							// thread keeps running without a gateway.
							gateway = closeFailedGateway(gateway, e);
							wanHost = "";
						}

						gatewayChanged = false;
					}

					synchronized (synchronizationObject)
					{
						if (!StringUtils.equals(this.wanHost, wanHost))
						{
							this.wanHost = wanHost;
						}
					}

					boolean notify = false;
					if (null != gateway)
					{
						try
						{
							List<Integer> ports;
							synchronized (synchronizationObject)
							{
								// Copied so the gateway calls run without holding the lock,
								// letting requestPortMapping queue more ports meanwhile.
								ports = new ArrayList<Integer>(pendingPortMappings);
							}
							for (Iterator<Integer> iterator = ports.iterator(); iterator.hasNext();)
							{
								Integer port = iterator.next();
								// Asks for the same external port as the local one; the gateway
								// may grant another, and that returned port is what gets stored.
								int mappedPort = gateway.addPortMapping(port.intValue(), port.intValue(), LEASE_DURATION);

								synchronized (synchronizationObject)
								{
									PortMapping mapping = null;
									for (PortMapping pm : portMappings)
									{
										if (pm.getLocalPort() == port.intValue())
										{
											mapping = pm;
											break;
										}
									}
									if (null != mapping)
									{
										// Listeners are told only when the external port or public
										// address changed; a plain renewal just restarts the lease
										// time.
										if ((mappedPort != mapping.getExternalPort()) ||
												(!wanHost.equals(mapping.getExternalHost())))
										{
											mapping.setExternalPort(mappedPort);
											mapping.setExternalHost(wanHost);
											notify = true;
										}
										mapping.updateLeaseTime();
									}
									else
									{
										// A new mapping gets half the requested lease: 3600 >> 1 =
										// 1800.
										mapping = new PortMapping(port.intValue(), wanHost, mappedPort, LEASE_DURATION >> 1);
										portMappings.add(mapping);
										notify = true;
									}
								}
							}
							// Removed only after every port succeeded. On failure the ports stay
							// queued and the gateway is reopened on the next round.
							synchronized (synchronizationObject)
							{
								// Drops only the ports handled in this round; ports queued during
								// it stay for the next.
								pendingPortMappings.removeAll(ports);
							}
						}
						catch (Exception e)
						{
							log.warn("Could not set up port forwarding: " + e.getMessage());
							gateway.close();
							gateway = null;
							synchronized (synchronizationObject)
							{
								// Cleared so the next successful round records every port afresh
								// and notifies listeners.
								portMappings.clear();
							}
						}
					}

					List<String> newLanHosts = LocalGatewayInterface.discoverLanHosts();
					if (gateway != null) {
						try {
							String localAddress = gateway.getLocalAddress();
							if (StringUtils.isNotEmpty(localAddress)) {
								newLanHosts.remove(localAddress);
								newLanHosts.add(0, localAddress);
							}
						} catch (Exception e) {
							log.warn("Could not get local address from gateway: " + e.getMessage());
						}
					}
					String newLanHostsString = StringUtils.join(newLanHosts, ",");

					String lanHosts = getLanHosts();
					// Any change in the address list triggers a notification, even when the
					// mappings are unchanged.
					if (null != newLanHostsString && !newLanHostsString.equals(lanHosts))
					{
						notify = true;
						log.info("lan hosts changed: old=[" + lanHosts + "], new=[" + newLanHostsString + "]");
					}

					if (notify)
					{
						this.lanHosts = newLanHostsString;
						synchronized (listeners)
						{
							for (Iterator<LocalGatewayListener> j = listeners.iterator(); j.hasNext();)
							{
								LocalGatewayListener listener = j.next();
								// Each listener gets a fresh copy of the mappings and the joined
								// host string.
								listener.onLocalGatewayChange(getPortMappings(), this.lanHosts);
							}
						}
					}

					// Skips the wait so that a gateway dropped after a failure is reopened and its
					// queued ports are retried at once; after a freshly opened gateway it waits as
					// usual.
					if ((pendingPortMappings.size() != 0) && (gatewayChanged))
					{
						continue;
					}
					try
					{
						synchronized (synchronizationObject)
						{
							if (!stopped)
							{
								// 450000 ms is 7.5 minutes, well inside the 3600-second lease.
								synchronizationObject.wait(450000L);
							}

							for (PortMapping mapping : portMappings)
							{
								// Expired mappings are queued again so the next round renews them.
								if (mapping.isLeaseExpired())
								{
									pendingPortMappings.add(new Integer(mapping.getLocalPort()));
								}
							}
						}
					}
					catch (InterruptedException e)
					{
					}
				}
				catch (Exception e)
				{
					// Any other failure drops the gateway, and the next round opens it again.
					log.error("error in LocalGatewayInterface", e);
					if (null != gateway)
					{
						gateway.close();
						gateway = null;
					}
				}
			}
			// Reached after stop: each recorded mapping is removed from the router, and one
			// failure does not stop the rest.
			if (null != gateway)
			{
				for (PortMapping mapping : portMappings)
				{
					try
					{
						gateway.removePortMapping(mapping.getLocalPort(), mapping.getExternalPort());
					}
					catch (IOException e)
					{
						log.warn("Could not remove port mapping: " + e.getMessage());
					}
				}
				gateway.close();
			}
			pendingPortMappings.clear();
			portMappings.clear();
		}
		finally
		{
			if (null != gateway)
			{
				gateway.close();
				Object closedGateway = null;
			}
		}
	}

	/**
	 * The copy is taken under the lock, so callers can iterate it while the worker changes the
	 * list.
	 */
	public List<PortMapping> getPortMappings() {
		synchronized (synchronizationObject)
		{
			return new ArrayList<PortMapping>(portMappings);
		}
	}


	public String getLanHosts()
	{
		synchronized (synchronizationObject)
		{
			// Discovered lazily when startup has not run or found no addresses.
			if (StringUtils.isEmpty(lanHosts))
			{
				lanHosts = StringUtils.join(discoverLanHosts(), ",");
			}
			return lanHosts;
		}
	}

	public String getWanHost()
	{
		synchronized (synchronizationObject)
		{
			return wanHost;
		}
	}

	/**
	 * Lists the IPv4 addresses of all interfaces, skipping loopback, link-local and multicast
	 * ones. Each address is added at the front, so the list comes out in reverse enumeration
	 * order. An error while listing interfaces returns whatever was gathered so far, possibly an
	 * empty list.
	 */
	private static List<String> discoverLanHosts()
	{
		LinkedList<String> lhs = new LinkedList<String>();
		try
		{
			Enumeration nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements())
			{
				NetworkInterface ni = (NetworkInterface) nis.nextElement();
				Enumeration ads = ni.getInetAddresses();
				while (ads.hasMoreElements())
				{
					InetAddress ia = (InetAddress) ads.nextElement();
					try
					{
						if ((!ia.isLinkLocalAddress()) && (!ia.isLoopbackAddress()) && (!ia.isMulticastAddress()) && (ia instanceof Inet4Address))
						{
							lhs.addFirst(ia.getHostAddress());
						}
					}
					catch (Exception e)
					{
						log.warn("error while discovering lan host: " + ia.getHostAddress(), e);
					}
				}
			}
		}
		catch (IOException e)
		{
			log.warn("error while discovering lan hosts", e);
		}
		return lhs;
	}
}

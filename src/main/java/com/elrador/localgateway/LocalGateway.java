/*
 * Wraps a native router-gateway library behind a Java handle. The static block copies the platform
 * library from the classpath into a temp file and loads it before any subclass can run. Subclass
 * constructors store the handle returned by the native open or discover call. The public methods
 * pass that handle to the matching native calls until close sets it back to zero.
 */
package com.elrador.localgateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class LocalGateway
{
	/**
	 * Native handle; zero means the gateway is not open or is already closed, and each public call
	 * checks for it.
	 */
	protected long handle;


	static
	{
		loadLibrary("ZumoLocalGateway");
	}


	protected native static long natpmpOpenLocalGateway() throws IOException;
	protected native static long upnpDiscoverLocalGateway(int timeoutMillis) throws IOException;
	private native static void localGatewayClose(long handle) throws IOException;
	private native static String getPublicAddress(long handle) throws IOException;
	private native static String getLocalAddress(long handle) throws IOException;
	private native static int addPortMapping(long handle, int localPort, int externalPort, int leaseDurationSeconds) throws IOException;
	private native static void removePortMapping(long handle, int localPort, int externalPort) throws IOException;



	/**
	 * Can be called repeatedly: an error from the native close is dropped and the handle is zeroed
	 * anyway, so later calls throw instead of reusing it.
	 */
	public void close()
	{
		if (0L != handle)
		{
			try
			{
				localGatewayClose(handle);
			}
			catch (IOException e)
			{
			}
			handle = 0L;
		}
	}


	public String getPublicAddress() throws IOException
	{
		// Stops native code from being called with a closed or never-opened handle.
		if (0L == handle) throw new LocalGatewayException("null handle!", -1);
		return getPublicAddress(handle);
	}


	public String getLocalAddress() throws IOException
	{
		if (0L == handle) throw new LocalGatewayException("null handle!", -1);
		return getLocalAddress(handle);
	}


	public int addPortMapping(int localPort, int externalPort, int leaseDurationSeconds) throws IOException
	{
		if (0L == handle) throw new LocalGatewayException("null handle!", -1);
		return addPortMapping(handle, localPort, externalPort, leaseDurationSeconds);
	}


	public void removePortMapping(int localPort, int externalPort) throws IOException
	{
		if (0L == handle) throw new LocalGatewayException("null handle!", -1);
		removePortMapping(handle, localPort, externalPort);
	}


	protected static void loadLibrary(String libraryName)
	{
		File tempFile = null;
		try
		{
			// For example "libZumoLocalGateway.so" on Linux; the same name is looked up at the
			// classpath root.
			String resourceName = System.mapLibraryName(libraryName);
			tempFile = File.createTempFile(resourceName, ".lib");
			InputStream in = LocalGateway.class.getResourceAsStream("/" + resourceName);
			if (in != null)
			{
				byte[] buffer = new byte[4096];
				OutputStream out = new FileOutputStream(tempFile);
				for (int num = 0; (num = in.read(buffer)) >= 0;)
					out.write(buffer, 0, num);
				in.close();
				out.close();
			}
			// If no resource was found, the temp file is still empty, and loading it is attempted
			// anyway.
			System.load(tempFile.getAbsolutePath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failed copy or load surfaces as a link error, so class initialization fails and no
			// gateway can be built.
			throw new UnsatisfiedLinkError("Cannot find required library: " + libraryName);
		}
		finally
		{
			// The copy is deleted once it exists, whether loading worked or not.
			if (tempFile != null)
				tempFile.delete();
		}
	}
}

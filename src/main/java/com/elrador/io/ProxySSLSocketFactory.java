/*
 * Opens client sockets that either connect straight to their endpoint or, when a proxy host is
 * configured in NetworkSettings, connect to that proxy and open an HTTP CONNECT tunnel to the
 * endpoint. The address-based createSocket overloads wrap their arguments in an InetSocketAddress,
 * obtain a socket from createProxySocket and connect it with a ten-second timeout. The inner
 * ProxySocket overrides connect, so the tunnel is set up on any connect call, including on sockets
 * handed out unconnected.
 */
package com.elrador.io;

import com.elrador.configuration.NetworkSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.apache.commons.lang.StringUtils;

public class ProxySSLSocketFactory extends SocketFactory {
  private static ProxySSLSocketFactory factory;
  /**
   * Lazily builds one shared factory; the synchronized modifier makes concurrent first calls get
   * the same instance.
   */
  public static synchronized ProxySSLSocketFactory getDefault() {
    if (factory == null) {
      factory = new ProxySSLSocketFactory();
    }
    return factory;
  }
  
  /**
   * Default timeout for connecting.
   */
  private static final int CONNECT_TIMEOUT = 10000;

//-------------------------------------------------------------------------

  @Override
  public Socket createSocket() throws IOException {
    // The socket comes back unconnected, but if it is a ProxySocket a later connect still goes
    // through the proxy tunnel.
    return createProxySocket();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException,
      UnknownHostException {
    return createSocket(new InetSocketAddress(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    return createSocket(new InetSocketAddress(address, port));
  }

  private Socket createSocket(InetSocketAddress address) throws IOException {
    // Both public address overloads end here with the fixed ten-second connect timeout.
    return createSocket(address, CONNECT_TIMEOUT);
  }

  private Socket createSocket(InetSocketAddress address, int timeout)
      throws IOException {
    Socket result = createProxySocket();
    try {
      // If connecting fails the socket is closed before rethrowing so it is not left open; an
      // error while closing is dropped so the caller sees the original connect failure.
      result.connect(address, timeout);
    } catch (IOException e) {
      try {
        result.close();
      } catch (IOException ignored) {
      }
      throw e;
    }
    return result;
  }

//-------------------------------------------------------------------------

  /**
   * Creates socket, taking into account proxy specification. 
   */
  private Socket createProxySocket() throws IOException {
    Socket result = null;
    
    // Settings are read on each call, so a changed proxy host affects only sockets created
    // afterwards; a null or empty host gives a plain direct socket.
    if (StringUtils.isEmpty(NetworkSettings.getProxyHost())) {
      result = new Socket();
    } else {      
      InetSocketAddress proxyAddr = new InetSocketAddress(NetworkSettings.getProxyHost(),
          NetworkSettings.getProxyPort());
      result = new ProxySocket(proxyAddr);
    }
    return result;
  }

//-------------------------------------------------------------------------
  
  /**
   * Unsupported methods in Socket Factories
   */

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress,
      int localPort) throws IOException, UnknownHostException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Socket createSocket(InetAddress address, int port,
      InetAddress localAddress, int localPort) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

//-------------------------------------------------------------------------

  public class ProxySocket extends Socket {
    /**
     * The TCP connection goes to this proxy address, while the real endpoint is only named inside
     * the CONNECT request.
     */
    InetSocketAddress proxyAddr;
    
    public ProxySocket(InetSocketAddress proxyAddr) {
      this.proxyAddr = proxyAddr;
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
      // The endpoint must be an InetSocketAddress, otherwise the cast throws ClassCastException.
      InetSocketAddress httpEndPoint = (InetSocketAddress) endpoint;
      super.connect(proxyAddr, timeout);
      BufferedReader proxyReader = new BufferedReader(new InputStreamReader(getInputStream()));
      DataOutputStream proxyWriter = new DataOutputStream(getOutputStream());
      // Sends for example "CONNECT example.com:443 HTTP/1.0", then a keep-alive header and a blank
      // line; the flush pushes the request out before blocking on the reply.
      proxyWriter.writeBytes("CONNECT ");
      proxyWriter
          .writeBytes(httpEndPoint.getHostName()
              + ":"
              + httpEndPoint.getPort());
      proxyWriter.writeBytes(" HTTP/1.0\r\n");
      proxyWriter.writeBytes("Connection: Keep-Alive\r\n\r\n");
      proxyWriter.flush();
      // read HTTP Response
      String statusLine = proxyReader.readLine();
      String line = statusLine;
      // Skips header lines until the blank line that ends them, or end of stream.
      while (line != null && line.length() > 0) {
        line = proxyReader.readLine();
      }
      String[] parts = statusLine == null ? new String[0] : statusLine.split(" ");
      // The second token must be a three-character code starting with 2: "HTTP/1.1 200 Connection
      // established" passes, while "HTTP/1.1 407 Proxy Authentication Required" or no status line
      // at all throws IOException.
      if (parts.length < 2 || parts[1].length() != 3 || !parts[1].startsWith("2")) {
        throw new IOException("Proxy tunnel not established: " + statusLine);
      }
      System.out.println("response");
    }
  }
}

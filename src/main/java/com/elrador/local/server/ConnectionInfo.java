package com.elrador.local.server;

/**
 * <p>Connection info represents an endpoint that we know how to connect to.</p>
 */
public class ConnectionInfo {
  private String host;

  /**
   * Port 0 means unset. An SSL port of 0 or less makes supportsSSL() return false.
   */
  private int port = 0;

  private int sslPort = 0;

  private Type type;

  private boolean connectable;

  public ConnectionInfo() {
    host = null;
    connectable = false;
  }

  public boolean isConnectable() {
    return connectable;
  }

  public void setConnectable(boolean connectable) {
    this.connectable = connectable;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getSSLPort() {
    return sslPort;
  }

  public void setSSLPort(int sslPort) {
    this.sslPort = sslPort;
  }

  /**
   * Does not check supportsSSL(), so with useSsl and no SSL port the result ends in ":0". A null
   * host yields "null:port".
   */
  public String getHostWithPort(boolean useSsl) {
    return getHost() + ":" + (useSsl ? getSSLPort() : getPort());
  }

  /**
   * LAN and WAN endpoints use the custom "httpz" scheme. RELAY connections, and ones with no type
   * set, use "https".
   */
  public String getSSLScheme() {
    if (type == Type.LAN || type == Type.WAN) {
      return "httpz";
    } else {
      return "https";
    }
  }

  public boolean supportsSSL() {
    return getSSLPort() > 0;
  }

  public String toString() {
    return "ConnectionInfo <host: " + getHost() + ", port: " + getPort() +
           ", SSL port: " + getSSLPort() + ">";
  }

  /**
   * Different types of connections.
   */
  public static enum Type {
    /**
     * LAN type is local-area-network.
     */
    LAN,

    /**
     * WAN type is wide-area-network.
     */
    WAN,

    /**
     * RELAY type is a connection proxied through a relay.
     */
    RELAY;
  };
}

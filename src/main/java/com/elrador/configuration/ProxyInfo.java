/*
 * Holds one proxy lookup result and counts reads, reporting itself expired once more than three
 * reads have been made.
 */
package com.elrador.configuration;

public class ProxyInfo {
    private String[] proxyUrls;
    private int accessed;

    private static final int EXPIRED_THRESHOLD = 3;

    public ProxyInfo(String[] urls) {
	this.proxyUrls = urls;
	this.accessed = 0;
    }

    public String[] getProxyUrls() {
	accessed++;
	return proxyUrls;
    }

    public boolean expired() {
	return accessed > EXPIRED_THRESHOLD;
    }
}

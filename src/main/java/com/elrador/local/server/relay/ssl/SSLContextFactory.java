/*
 * Creates client-side TLS handlers for Netty. A single TLS context is built lazily with the
 * platform's default trust store and shared by every handler. Each handler's engine runs in client
 * mode and checks the server certificate against the host it connects to.
 */
package com.elrador.local.server.relay.ssl;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.netty.handler.ssl.SslHandler;

public class SSLContextFactory {
    private static final String PROTOCOL = "TLS";
    private static SSLContext clientContext;

    /**
     * Synchronized so that callers arriving at the same moment build the context only once; later
     * calls reuse the cached instance.
     */
    public synchronized static SSLContext getClientContext() {
        if (clientContext == null) {
            try {
                //this loads system defaults
                TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustFactory.init((KeyStore) null);

                clientContext = SSLContext.getInstance(PROTOCOL);
                // No key managers are given, so the client presents no certificate of its own; the
                // null random source means the default one is used.
                clientContext.init(null, trustFactory.getTrustManagers(), null);
            } catch (Exception e) {
            }
        }
        return clientContext;
    }

    public static SslHandler createSslHandler(String peerHost, int peerPort) {
        // Passing host and port supplies the name that the HTTPS endpoint check compares against.
        SSLEngine sslEngine = getClientContext().createSSLEngine(peerHost, peerPort);
        sslEngine.setUseClientMode(true);
        // The peer's certificate must name peerHost.
        SSLParameters sslParameters = sslEngine.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslEngine.setSSLParameters(sslParameters);
        return new SslHandler(sslEngine);
    }
}

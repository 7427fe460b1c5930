/*
 * Starts a relay with its own PKCS12 keystore and makes this JVM trust that keystore. It then
 * writes the relay's key and certificate as DER files for the service to hand to the local server,
 * and shares a Music folder holding a short text file and a 180000-byte random file. The fixture
 * starts with the relay's tunnel address and those files, and one running server is shared by
 * every test. The restart test changes the ports, so tests read ports from LocalServer when they
 * run rather than keeping them. Registrations are checked in the service's records, and downloads
 * go through the relay and over HTTPS.
 */
package com.elrador.local.server;

import static com.elrador.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.configuration.AppSettings;
import com.elrador.local.server.relay.ssl.SSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.relay.RelayStandIn;

/**
 * Registration of a running local server: WAN address from port mapping, relay tunnel, restart, and HTTPS with the
 * certificate the service gives (the relay's key and certificate).
 */
public class LocalServerTest {

    private static RelayStandIn relay;
    /**
     * More than one TLS record: at 16384 plaintext bytes per record, 180000 bytes take 11 records.
     */
    private static final byte[] BIG = new byte[180000];

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("relay").toFile();
        File keystore = new File(dir, "relay.p12");
        // The relay's ports are read back later through getTunnelPort and getHttpPort.
        relay = new RelayStandIn(0, 0, keystore, "relaypw");
        relay.start();
        // Set before any TLS use: the default SSLContext reads these properties when it is first
        // created, and the local server presents the relay's certificate too.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "relaypw");
        File music = new File(dir, "Music");
        music.mkdir();
        Files.write(new File(music, "a.txt").toPath(), "through the tunnel".getBytes(StandardCharsets.UTF_8));
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(BIG);
        Files.write(new File(music, "big.bin").toPath(), BIG);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "relaypw".toCharArray());
        }
        File key = new File(dir, "key.der");
        File cert = new File(dir, "cert.der");
        // The private key is written in its encoded form, beside the certificate, for the --ssl
        // arguments.
        Files.write(key.toPath(), store.getKey("relay", "relaypw".toCharArray()).getEncoded());
        Files.write(cert.toPath(), store.getCertificate("relay").getEncoded());
        // The extra arguments go to the service, which gives the local server the relay address
        // and the certificate.
        LocalServerFixture.start(music, "--relay", "127.0.0.1:" + relay.getTunnelPort(),
                "--ssl", key.getPath(), cert.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            LocalServerFixture.stop();
        } finally {
            relay.stop();
        }
    }

    @Test
    public void portMappingPutsTheWanAddressInTheRegistration() throws Exception {
        awaitRegistrationWithWanPorts();
    }

    @Test
    public void aRequestThroughTheRelayReachesTheLocalServer() throws Exception {
        String direct = LocalServerFixture.url("download", "path", "/Music/a.txt");
        String relayed = "http://127.0.0.1:" + relay.getHttpPort() + "/" + LocalServer.getServerId()
                + direct.substring(direct.indexOf("/api/"));
        HttpURLConnection c = (HttpURLConnection) new URL(relayed).openConnection();
        // A stalled tunnel fails after 20 seconds instead of hanging.
        c.setReadTimeout(20000);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertEquals("through the tunnel", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A TLS 1.3 session ticket after the handshake must not end an answer longer than one TLS record, while a
     * renegotiation that the client starts is refused.
     */
    @Test
    public void aLargeDownloadOverHttpsArrivesWholeAndClientRenegotiationIsRefused() throws Exception {
        // Only the scheme and port change, so the signed query stays valid over HTTPS.
        final String https = LocalServerFixture.url("download", "path", "/Music/big.bin").replace(
                "http://127.0.0.1:" + LocalServer.getInstance().getHttpPort(),
                "https://127.0.0.1:" + LocalServer.getInstance().getHttpzPort());
        // the key is added once the service has answered the registration
        assertTrue(await(20000, () -> {
            try {
                // An IOException while the key is not yet in place counts as not ready, and
                // polling goes on.
                return ((HttpURLConnection) new URL(https).openConnection()).getResponseCode() == 200;
            } catch (IOException e) {
                return false;
            }
        }));
        try (InputStream in = new URL(https).openStream()) {
            // Comparing every byte catches an answer cut short after the first record.
            assertArrayEquals(BIG, in.readAllBytes());
        }
        try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("127.0.0.1",
                LocalServer.getInstance().getHttpzPort())) {
            // Pinned to TLS 1.2, since TLS 1.3 has no renegotiation; the second handshake asks for
            // one.
            socket.setEnabledProtocols(new String[] {"TLSv1.2"});
            socket.startHandshake();
            socket.startHandshake();
            socket.getOutputStream().write("GET /api/ping HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String answer;
            try {
                // The server may close or reset instead of answering; the exception text becomes
                // the assertion message.
                answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            } catch (IOException e) {
                answer = e.toString();
            }
            // Anything but a 200 answer means the renegotiated request was not served.
            assertFalse(answer, answer.startsWith("HTTP/1.1 200"));
        }
    }

    /** The tunnel's TLS handshake fails when the relay's certificate does not name the host asked for. */
    @Test
    public void aRelayWhoseCertificateNamesAnotherHostIsRefused() throws Exception {
        ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        // the relay's certificate names 127.0.0.1
        bootstrap.getPipeline().addLast("ssl", SSLContextFactory.createSslHandler("localhost", relay.getTunnelPort()));
        // A separate Netty client that asks for "localhost" while the relay's certificate names
        // 127.0.0.1.
        Channel channel = bootstrap.connect(new InetSocketAddress("127.0.0.1", relay.getTunnelPort()))
                .awaitUninterruptibly().getChannel();
        ChannelFuture handshake = ((SslHandler) channel.getPipeline().get("ssl")).handshake();
        // The handshake must finish within 10 seconds, and it must fail.
        assertTrue(handshake.awaitUninterruptibly(10000));
        assertFalse(handshake.isSuccess());
        // Frees the client's thread pools.
        bootstrap.releaseExternalResources();
    }

    @Test
    public void restartMapsTheNewPorts() throws Exception {
        AppSettings.setHttpPort(LocalServerFixture.freePort());
        AppSettings.setHttpzPort(LocalServerFixture.freePort());
        // Restart picks up the new ports saved in settings.
        LocalServer.getInstance().restart();
        assertEquals(AppSettings.getHttpPort(), LocalServer.getInstance().getHttpPort());
        awaitRegistrationWithWanPorts();
    }

    /** Waits for a registration whose WAN address and ports are the local server's current ones. */
    private static void awaitRegistrationWithWanPorts() throws Exception {
        // Ports are read at call time, so after a restart the wait is for a registration with the
        // new ones.
        String port = String.valueOf(LocalServer.getInstance().getHttpPort());
        String sslPort = String.valueOf(LocalServer.getInstance().getHttpzPort());
        boolean registered = await(20000, () -> {
            // Earlier registrations stay in the records; any one record matching all four values
            // is enough.
            for (Map<String, String> r : LocalServerFixture.service.records("register_local_server")) {
                if ("127.0.0.1".equals(r.get("wan_host")) && port.equals(r.get("wan_port"))
                        && sslPort.equals(r.get("wan_ssl_port")) && port.equals(r.get("port"))) {
                    return true;
                }
            }
            return false;
        });
        // On failure the message lists every registration recorded.
        assertTrue("no registration with WAN 127.0.0.1:" + port + "/" + sslPort + " in "
                + LocalServerFixture.service.records("register_local_server"), registered);
    }
}

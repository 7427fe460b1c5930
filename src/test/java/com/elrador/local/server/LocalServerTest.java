package com.elrador.local.server;

import static com.elrador.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.configuration.AppSettings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.relay.RelayStandIn;

/** Registration of a running local server: WAN address from port mapping, relay tunnel, restart. */
public class LocalServerTest {

    private static RelayStandIn relay;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("relay").toFile();
        File keystore = new File(dir, "relay.p12");
        relay = new RelayStandIn(0, 0, keystore, "relaypw");
        relay.start();
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "relaypw");
        File music = new File(dir, "Music");
        music.mkdir();
        Files.write(new File(music, "a.txt").toPath(), "through the tunnel".getBytes(StandardCharsets.UTF_8));
        LocalServerFixture.start(music, "--relay", "127.0.0.1:" + relay.getTunnelPort());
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
        c.setReadTimeout(20000);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertEquals("through the tunnel", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void restartMapsTheNewPorts() throws Exception {
        AppSettings.setHttpPort(LocalServerFixture.freePort());
        AppSettings.setHttpzPort(LocalServerFixture.freePort());
        LocalServer.getInstance().restart();
        assertEquals(AppSettings.getHttpPort(), LocalServer.getInstance().getHttpPort());
        awaitRegistrationWithWanPorts();
    }

    /** Waits for a registration whose WAN address and ports are the local server's current ones. */
    private static void awaitRegistrationWithWanPorts() throws Exception {
        String port = String.valueOf(LocalServer.getInstance().getHttpPort());
        String sslPort = String.valueOf(LocalServer.getInstance().getHttpzPort());
        boolean registered = await(20000, () -> {
            for (Map<String, String> r : LocalServerFixture.service.records("register_local_server")) {
                if ("127.0.0.1".equals(r.get("wan_host")) && port.equals(r.get("wan_port"))
                        && sslPort.equals(r.get("wan_ssl_port")) && port.equals(r.get("port"))) {
                    return true;
                }
            }
            return false;
        });
        assertTrue("no registration with WAN 127.0.0.1:" + port + "/" + sslPort + " in "
                + LocalServerFixture.service.records("register_local_server"), registered);
    }
}

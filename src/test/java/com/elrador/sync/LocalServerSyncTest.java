package com.elrador.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.configuration.ServerSettings;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFixture;
import com.elrador.local.server.LocalServerInfo;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sync manager and push client, started as Application starts them, beside a running local server. */
public class LocalServerSyncTest {

    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        folder = Files.createTempDirectory("Photos").toFile();
        LocalServerFixture.start(folder);
        PushHandler.getHandler().startup();
        SyncManager.getInstance().startup();
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            SyncManager.getInstance().shutdown();
            PushHandler.getHandler().shutdown();
            LocalServerFixture.stop();
        } finally {
            folder.delete();
        }
    }

    @Test
    public void addedFolderReachesTheServiceAsAFolderEntry() throws Exception {
        String path = "/" + folder.getName();
        assertTrue("no create_folder for " + path, await(() -> findFolderEntry(path) != null));
        Map<String, String> entry = findFolderEntry(path);
        RemoteFile dir = RemoteFile.getByPath(LocalServer.getServerId(), path);
        assertEquals(entry.get("id"), String.valueOf(dir.getRemoteId()));
        assertTrue(await(() -> !RemoteFile.getByPath(LocalServer.getServerId(), path).getIsLocalChanged()));
    }

    @Test
    public void localServerListFromTheServiceMarksAPeerOnline() throws Exception {
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/api/ping", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        peer.start();
        try {
            assertTrue("push not connected", await(() -> PushHandler.getHandler().isConnected()));
            // another computer of the same account registers; the service pushes local_server_refresh
            String token = (String) new Gson().fromJson(post("sign_in", "email=user%40example.com&password=secret"),
                    Map.class).get("auth_token");
            post("register_local_server", "token=" + token + "&server_id=peer&port=" + peer.getAddress().getPort()
                    + "&ssl_port=1&platform=linux");
            assertTrue("peer not online", await(() -> {
                LocalServerInfo info = ServerSettings.getInstance().getLocalServerInfoById("peer");
                return info != null && info.isMounted();
            }));
        } finally {
            peer.stop(0);
        }
    }

    private static Map<String, String> findFolderEntry(String path) {
        List<Map<String, String>> records = LocalServerFixture.service.records("create_folder");
        for (Map<String, String> r : records) {
            if (path.equals(r.get("path")) && LocalServer.getServerId().equals(r.get("server_id"))) {
                return r;
            }
        }
        return null;
    }

    private static String post(String action, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + LocalServerFixture.service.getPort()
                + "/api/" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Whether the condition holds within 20 s. */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }
}

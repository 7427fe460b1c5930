/*
 * Runs PushHandler and SyncManager beside a local server that LocalServerFixture starts with a
 * temporary folder, then watches what reaches the service stub. One test waits for a create_folder
 * record for that folder under this server's id, then checks that the local RemoteFile carries the
 * same remote id and that its local-change flag clears. The other starts a small HTTP peer that
 * answers /api/ping, registers it through the stub as a second server of the same account, and
 * waits for ServerSettings to list it as mounted. Every wait is capped at 20 seconds.
 */
package com.elrador.sync;

import static com.elrador.TestSupport.await;
import static com.elrador.TestSupport.post;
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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sync manager and push client, started as Application starts them, beside a running local server. */
public class LocalServerSyncTest {

    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        // createTempDirectory adds a random suffix to the name, so the tests derive the path from
        // getName.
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
            // The folder is deleted in finally, so this runs even when a shutdown throws.
            folder.delete();
        }
    }

    @Test
    public void addedFolderReachesTheServiceAsAFolderEntry() throws Exception {
        String path = "/" + folder.getName();
        assertTrue("no create_folder for " + path, await(20000, () -> findFolderEntry(path) != null));
        Map<String, String> entry = findFolderEntry(path);
        RemoteFile dir = RemoteFile.getByPath(LocalServer.getServerId(), path);
        // The record's values are strings, so the remote id is compared as text.
        assertEquals(entry.get("id"), String.valueOf(dir.getRemoteId()));
        // The local-change flag clears only after the service has answered, so it is awaited.
        assertTrue(await(20000, () -> !RemoteFile.getByPath(LocalServer.getServerId(), path).getIsLocalChanged()));
    }

    @Test
    public void localServerListFromTheServiceMarksAPeerOnline() throws Exception {
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/api/ping", ex -> {
            // A length of -1 sends a 200 with no body, which is enough for the ping.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        peer.start();
        try {
            // Waiting for the push connection first means the refresh push that follows the
            // registration is not missed.
            assertTrue("push not connected", await(20000, () -> PushHandler.getHandler().isConnected()));
            // another computer of the same account registers; the service pushes local_server_refresh
            String token = (String) new Gson().fromJson(post(LocalServerFixture.service.getPort(), "sign_in",
                    "email=user%40example.com&password=secret"), Map.class).get("auth_token");
            post(LocalServerFixture.service.getPort(), "register_local_server", "token=" + token
                    + "&server_id=peer&port=" + peer.getAddress().getPort() + "&ssl_port=1&platform=linux");
            assertTrue("peer not online", await(20000, () -> {
                LocalServerInfo info = ServerSettings.getInstance().getLocalServerInfoById("peer");
                // The info stays null until the server list has been refreshed.
                return info != null && info.isMounted();
            }));
        } finally {
            peer.stop(0);
        }
    }

    /**
     * Returns the first create_folder record matching both the path and this server's id, or null
     * while there is none yet.
     */
    private static Map<String, String> findFolderEntry(String path) {
        List<Map<String, String>> records = LocalServerFixture.service.records("create_folder");
        for (Map<String, String> r : records) {
            if (path.equals(r.get("path")) && LocalServer.getServerId().equals(r.get("server_id"))) {
                return r;
            }
        }
        return null;
    }
}

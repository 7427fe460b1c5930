package com.elrador.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.TestSupport;
import com.elrador.app.component.SettingsInitializer;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.remote.Authentication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.service.ServiceStub;

/** The push client, started as Application starts it, against the service stand-in's push server. */
public class PushHandlerTest {
    private static ServiceStub service;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.freshHome();
        service = ServiceStub.start("0", "stubs/accounts.txt");
        AppSettings.setDebugHost("127.0.0.1:" + service.getPort());
        DBServer.getInstance().startup();
        new SettingsInitializer().startup();
        Authentication.getInstance().authenticate("user@example.com", "secret");
        PushHandler.getHandler().startup();
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            PushHandler.getHandler().shutdown();
            DBServer.getInstance().shutdown();
        } finally {
            service.stop();
        }
    }

    @Test
    public void pullFromTheServiceRequestsASync() throws Exception {
        assertTrue("push not connected", await(() -> PushHandler.getHandler().isConnected()
                && service.records("push_subscribe").size() == 1));
        assertFalse(SyncManager.getInstance().hasRequestedSync());
        // another client of the account pushes metadata updates: the service sends the others "pull"
        String answer = post("sign_in", "email=user%40example.com&password=secret");
        String token = answer.replaceAll(".*\"auth_token\":\"([^\"]+)\".*", "$1");
        post("push_metadata_updates", "token=" + token + "&server_id=other&category=Music");
        assertTrue("no sync requested", await(() -> SyncManager.getInstance().hasRequestedSync()));
    }

    private static String post(String action, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + service.getPort() + "/api/" + action)
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}

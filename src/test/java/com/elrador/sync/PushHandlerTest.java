/*
 * Checks PushHandler against the ServiceStub's push server. Setup starts the stub, the database
 * and settings, signs in, and only then starts the push handler. The single test waits for one
 * subscription, then makes another client's metadata push reach the service, which must lead
 * SyncManager to request a sync. Finally it stops the service and waits for the handler to notice
 * the closed connection.
 */
package com.elrador.sync;

import static com.elrador.TestSupport.await;
import static com.elrador.TestSupport.post;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.TestSupport;
import com.elrador.app.component.SettingsInitializer;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.remote.Authentication;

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
        // Requiring exactly one push_subscribe record makes a repeated subscription fail the test.
        assertTrue("push not connected", await(20000, () -> PushHandler.getHandler().isConnected()
                && service.records("push_subscribe").size() == 1));
        // No sync is requested before the push, so the later request can only come from it.
        assertFalse(SyncManager.getInstance().hasRequestedSync());
        // another client of the account pushes metadata updates: the service sends the others "pull"
        String answer = post(service.getPort(), "sign_in", "email=user%40example.com&password=secret");
        // The regex replaces the whole JSON answer with the auth_token value; if no token is
        // found, the answer is left unchanged.
        String token = answer.replaceAll(".*\"auth_token\":\"([^\"]+)\".*", "$1");
        // A server_id different from this client's makes the push come from another client, so the
        // service sends this one a pull.
        post(service.getPort(), "push_metadata_updates", "token=" + token + "&server_id=other&category=Music");
        assertTrue("no sync requested", await(20000, () -> SyncManager.getInstance().hasRequestedSync()));
        // the service going away closes the push connection, which is noticed before any heartbeat
        service.stop();
        // The await shows the handler noticed the closed connection within 20 seconds.
        assertTrue("closed connection not noticed", await(20000, () -> !PushHandler.getHandler().isConnected()));
    }
}

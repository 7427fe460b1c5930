/*
 * Checks what the local server sends a ServiceStub when LocalServerFixture starts it and when it
 * shuts down. The stub's register_local_server records give the server id, token and drive name;
 * these are compared with what LocalServer reports and with the list ServerAPI fetches. The test
 * then shuts the server down itself and expects exactly one deregistration for the same id and an
 * empty list.
 */
package com.elrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFixture;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The local server registers with the service stand-in as LocalServer.startup does it. */
public class LocalServerRegistrationTest {

    @BeforeClass
    public static void start() throws Exception {
        LocalServerFixture.start(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        LocalServerFixture.stop();
    }

    /** The drive name is kept, and the token too: only a registration's token lets shutdown deregister. */
    @Test
    public void registrationStoresTheDriveNameAndToken() throws Exception {
        List<Map<String, String>> registrations = LocalServerFixture.service.records("register_local_server");
        assertTrue(registrations.size() > 0);
        // Only the newest registration is checked, since the size assertion above allows more than
        // one.
        Map<String, String> last = registrations.get(registrations.size() - 1);
        assertEquals(LocalServer.getServerId(), last.get("server_id"));
        assertNotNull(last.get("auth_token"));
        assertEquals(last.get("drive_name"), LocalServer.getInstance().getDriveName());

        List<Object> listed = ServerAPI.getInstance().getLocalServerInfo();
        // The service lists exactly one local server, and its drive name matches the registration.
        assertEquals(1, listed.size());
        assertEquals(last.get("drive_name"), ((Map<?, ?>) listed.get(0)).get("drive_name"));

        // The server is shut down inside the test, so LocalServerFixture.stop later runs against
        // an already stopped server.
        LocalServer.getInstance().shutdown();
        List<Map<String, String>> deregistrations = LocalServerFixture.service.records("deregister_local_server");
        assertEquals(1, deregistrations.size());
        assertEquals(LocalServer.getServerId(), deregistrations.get(0).get("server_id"));
        assertEquals(0, ServerAPI.getInstance().getLocalServerInfo().size());
    }
}

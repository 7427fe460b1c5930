/*
 * Exercises Authentication against a ServiceStub: a good sign-in, a wrong password, sign-in during
 * component startup with set credentials, and an unreachable service. Setup starts events, the
 * database and SettingsInitializer in that order, then registers a listener that counts
 * AUTHENTICATED events in a shared counter that is reset before each test. Because the event can
 * arrive on another thread, each test waits or sleeps 500 ms before reading the count, so a late
 * or repeated dispatch is still seen.
 */
package com.elrador.remote;

import static com.elrador.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.TestSupport;
import com.elrador.app.AppEventManager;
import com.elrador.app.EventListener;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.SettingsInitializer;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.db.DBServer;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.service.ServiceStub;

/** Sign-in against the service stand-in, with the database and events started as Application starts them. */
public class AuthenticationTest {
    private static ServiceStub service;
    /**
     * An AtomicInteger, since the listener may be called off the test thread.
     */
    private static final AtomicInteger authenticated = new AtomicInteger();

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.freshHome();
        service = ServiceStub.start("0", "stubs/accounts.txt");
        AppSettings.setDebugHost("127.0.0.1:" + service.getPort());
        AppEventManager.getManager().startup();
        DBServer.getInstance().startup();
        new SettingsInitializer().startup();
        AppEventManager.getManager().addEventListener(new EventListener() {
            public void onApplicationEvent(AppEventManager.Event event) {
                if (event == AppEventManager.Event.AUTHENTICATED) {
                    authenticated.incrementAndGet();
                }
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            // The finally stops the stub even when the database shutdown throws.
            DBServer.getInstance().shutdown();
        } finally {
            service.stop();
        }
    }

    @Before
    public void resetCount() {
        // Resetting here makes each test count only the events it caused.
        authenticated.set(0);
    }

    @Test
    public void goodCredentialsDispatchAuthenticatedOnce() throws Exception {
        Authentication.getInstance().authenticate("user@example.com", "secret");
        assertTrue(Authentication.getInstance().isAuthenticated());
        // The await ends at the first event; the 500 ms sleep then gives a second dispatch time to
        // appear, so exactly one can be asserted.
        await(5000, () -> authenticated.get() != 0);
        Thread.sleep(500);
        assertEquals(1, authenticated.get());
    }

    @Test
    public void wrongPasswordFailsWithNoEvent() throws Exception {
        // The token is saved before the failed attempt and compared after it, showing a rejected
        // password leaves the stored token unchanged; assertEquals also accepts both being null.
        String token = Authentication.getInstance().getAuthToken();
        try {
            Authentication.getInstance().authenticate("user@example.com", "wrong");
            fail("signed in with a wrong password");
        } catch (RemoteServerException e) {
            // The message doubles as the failure text, so a mismatch shows what the service
            // answered.
            assertTrue(e.getMessage(), e.getMessage().contains("invalid email or password"));
        }
        Thread.sleep(500);
        assertEquals(0, authenticated.get());
        assertEquals(token, Authentication.getInstance().getAuthToken());
    }

    /** /u and /p: the startup chain goes on signed in, so no AUTHENTICATED starts it a second time. */
    @Test
    public void startupSignsInWithGivenCredentialsOnceAndWithoutEvent() throws Exception {
        // Emptying the stored token for the current domain leaves startup only the credentials set
        // next.
        UserSettings.setAuthToken(AppSettings.getCurrentDomain(), "");
        Authentication.getInstance().setCredentials("user@example.com", "secret");
        Authentication.getInstance().startup();
        assertTrue(Authentication.getInstance().isAuthenticated());
        Authentication.getInstance().setCredentials("user@example.com", "wrong");
        try {
            // At startup a rejected password surfaces as ComponentException, not the
            // RemoteServerException that authenticate throws.
            Authentication.getInstance().startup();
            fail("signed in with a wrong password");
        } catch (ComponentException expected) {
        }
        Thread.sleep(500);
        // Neither startup dispatched AUTHENTICATED, not even the one that succeeded.
        assertEquals(0, authenticated.get());
    }

    @Test
    public void unreachableServiceIsOfflineUntilItAnswers() throws Exception {
        int closed;
        // Port 0 makes the OS pick a free port; closing the socket at the end of the block leaves
        // nothing listening there, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        AppSettings.setDebugHost("127.0.0.1:" + closed);
        try {
            Authentication.getInstance().authenticate("user@example.com", "secret");
            fail("signed in without a service");
        } catch (ServerOfflineException expected) {
            assertTrue(ConnectionHandler.isOffline());
        } finally {
            // Restoring the host in finally lets the ping below, and later tests, reach the stub
            // again.
            AppSettings.setDebugHost("127.0.0.1:" + service.getPort());
        }
        // A successful ping is what clears the offline flag the failed attempt set.
        assertTrue(ServerAPI.getInstance().pingNoThrow());
        assertFalse(ConnectionHandler.isOffline());
        assertEquals(0, authenticated.get());
    }
}

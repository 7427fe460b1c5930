/*
 * Drives the main server's /actions endpoint over HTTP. Setup starts a local server through
 * LocalServerFixture, starts MainServer, reads the port it wrote to the port file in the config
 * directory, checks that it matches the configured http port, and builds the base URL from it.
 * Each test appends an action name and calls get, which asserts the status and returns the body as
 * UTF-8 text.
 */
package com.elrador.server;

import static org.junit.Assert.assertEquals;

import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFixture;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The local actions at /actions on the main server, found through the port file. */
public class MainServerTest {

    private static String actions;

    @BeforeClass
    public static void start() throws Exception {
        LocalServerFixture.start(null);
        MainServer.getInstance().startup();
        // The file must hold only the digits, because Integer.parseInt rejects any surrounding
        // whitespace.
        String port = new String(Files.readAllBytes(new File(AppSettings.getConfigDirectory(), "port").toPath()),
                StandardCharsets.UTF_8);
        assertEquals(Integer.parseInt(port), AppSettings.getServerPort("http"));
        actions = "http://127.0.0.1:" + port + "/actions?action=";
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            MainServer.getInstance().shutdown();
        } finally {
            LocalServerFixture.stop();
        }
    }

    @Test
    public void anActionRunsAndAnswers() throws Exception {
        // The action answers with the local server's HTTP port as plain text.
        assertEquals(String.valueOf(LocalServer.getInstance().getHttpPort()), get(actions + "getLocalServerPort", 200));
    }

    @Test
    public void anUnknownCallbackTypeRunsNothing() throws Exception {
        // An unknown callback type still answers 200, with an empty body.
        assertEquals("", get(actions + "notificationCallback&callbackType=99", 200));
    }

    /** The desktop's automatic proxy setting, in GSettings' keyfile backend (GSETTINGS_BACKEND in the pom). */
    @Test
    public void pacServesTheFileTheDesktopSettingNames() throws Exception {
        // A PAC script is written to a temp file and GNOME's proxy settings are pointed at it in
        // auto mode; the pac action must return the file's text unchanged.
        File pac = File.createTempFile("proxy", ".pac");
        String script = "function FindProxyForURL(url, host) { return \"DIRECT\"; }";
        Files.write(pac.toPath(), script.getBytes(StandardCharsets.UTF_8));
        gsettings("autoconfig-url", "file://" + pac.getPath());
        gsettings("mode", "auto");
        assertEquals(script, get(actions + "pac", 200));
    }

    private static void gsettings(String key, String value) throws Exception {
        // gsettings must exit with 0; inheritIO puts its output in the test log.
        assertEquals(0, new ProcessBuilder("gsettings", "set", "org.gnome.system.proxy", key, value).inheritIO()
                .start().waitFor());
    }

    private static String get(String url, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(10000);
        // The status is asserted before reading, because HttpURLConnection's getInputStream throws
        // on error statuses, and an assertion reports the mismatch more clearly.
        assertEquals(status, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

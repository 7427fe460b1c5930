package com.elrador;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** What the tests share. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Points user.home (and so the config folder) and the Java Preferences at a fresh folder. Call it before
     * anything reads a setting: each test class runs in a JVM of its own.
     */
    public static File freshHome() throws IOException {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.util.prefs.userRoot", home.getPath());
        return home;
    }

    /** Polls the condition every 100 ms; whether it held within millis. */
    public static boolean await(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    /** POSTs the form to /api/action of the service stand-in on 127.0.0.1:port and returns its answer. */
    public static String post(int port, String action, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + action)
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}

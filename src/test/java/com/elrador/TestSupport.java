package com.elrador;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
}

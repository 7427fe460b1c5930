package com.elrador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.TestSupport;
import com.elrador.configuration.whitelabel.GeneralConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.service.ServiceStub;

/** The program's start as a subprocess against the service stand-in: a second launch, and /uninstall. */
public class ApplicationTest {
    private static ServiceStub service;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.freshHome();
        service = ServiceStub.start("0", "stubs/accounts.txt");
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    private static File newHome() throws Exception {
        return Files.createTempDirectory("program").toFile();
    }

    /** Starts the program signed in and waits until its signed-in components have started. */
    private static ProgramProcess startSignedIn(File home) throws Exception {
        final int registered = service.records("register_local_server").size();
        ProgramProcess program = new ProgramProcess(home, service.getPort(), "/u", "user@example.com", "/p", "secret");
        assertTrue(ProgramProcess.waitUntil(40, () -> service.records("register_local_server").size() > registered));
        return program;
    }

    /** True if a window whose title holds name is shown on the display. */
    private static boolean shown(String name) throws Exception {
        return new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", name)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
    }

    @Test
    public void secondLaunchWithDesktopForwardsToTheRunningInstance() throws Exception {
        File home = newHome();
        try (ProgramProcess running = startSignedIn(home)) {
            assertFalse(shown("Preferences"));
            File keystore = new File(running.configDir(), "keystore");
            assertTrue(ProgramProcess.waitUntil(10, keystore::exists));
            try (ProgramProcess second = new ProgramProcess(home, service.getPort(), "/desktop")) {
                assertEquals(0, second.waitFor(30));
            }
            // the running instance's local server still reads its keystore
            assertTrue(keystore.exists());
            // signed in, the running instance opens its console
            assertTrue(ProgramProcess.waitUntil(10, () -> shown("Preferences")));
            assertTrue(running.isAlive());
            // the sign-in's second start pass ran beside the first without a failure
            assertFalse(running.log().contains("Exception in runnable"));

            // SIGTERM runs the shutdown sequence to its end, ends the thumbnailer daemon and halts
            assertEquals(0, running.terminate(40));
            assertTrue(running.log().contains("Successfully shut down"));
            assertTrue(ProgramProcess.waitUntil(5, () -> running.leftovers().isEmpty()));
        }
    }

    @Test
    public void uninstallReportsAndResetsTheState() throws Exception {
        File home = newHome();
        File prefs = new File(home, ".java/.userPrefs/com/elrador/" + GeneralConfig.getName() + "/prefs.xml");
        File autostart = new File(home, ".config/autostart/" + GeneralConfig.getName() + ".desktop");
        try (ProgramProcess program = startSignedIn(home)) {
            assertEquals(0, program.terminate(40));
            assertTrue(new File(program.configDir(), "db").isDirectory());
            assertTrue(new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("user@example.com"));
        }
        // run on startup: the entry holds neither this run's /u nor its password, and starts from any folder
        String entry = new String(Files.readAllBytes(autostart.toPath()), StandardCharsets.UTF_8);
        assertFalse(entry, entry.contains("\"/u\"") || entry.contains("secret"));
        Path folder = Paths.get(entry.replaceFirst("(?s).*\nPath=([^\n]*)\n.*", "$1"));
        for (String item : entry.replaceFirst("(?s).*\"-cp\" \"([^\"]*)\".*", "$1").split(File.pathSeparator)) {
            assertTrue(item, Files.exists(folder.resolve(item)));
        }
        try (ProgramProcess uninstall = new ProgramProcess(home, service.getPort(), "/uninstall")) {
            assertEquals(0, uninstall.waitFor(30));
            List<Map<String, String>> reports = service.records("report_uninstall");
            assertEquals(1, reports.size());
            assertEquals("user@example.com", reports.get(0).get("account"));
            assertFalse(uninstall.configDir().exists());
            assertFalse(autostart.exists());
        }
        assertFalse(new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("user@example.com"));
    }
}

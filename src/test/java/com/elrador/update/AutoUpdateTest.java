/*
 * Checks the update path against a stub that offers a file of random bytes as version "1.45". The
 * test runs the program three times on the same home. The first run gets bytes that do not match
 * the offered digest, and nothing must be kept. The second gets the real bytes and must store
 * exactly them under updates. The third finds a fake xdg-open first on PATH and must hand it the
 * stored file and exit 0.
 */
package com.elrador.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.TestSupport;
import com.elrador.app.ProgramProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.service.ServiceStub;

/**
 * An update offered by the service stand-in, as the running program checks for it, downloads it and takes it up
 * on its next start.
 */
public class AutoUpdateTest {
    private static ServiceStub service;
    private static File offered;
    /**
     * Filled with random bytes in start() and written to the offered file before the stub starts.
     */
    private static byte[] content = new byte[100000];

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.freshHome();
        new Random().nextBytes(content);
        offered = File.createTempFile("update", ".deb");
        Files.write(offered.toPath(), content);
        service = ServiceStub.start("0", "stubs/accounts.txt", "--update", offered.getPath(), "1.45");
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    private static String[] downloaded(ProgramProcess program) {
        // File.list returns null when the updates folder is missing, which counts as nothing
        // downloaded.
        String[] names = new File(program.configDir(), "updates").list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void offeredUpdateIsDownloadedCheckedAndInstalledOnNextStart() throws Exception {
        File home = Files.createTempDirectory("program").toFile();

        // served bytes that don't match the offered digest are not kept
        Files.write(offered.toPath(), "not the offered update".getBytes(StandardCharsets.UTF_8));
        try (ProgramProcess program = new ProgramProcess(home, service.getPort(), "/u", "user@example.com", "/p", "secret")) {
            // the file is deleted after the mismatch is logged
            assertTrue(ProgramProcess.waitUntil(40,
                    () -> program.log().contains("Update digest mismatch") && downloaded(program).length == 0));
            assertEquals(0, program.terminate(40));
        }

        Files.write(offered.toPath(), content);
        File update;
        // Gives no credentials, relying on the sign-in from the first run in the same home.
        try (ProgramProcess program = new ProgramProcess(home, service.getPort(), "/noreset")) {
            assertTrue(ProgramProcess.waitUntil(40, () -> program.log().contains("Ready to install update")));
            assertEquals(1, downloaded(program).length);
            update = new File(new File(program.configDir(), "updates"), downloaded(program)[0]);
            assertArrayEquals(content, Files.readAllBytes(update.toPath()));
            assertEquals(0, program.terminate(40));
        }

        // the next start hands the package to the desktop's installer (xdg-open) and exits
        File bin = Files.createTempDirectory("bin").toFile();
        File installed = new File(home, "installed");
        File xdgOpen = new File(bin, "xdg-open");
        // The script writes its first argument to "installed", so the test can see which file was
        // handed over.
        Files.write(xdgOpen.toPath(), ("#!/bin/sh\necho \"$1\" > " + installed + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(xdgOpen.setExecutable(true));
        try (ProgramProcess program = new ProgramProcess(home, service.getPort(),
                Collections.singletonMap("PATH", bin + ":" + System.getenv("PATH")), "/noreset")) {
            assertEquals(0, program.waitFor(40));
        }
        // trim removes the newline that echo adds.
        assertEquals(update.getPath(), new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8).trim());
    }
}

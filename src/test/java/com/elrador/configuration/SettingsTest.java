package com.elrador.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.TestSupport;
import com.elrador.app.component.SettingsInitializer;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings written by one run and read by the next (a second JVM over the same home), and the
 * single-instance guard that SettingsInitializer runs at startup.
 */
public class SettingsTest {
    // long enough to pass the 80-character Preferences key limit if it were a key itself
    private static final String EMAIL = "a.rather.long.mailbox.name.for.testing.key.limits@subdomain.of.example.com";

    @BeforeClass
    public static void home() throws Exception {
        TestSupport.freshHome();
    }

    /** The next run: reads back what the test wrote, or waits as a second live instance. */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("sleep")) {
            Thread.sleep(60000);
            return;
        }
        System.out.println(UISettings.getWizardRun(EMAIL));
        System.out.println(SpeedSettings.getMaxUploadBandwidth());
        System.out.println(NetworkSettings.getPassword());
        System.out.println(MiscSettings.getMachineUUID());
        AppSettings.didQuotaRefresh(System.currentTimeMillis());
        AppSettings.didQuotaRefresh(System.currentTimeMillis());
        System.out.println(AppSettings.allowQuotaRefresh());
    }

    private static Process java(String arg) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), SettingsTest.class.getName(), arg)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    public void settingsSurviveAReload() throws Exception {
        UISettings.setWizardRun(EMAIL);
        SpeedSettings.setMaxUploadBandwidth(12345);
        NetworkSettings.setPassword("p@ss:word");
        String uuid = MiscSettings.getMachineUUID();
        // two quota refreshes now and two in the next run make more than three in a week
        AppSettings.didQuotaRefresh(System.currentTimeMillis());
        AppSettings.didQuotaRefresh(System.currentTimeMillis());
        Settings.save();

        Process next = java("read");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = next.getInputStream()) {
            in.transferTo(out);
        }
        assertTrue(next.waitFor(30, TimeUnit.SECONDS));
        List<String> read = Arrays.asList(out.toString().trim().split("\\s+"));
        assertEquals(Arrays.asList("true", "12345", "p@ss:word", uuid, "false"), read);
    }

    private static void writePidFile(long pid) throws Exception {
        try (FileWriter w = new FileWriter(AppSettings.getPidFile())) {
            w.write(Long.toString(pid));
        }
    }

    @Test
    public void liveSecondInstanceIsRefused() throws Exception {
        new SettingsInitializer().startup();
        Process other = java("sleep");
        try {
            writePidFile(other.pid());
            new SettingsInitializer().startup();
            fail("started beside a live instance");
        } catch (ShutdownRequest expected) {
        } finally {
            other.destroy();
            other.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void stalePidFileIsAccepted() throws Exception {
        Process gone = java("sleep");
        gone.destroy();
        assertTrue(gone.waitFor(10, TimeUnit.SECONDS));
        writePidFile(gone.pid());
        new SettingsInitializer().startup();
        assertEquals(NativeHelper.getProcessID(), AppSettings.getLastPid());

        // a restarted container gives this process the pid of the last run
        new SettingsInitializer().startup();

        // the old pid now belongs to another program
        Process sleep = new ProcessBuilder("sleep", "30").start();
        try {
            writePidFile(sleep.pid());
            new SettingsInitializer().startup();
            assertEquals(NativeHelper.getProcessID(), AppSettings.getLastPid());
        } finally {
            sleep.destroy();
            sleep.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Run on startup, as the General tab sets it, adds the desktop's autostart entry and takes it away. */
    @Test
    public void runOnStartupWritesTheAutostartEntry() throws Exception {
        File entry = new File(System.getProperty("user.home"),
                ".config/autostart/" + GeneralConfig.getName() + ".desktop");
        AppSettings.setRunOnStartup(true);
        String text = new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8);
        // the java command and its arguments, each quoted
        assertTrue(text, text.matches("(?s).*\nExec=\"[^\"]*java\"( \"[^\"]*\")+\n.*"));
        AppSettings.setRunOnStartup(false);
        assertFalse(entry.exists());
        assertFalse(AppSettings.getRunOnStartup());
    }
}

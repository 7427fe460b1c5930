package com.elrador.app;

import com.elrador.TestSupport;
import com.elrador.configuration.whitelabel.GeneralConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The whole program as a subprocess, for tests whose job is the program's start: Application on this JVM's class
 * path (relative to the working folder), with user.home and the Java Preferences in the given home and
 * "/debug 127.0.0.1:<service port>" before the flags. It shares this JVM's display (xvfb-run). Output goes to
 * <home>/program.out. close() always ends it and its child processes: use it in try-with-resources.
 */
public class ProgramProcess implements AutoCloseable {

    private final File home;
    private final Process process;

    public ProgramProcess(File home, int servicePort, String... flags) throws IOException {
        this(home, servicePort, null, flags);
    }

    /** env: variables to set for the program (e.g. PATH), or null. */
    public ProgramProcess(File home, int servicePort, Map<String, String> env, String... flags) throws IOException {
        this.home = home;
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + home,
                "-cp", relativeClassPath(), Application.class.getName(),
                "/debug", "127.0.0.1:" + servicePort));
        command.addAll(Arrays.asList(flags));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "program.out")));
        if (env != null) {
            builder.environment().putAll(env);
        }
        process = builder.start();
    }

    /** This JVM's class path relative to the working folder, as the README's start gives it. */
    private static String relativeClassPath() {
        Path here = Paths.get("").toAbsolutePath();
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(item -> here.relativize(Paths.get(item).toAbsolutePath()).toString())
                .collect(Collectors.joining(File.pathSeparator));
    }

    /** The program's config folder in its home (debug mode). */
    public File configDir() {
        return new File(home, "." + GeneralConfig.getName());
    }

    /** The text of the program's log, or "" before it exists. The first instance in a home writes <Name>0.log. */
    public String log() throws IOException {
        File log = new File(configDir(), GeneralConfig.getName() + "0.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    /** Waits for the program to end by itself; its exit code, or -1 if it still runs after the timeout. */
    public int waitFor(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    /** Sends SIGTERM and waits; the exit code, or -1 if it still runs after the timeout. */
    public int terminate(long seconds) throws InterruptedException {
        process.destroy();
        return waitFor(seconds);
    }

    /** Orphaned processes whose command line names a file in the program's home, e.g. a daemon it outlived. */
    public List<ProcessHandle> leftovers() {
        return ProcessHandle.allProcesses().filter(p -> p.parent().map(parent -> parent.pid() == 1).orElse(true)
                && p.info().commandLine().orElse("").contains(home.getPath() + File.separator)).collect(Collectors.toList());
    }

    /** Ends the program, its child processes and any process it left behind. */
    @Override
    public void close() throws InterruptedException {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
        leftovers().forEach(ProcessHandle::destroyForcibly);
    }

    /** Whether the condition held within the timeout. */
    public static boolean waitUntil(long seconds, Callable<Boolean> condition) throws Exception {
        return TestSupport.await(seconds * 1000, condition);
    }
}

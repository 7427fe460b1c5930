package com.elrador.os;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.FsEvent;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The platform calls for Linux, in plain Java. Calls not declared here fall through to the
 * defaults in OSSpecificHelper.
 */
public class NativeHelper extends OSSpecificHelper {

    private static WatchService watchService;

    /**
     * Each registered directory's key, with every watch (id and watched root) that covers it. A
     * directory inside two watched folders carries both.
     */
    private static final Map<WatchKey, List<WatchedDir>> watchedDirs =
            Collections.synchronizedMap(new HashMap<WatchKey, List<WatchedDir>>());

    private static class WatchedDir {
        final long id;
        final Path root;
        final Path dir;

        WatchedDir(long id, Path root, Path dir) {
            this.id = id;
            this.root = root;
            this.dir = dir;
        }
    }

    public static String platform() {
        return "linux";
    }

    public static int getProcessID() {
        return (int) ProcessHandle.current().pid();
    }

    /**
     * True if pid is a live process other than this one whose executable is named procName, e.g.
     * "java" for /usr/lib/jvm/java-17-openjdk-amd64/bin/java.
     */
    public static boolean isProcessRunning(int pid, String procName) {
        if (pid <= 0 || pid == getProcessID() || procName == null) {
            return false;
        }
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        if (!process.isPresent() || !process.get().isAlive()) {
            return false;
        }
        Optional<String> command = process.get().info().command();
        return command.isPresent() && new File(command.get()).getName().equalsIgnoreCase(procName);
    }

    public static long getDiskSpace(String dirPath) {
        return new File(dirPath).getUsableSpace();
    }

    public static long getTotalDiskSpace(String dirPath) {
        return new File(dirPath).getTotalSpace();
    }

    public static List<File> getLocalRoots() {
        return Arrays.asList(File.listRoots());
    }

    public static List<File> getAllRoots() {
        return Arrays.asList(File.listRoots());
    }

    /**
     * The client's own configuration folders, with everything under them.
     */
    public static Map<File, Boolean> getProtectedFolders() {
        Map<File, Boolean> folders = new HashMap<File, Boolean>();
        folders.put(AppSettings.getConfigDirectory(), true);
        folders.put(AppSettings.getLocalConfigDirectory(), true);
        return folders;
    }

    public static boolean isSymlink(String location) {
        return Files.isSymbolicLink(Paths.get(location));
    }

    /**
     * The link's target as stored in the link, which may be relative.
     */
    public static String resolveSymlink(String location) throws IOException {
        return Files.readSymbolicLink(Paths.get(location)).toString();
    }

    /**
     * Removes the link itself; its target is left alone.
     */
    public static void deleteSymlink(String location) throws IOException {
        Files.delete(Paths.get(location));
    }

    /**
     * Names starting with a dot are already hidden on Linux.
     */
    public static void hideFile(String filePath) {
    }

    /**
     * No file manager here draws status icons, so there is nothing to refresh.
     */
    public static void refreshFile(RemoteFile file) {
    }

    public static void refreshFile(String path) {
    }

    /** The flags of one run only, left out of the autostart entry; /u and /p with their values. */
    private static final List<String> ONE_SHOT_FLAGS =
            Arrays.asList("/u", "/p", "/noreset", "/desktop", "/opendrive", "/uninstall");

    /**
     * Adds or removes the desktop's autostart entry (~/.config/autostart/<Name>.desktop) that starts
     * this program when the user logs in: this process's command line without the flags of this run
     * only, run from this process's working folder.
     */
    public static void setRunOnStartup(boolean runOnStartup) {
        File entry = new File(System.getProperty("user.home"), ".config/autostart/" + GeneralConfig.getName() + ".desktop");
        if (!runOnStartup) {
            entry.delete();
            return;
        }
        try {
            StringBuilder exec = new StringBuilder();
            List<String> arguments = commandLine();
            for (int i = 0; i < arguments.size(); i++) {
                String argument = arguments.get(i);
                if (ONE_SHOT_FLAGS.contains(argument)) {
                    if (argument.equals("/u") || argument.equals("/p")) {
                        i++;
                    }
                    continue;
                }
                exec.append(exec.length() == 0 ? "" : " ").append('"')
                        .append(argument.replace("\\", "\\\\").replace("\"", "\\\"").replace("%", "%%")).append('"');
            }
            entry.getParentFile().mkdirs();
            Files.write(entry.toPath(), ("[Desktop Entry]\nType=Application\nName=" + GeneralConfig.getName()
                    + "\nExec=" + exec + "\nPath=" + System.getProperty("user.dir")
                    + "\nX-GNOME-Autostart-enabled=true\n").getBytes("UTF-8"));
        } catch (IOException e) {
            log.error("Could not write the autostart entry " + entry, e);
        }
    }

    public static void revealFile(RemoteFile file) {
        File localFile = file.getLocalFile();
        if (localFile != null) {
            revealFile(localFile.getAbsolutePath());
        }
    }

    /**
     * Opens the folder holding the file (or the folder itself) in the desktop's file manager.
     */
    public static void revealFile(String physicalPath) {
        File file = new File(physicalPath);
        File folder = file.isDirectory() ? file : file.getParentFile();
        if (folder == null) {
            return;
        }
        try {
            runCommandWithoutWait(new String[] { "xdg-open", folder.getAbsolutePath() });
        } catch (IOException e) {
            log.warn("Could not reveal " + physicalPath + ": " + e.getMessage());
        }
    }

    /**
     * Hands the downloaded package to the desktop's package installer.
     */
    public static void installUpdate(String updateExecFile) throws Exception {
        runCommandWithoutWait(new String[] { "xdg-open", updateExecFile });
    }

    /**
     * Marks the next start as a reboot, starts the same command line again and shuts this
     * instance down. The new instance waits until this one has exited.
     */
    public static void restartApplication() {
        AppSettings.setIsReboot(true);
        AppSettings.save();

        try {
            new ProcessBuilder(commandLine()).inheritIO().start();
        } catch (IOException e) {
            log.error("Could not start a new instance", e);
        }

        Application.getInstance().shutdown();
    }

    /** This process's command line, from /proc (ProcessHandle cuts a long one short). */
    private static List<String> commandLine() throws IOException {
        String cmdline = new String(Files.readAllBytes(Paths.get("/proc/self/cmdline")), "UTF-8");
        return Arrays.asList(StringUtils.split(cmdline, '\0'));
    }

    /**
     * Ends this program's own child processes whose process name (/proc/<pid>/comm) is imageName.
     * Processes of other programs are left alone.
     */
    public static void terminateAll(String imageName) {
        for (Iterator<ProcessHandle> children = ProcessHandle.current().descendants().iterator(); children.hasNext();) {
            ProcessHandle child = children.next();
            try {
                if (imageName.equals(new String(Files.readAllBytes(Paths.get("/proc/" + child.pid() + "/comm"))).trim())) {
                    child.destroy();
                }
            } catch (IOException e) {
                // ended already
            }
        }
    }

    /**
     * The proxy from the http_proxy or https_proxy environment variable, unless no_proxy names
     * the host. Loopback hosts never use a proxy.
     *
     * @return [host:port] or null if no proxy applies
     */
    public static String[] getProxyInfo(String url) {
        String host;
        String proxy;
        try {
            URI uri = new URI(url);
            host = uri.getHost();
            proxy = getEnv("https".equalsIgnoreCase(uri.getScheme()) ? "https_proxy" : "http_proxy");
        } catch (URISyntaxException e) {
            return null;
        }
        if (host == null || StringUtils.isEmpty(proxy) || isNoProxyHost(host)) {
            return null;
        }

        try {
            URI proxyUri = new URI(proxy.contains("://") ? proxy : "http://" + proxy);
            if (proxyUri.getHost() == null) {
                return null;
            }
            int port = (proxyUri.getPort() == -1) ? 80 : proxyUri.getPort();
            return new String[] { proxyUri.getHost() + ":" + port };
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * The desktop's automatic proxy configuration URL: GNOME's org.gnome.system.proxy autoconfig-url
     * when its mode is 'auto'. Null if none is set or gsettings is absent.
     */
    public static String getAutoProxyURL() {
        try {
            if (!"'auto'".equals(getProxySetting("mode"))) {
                return null;
            }
            String url = StringUtils.strip(getProxySetting("autoconfig-url"), "'");
            return StringUtils.isEmpty(url) ? null : url;
        } catch (IOException e) {
            return null;
        }
    }

    private static String getProxySetting(String key) throws IOException {
        return StringUtils.trim(runCommand(new String[] { "gsettings", "get", "org.gnome.system.proxy", key }, true));
    }

    private static boolean isNoProxyHost(String host) {
        host = host.toLowerCase();
        if (host.equals("localhost") || host.startsWith("127.")) {
            return true;
        }
        String noProxy = getEnv("no_proxy");
        if (noProxy == null) {
            return false;
        }
        for (String entry : noProxy.toLowerCase().split(",")) {
            entry = StringUtils.removeStart(entry.trim(), ".");
            if (entry.equals("*") || host.equals(entry) || host.endsWith("." + entry)) {
                return true;
            }
        }
        return false;
    }

    private static String getEnv(String name) {
        String value = System.getenv(name);
        return (value != null) ? value : System.getenv(name.toUpperCase());
    }

    /*
     * Watched-folder shortcuts are a Windows feature; none are made here.
     */

    public static boolean createWatchedShortcut(RemoteFile rf, String scPath, boolean checkExisting) {
        return false;
    }

    public static RemoteFile getWatchedShortcut(RemoteFile rf) {
        return null;
    }

    public static RemoteFile getWatchedSibling(RemoteFile rf) {
        return null;
    }

    public static boolean isWatchedLnk(RemoteFile rf) {
        return false;
    }

    /*
     * Folder watching through a java.nio WatchService (inotify). Linux watches one directory at a
     * time, so every directory under a watched folder is registered, and new ones as they appear.
     * Renames arrive as a removal and an addition; a lost event queue forces a rescan.
     */

    public static synchronized boolean initNativeWatcher() {
        if (watchService != null) {
            return true;
        }
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            log.error("Could not create the folder watch service", e);
            return false;
        }

        final WatchService service = watchService;
        Thread watchThread = new Thread(new Runnable() {
            public void run() {
                dispatchEvents(service);
            }
        }, "Native Folder Watcher");
        watchThread.setDaemon(true);
        watchThread.start();
        return true;
    }

    public static synchronized void shutdownWatcher() {
        if (watchService == null) {
            return;
        }
        try {
            watchService.close();
        } catch (IOException e) {
            log.warn("Could not close the folder watch service", e);
        }
        watchService = null;
        watchedDirs.clear();
    }

    /**
     * Watches the folder and everything under it, reporting events under the given id.
     */
    public static boolean addFolder(String path, long id) {
        WatchService service = watchService;
        if (service == null) {
            return false;
        }
        Path root = Paths.get(path);
        try {
            registerTree(service, id, root, root, false);
            return true;
        } catch (IOException e) {
            log.error("Could not watch " + path, e);
            return false;
        }
    }

    /**
     * Stops every watch made under the given id.
     */
    public static boolean removeFolder(String path, long id) {
        synchronized (watchedDirs) {
            Iterator<Map.Entry<WatchKey, List<WatchedDir>>> entries = watchedDirs.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<WatchKey, List<WatchedDir>> entry = entries.next();
                Iterator<WatchedDir> dirs = entry.getValue().iterator();
                while (dirs.hasNext()) {
                    if (dirs.next().id == id) {
                        dirs.remove();
                    }
                }
                if (entry.getValue().isEmpty()) {
                    entry.getKey().cancel();
                    entries.remove();
                }
            }
        }
        return true;
    }

    /**
     * Registers start and the directories under it, skipping the client's own configuration and
     * cache folders.
     * With reportAdded, everything found below start is reported as added, since it may have
     * appeared before its directory was registered.
     */
    private static void registerTree(final WatchService service, final long id, final Path root,
            final Path start, final boolean reportAdded) throws IOException {
        final Set<File> skipped = new HashSet<File>(getProtectedFolders().keySet());
        skipped.add(CacheSettings.getUserCacheDir());

        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (!dir.equals(root) && skipped.contains(dir.toFile())) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                WatchKey key;
                try {
                    key = dir.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
                } catch (IOException e) {
                    if (dir.equals(root)) {
                        throw e;
                    }
                    log.warn("Could not watch " + dir + ": " + e.getMessage());
                    return FileVisitResult.SKIP_SUBTREE;
                }
                synchronized (watchedDirs) {
                    List<WatchedDir> dirs = watchedDirs.get(key);
                    if (dirs == null) {
                        dirs = new ArrayList<WatchedDir>();
                        watchedDirs.put(key, dirs);
                    }
                    for (Iterator<WatchedDir> existing = dirs.iterator(); existing.hasNext();) {
                        WatchedDir old = existing.next();
                        if (old.id == id && old.root.equals(root)) {
                            existing.remove();
                        }
                    }
                    dirs.add(new WatchedDir(id, root, dir));
                }
                if (reportAdded && !dir.equals(start)) {
                    report(FsEvent.Event.FILE_ADDED, id, root, dir);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (reportAdded) {
                    report(FsEvent.Event.FILE_ADDED, id, root, file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                log.warn("Could not watch " + file + ": " + e.getMessage());
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void dispatchEvents(WatchService service) {
        while (true) {
            WatchKey key;
            try {
                key = service.take();
            } catch (InterruptedException e) {
                return;
            } catch (ClosedWatchServiceException e) {
                return;
            }

            List<WatchedDir> dirs;
            synchronized (watchedDirs) {
                List<WatchedDir> registered = watchedDirs.get(key);
                dirs = (registered == null) ? new ArrayList<WatchedDir>() : new ArrayList<WatchedDir>(registered);
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                for (WatchedDir watchedDir : dirs) {
                    try {
                        handleEvent(service, watchedDir, event);
                    } catch (ClosedWatchServiceException e) {
                        return;
                    }
                }
            }

            // An invalid key means its directory is gone; a lost watched root needs a rescan.
            if (!key.reset()) {
                watchedDirs.remove(key);
                for (WatchedDir watchedDir : dirs) {
                    if (watchedDir.dir.equals(watchedDir.root)) {
                        FolderWatcher.ForceScan(watchedDir.id);
                    }
                }
            }
        }
    }

    private static void handleEvent(WatchService service, WatchedDir watchedDir, WatchEvent<?> event) {
        if (event.kind() == OVERFLOW) {
            FolderWatcher.ForceScan(watchedDir.id);
            return;
        }

        Path child = watchedDir.dir.resolve((Path) event.context());
        boolean isDir = Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS);
        if (event.kind() == ENTRY_CREATE) {
            report(FsEvent.Event.FILE_ADDED, watchedDir.id, watchedDir.root, child);
            if (isDir) {
                try {
                    registerTree(service, watchedDir.id, watchedDir.root, child, true);
                } catch (IOException e) {
                    log.warn("Could not watch " + child + ": " + e.getMessage());
                }
            }
        } else if (event.kind() == ENTRY_DELETE) {
            report(FsEvent.Event.FILE_REMOVED, watchedDir.id, watchedDir.root, child);
        } else if (!isDir) {
            // A directory's own modification only reflects changes to its entries, which arrive
            // as events of their own.
            report(FsEvent.Event.FILE_EDITED, watchedDir.id, watchedDir.root, child);
        }
    }

    private static void report(FsEvent.Event event, long id, Path root, Path file) {
        FolderWatcher.FWCallback(event.getCode(), id, root.relativize(file).toString(), null);
    }
}

package com.elrador.local.server;

import com.elrador.TestSupport;
import com.elrador.app.AppEventManager;
import com.elrador.app.Application;
import com.elrador.app.component.SettingsInitializer;
import com.elrador.configuration.AppSettings;
import com.elrador.db.DBServer;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.remote.Authentication;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import stubs.service.ServiceStub;

/**
 * A running local server joined the way the program joins it: fresh home, the service stand-in
 * in-process, the Application made with "/debug 127.0.0.1:port", DBServer and settings started,
 * signed in as user@example.com, the folder watcher started, a folder shared, LocalServer on free
 * ports.
 */
public final class LocalServerFixture {

    public static ServiceStub service;

    private LocalServerFixture() {
    }

    /**
     * Starts everything; folder (may be null) is shared before the local server starts. The
     * service arguments are added to the stand-in's ("--relay", "host:port", ...).
     */
    public static void start(File folder, String... serviceArgs) throws Exception {
        TestSupport.freshHome();
        String[] args = new String[serviceArgs.length + 2];
        args[0] = "0";
        args[1] = "stubs/accounts.txt";
        System.arraycopy(serviceArgs, 0, args, 2, serviceArgs.length);
        service = ServiceStub.start(args);

        Constructor<Application> make = Application.class.getDeclaredConstructor(String[].class);
        make.setAccessible(true);
        Application app = make.newInstance((Object) new String[] { "/debug", "127.0.0.1:" + service.getPort() });
        Field instance = Application.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, app);
        // The whole program would start on AUTHENTICATED otherwise.
        AppEventManager.getManager().removeEventListener(app);

        DBServer.getInstance().startup();
        new SettingsInitializer().startup();
        AppSettings.setHttpPort(freePort());
        AppSettings.setHttpzPort(freePort());
        AppSettings.save();
        Authentication.getInstance().authenticate("user@example.com", "secret");
        FolderWatcher.getWatcher().startup();
        if (folder != null && !FolderWatcher.getWatcher().addFolder(folder, false)) {
            throw new IllegalStateException("could not share " + folder);
        }
        LocalServer.getInstance().startup();
        if (!LocalServer.getInstance().isRunning()) {
            throw new IllegalStateException("the local server did not start");
        }
    }

    /**
     * http://127.0.0.1:<httpPort>/api/<action>?<params> with api_key, token, server_id and the
     * signature that Authentication.addSignature makes. params: name, value, name, value...
     */
    public static String url(String action, String... params) {
        Map<String, Object> p = new TreeMap<String, Object>();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        Authentication.getInstance().addSignature("desktop", Authentication.getInstance().getAuthToken(),
                LocalServer.getServerId(), action, p);
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + LocalServer.getInstance().getHttpPort() + "/api/" + action);
        char sep = '?';
        for (Map.Entry<String, Object> e : p.entrySet()) {
            url.append(sep).append(e.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            sep = '&';
        }
        return url.toString();
    }

    /** Stops what start started; safe after a start that failed half-way. */
    public static void stop() throws Exception {
        try {
            LocalServer.getInstance().shutdown();
            FolderWatcher.getWatcher().shutdown();
            DBServer.getInstance().shutdown();
        } finally {
            if (service != null) {
                service.stop();
                service = null;
            }
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}

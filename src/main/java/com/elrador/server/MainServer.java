package com.elrador.server;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.os.NativeHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * The app's own web server on 127.0.0.1, serving the local actions of InfoServlet at /actions.
 * It keeps the port of the last run when it is free, and records its port in the settings and in
 * the port file that a second launch reads.
 */
public class MainServer implements StartupComponent, ShutdownComponent {

    private static Log log = LogFactory.getLog(MainServer.class.getName());

    private static MainServer instance = null;

    private Server server = null;

    private InfoServlet infoServlet = null;

    private MainServer() {
    }

    public static synchronized MainServer getInstance() {
        if (instance == null) {
            instance = new MainServer();
        }
        return instance;
    }

    public synchronized void startup() throws ComponentException {
        if (server != null) {
            return;
        }
        infoServlet = new InfoServlet();
        int port;
        try {
            port = start(AppSettings.getServerPort("http"));
        } catch (Exception e) {
            log.info("last port is taken, using a free one: " + e.getMessage());
            try {
                port = start(0);
            } catch (Exception ex) {
                throw new ComponentException("failed to start the main server", ex);
            }
        }
        log.info("main server listening on 127.0.0.1:" + port);

        // A launch that finds another instance running is about to hand over to it and stop, so
        // it must not take over that instance's port.
        int lastPid = AppSettings.getLastPid();
        boolean otherInstance = lastPid != -1 && (NativeHelper.isProcessRunning(lastPid, AppSettings.getAppName())
                || NativeHelper.isProcessRunning(lastPid, "java"));
        if (!otherInstance || AppSettings.getIsReboot()) {
            AppSettings.setServerPort("http", port);
            try {
                FileWriter writer = new FileWriter(new File(AppSettings.getConfigDirectory(), "port"), false);
                try {
                    writer.write(Integer.toString(port));
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                log.error("could not write the port file", e);
            }
        }
    }

    /**
     * Starts the server on the port (0 for any free one) and returns the port it listens on.
     */
    private int start(int port) throws Exception {
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        Context context = new Context(server, "/");
        context.addServlet(new ServletHolder(infoServlet), "/actions");
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            server = null;
            throw e;
        }
        return connector.getLocalPort();
    }

    public synchronized void shutdown() throws ComponentException {
        if (server == null) {
            return;
        }
        try {
            server.stop();
        } catch (Exception e) {
            throw new ComponentException("failed to stop the main server", e);
        } finally {
            server = null;
            infoServlet.shutdown();
        }
    }
}

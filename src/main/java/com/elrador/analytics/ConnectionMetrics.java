package com.elrador.analytics;

import com.elrador.app.RunnableManager;
import com.elrador.local.server.ConnectionInfo;
import com.elrador.remote.ServerAPI;
import com.elrador.util.LRUCache;
import com.elrador.util.SafeRunnable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

//Interval we want to report the same connection.
//After a connection from a given (client/device) have been made to zuser
//we only report it once every REPORT_INTERVAL milliseconds.
public class ConnectionMetrics {

    /**
     * 12 * 3,600,000 ms = 43,200,000 ms, which fits comfortably in an int.
     */
    private static final int REPORT_INTERVAL = 12 * 3600000; //12hours

    private static ConnectionMetrics instance;

    /**
     * Keyed by the request's token parameter, or by its User-Agent when no token is sent.
     */
    private LRUCache<String, Long> reportTimes = new LRUCache<String, Long>(100);

    private ConnectionMetrics() {
    }

    public static synchronized ConnectionMetrics getInstance() {
        if (instance == null) {
            instance = new ConnectionMetrics();
        }
        return instance;
    }

    public synchronized void reportConnection(final HttpServletRequest req) {
        //First we lookup the last time we reported this connection
        String token = req.getParameter("token");
        final String userAgent = req.getHeader("User-Agent");
        final String remoteAddr = req.getRemoteAddr();
        // Clients that send no token are told apart only by their User-Agent, so all clients with
        // the same agent share one entry.
        if (token == null) {
          token = userAgent;
        }
        Long lastReportTime = reportTimes.get(token);

        if (lastReportTime == null ||
            System.currentTimeMillis() - lastReportTime > REPORT_INTERVAL) {

            //We did not report this connection, so make the call to zuser
            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                public void safeRun() {
                    Map<String, String> metrics = new HashMap<String, String>();

                    InetAddress addr;
                    try {
                        // If the remote address cannot be resolved, nothing is reported for this
                        // connection.
                        addr = InetAddress.getByName(remoteAddr);
                    }
                    catch (UnknownHostException uhe) {
                        return;
                    }

                    String connectionInfo = "DIRECT";
                    // A loopback peer is counted as a relayed connection; any other address counts
                    // as direct.
                    if (addr.isLoopbackAddress()) {
                        connectionInfo = ConnectionInfo.Type.RELAY.toString();
                    }

                    metrics.put("connection_type", connectionInfo);

                    // The user_agent key is left out when the header is absent.
                    if (userAgent != null) {
                        metrics.put("user_agent", userAgent);
                    }

                    ServerAPI.getInstance().recordEvent("ConnectionEstablished", metrics);
                }
            });
            reportTimes.put(token, System.currentTimeMillis());
        }
    }

}

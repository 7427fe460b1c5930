/*
 * Stand-in for the relay server that tunnels requests from outside to a local server
 * (com.elrador.local.server.relay is its client). Loopback only: local servers register TLS
 * tunnel connections on 127.0.0.1:<tunnelPort> with the line
 * "register server connection: server_id=[ID] token=[TOKEN]"; an idle tunnel is answered
 * "pong" to each "ping". Clients send plain HTTP to 127.0.0.1:<httpPort>/<server_id>/<path>; the
 * request goes to an idle tunnel of that server as "<method> /<path>", and the response comes
 * back to the client, which is then closed.
 *
 * Run: java stubs.relay.RelayStandIn <tunnelPort> <httpPort> <keystore> <password>
 * A missing keystore is made with the JDK's keytool (certificate for 127.0.0.1); the local server
 * trusts it through -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=<password>.
 */
package stubs.relay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RelayStandIn {

    private static final Pattern REGISTRATION =
            Pattern.compile("register server connection: server_id=\\[(.+)\\] token=\\[(.+)\\]");

    /** How long a request waits for an idle tunnel of its server. */
    private static final long TUNNEL_WAIT = 10000;

    private final ServerSocket tunnelSocket;
    private final ServerSocket httpSocket;
    private final Map<String, Deque<Tunnel>> idleTunnels = new HashMap<String, Deque<Tunnel>>();

    public RelayStandIn(int tunnelPort, int httpPort, File keystore, String password) throws Exception {
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", password, "-keypass", password)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            store.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tunnelSocket = context.getServerSocketFactory().createServerSocket(tunnelPort, 50, loopback);
        httpSocket = new ServerSocket(httpPort, 50, loopback);
    }

    public int getTunnelPort() {
        return tunnelSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpSocket.getLocalPort();
    }

    public void start() {
        startThread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        startThread(new Tunnel(tunnelSocket.accept()));
                    }
                } catch (IOException e) {
                    // closed by stop
                }
            }
        });
        startThread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket client = httpSocket.accept();
                        startThread(new Runnable() {
                            public void run() {
                                forward(client);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed by stop
                }
            }
        });
    }

    public void stop() throws IOException {
        tunnelSocket.close();
        httpSocket.close();
        synchronized (idleTunnels) {
            for (Deque<Tunnel> tunnels : idleTunnels.values()) {
                for (Tunnel tunnel : tunnels) {
                    tunnel.socket.close();
                }
            }
        }
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "relay stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads a client's request, strips the server id off its path and hands it to an idle tunnel
     * of that server; without one the client gets 503.
     */
    private void forward(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String requestLine = readLine(in);
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length != 3 || !parts[1].startsWith("/")) {
                client.close();
                return;
            }
            String serverId = parts[1].substring(1).split("[/?]", 2)[0];
            String path = parts[1].substring(1 + serverId.length());
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            write(request, parts[0] + " " + (path.startsWith("/") ? path : "/" + path) + " " + parts[2]);
            long length = 0;
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Long.parseLong(header.substring(15).trim());
                }
                write(request, header);
            }
            write(request, "");
            copy(in, request, length);

            Tunnel tunnel = takeIdleTunnel(serverId);
            if (tunnel == null) {
                OutputStream out = client.getOutputStream();
                write(out, "HTTP/1.1 503 Service Unavailable");
                write(out, "Content-Length: 0");
                write(out, "");
                client.close();
                return;
            }
            tunnel.send(client, "HEAD".equals(parts[0]), request.toByteArray());
        } catch (IOException e) {
            close(client);
        }
    }

    private Tunnel takeIdleTunnel(String serverId) {
        long end = System.currentTimeMillis() + TUNNEL_WAIT;
        synchronized (idleTunnels) {
            while (true) {
                Deque<Tunnel> tunnels = idleTunnels.get(serverId);
                if (tunnels != null && !tunnels.isEmpty()) {
                    return tunnels.poll();
                }
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    return null;
                }
                try {
                    idleTunnels.wait(wait);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    private void setIdle(Tunnel tunnel, boolean idle) {
        synchronized (idleTunnels) {
            Deque<Tunnel> tunnels = idleTunnels.get(tunnel.serverId);
            if (tunnels == null) {
                tunnels = new ArrayDeque<Tunnel>();
                idleTunnels.put(tunnel.serverId, tunnels);
            }
            tunnels.remove(tunnel);
            if (idle) {
                tunnels.add(tunnel);
                idleTunnels.notifyAll();
            }
        }
    }

    /**
     * One registered tunnel connection. Its thread answers pings while the tunnel is idle and
     * copies the response of the request in progress to its client.
     */
    private class Tunnel implements Runnable {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private String serverId;
        private Socket client;
        private boolean head;

        Tunnel(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        synchronized void send(Socket client, boolean head, byte[] request) throws IOException {
            this.client = client;
            this.head = head;
            out.write(request);
            out.flush();
        }

        public void run() {
            try {
                Matcher registration = REGISTRATION.matcher(String.valueOf(readLine(in)));
                if (!registration.matches()) {
                    return;
                }
                serverId = registration.group(1);
                setIdle(this, true);
                String line;
                while ((line = readLine(in)) != null) {
                    Socket current;
                    synchronized (this) {
                        current = client;
                        if (current == null && "ping".equals(line)) {
                            write(out, "pong");
                            out.flush();
                            continue;
                        }
                    }
                    // A ping sent just before a request arrived needs no answer any more.
                    if ("ping".equals(line) || line.isEmpty()) {
                        continue;
                    }
                    if (current == null) {
                        return;
                    }
                    relayResponse(line, current.getOutputStream());
                    synchronized (this) {
                        client = null;
                    }
                    close(current);
                    setIdle(this, true);
                }
            } catch (IOException e) {
                // the tunnel is gone
            } finally {
                if (serverId != null) {
                    setIdle(this, false);
                }
                close(socket);
                synchronized (this) {
                    if (client != null) {
                        close(client);
                    }
                }
            }
        }

        /**
         * Copies one response, delimited by chunked encoding (which wins) or Content-Length.
         */
        private void relayResponse(String statusLine, OutputStream to) throws IOException {
            write(to, statusLine);
            long length = 0;
            boolean chunked = false;
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                String name = header.toLowerCase();
                if (name.startsWith("content-length:")) {
                    length = Long.parseLong(header.substring(15).trim());
                } else if (name.startsWith("transfer-encoding:") && name.contains("chunked")) {
                    chunked = true;
                }
                write(to, header);
            }
            write(to, "");
            if (head) {
                // no body
            } else if (chunked) {
                while (true) {
                    String sizeLine = readLine(in);
                    write(to, sizeLine);
                    long size = Long.parseLong(sizeLine.split(";")[0].trim(), 16);
                    if (size == 0) {
                        String trailer;
                        while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                            write(to, trailer);
                        }
                        write(to, "");
                        break;
                    }
                    copy(in, to, size);
                    readLine(in);
                    write(to, "");
                }
            } else {
                copy(in, to, length);
            }
            to.flush();
        }
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString("ISO-8859-1");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read < 0) {
                throw new IOException("stream ended early");
            }
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: RelayStandIn <tunnelPort> <httpPort> <keystore> <password>");
            System.exit(2);
        }
        RelayStandIn relay = new RelayStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                new File(args[2]), args[3]);
        relay.start();
        System.out.println("relay stand-in: tunnels on 127.0.0.1:" + relay.getTunnelPort() +
                ", requests on 127.0.0.1:" + relay.getHttpPort());
        Thread.currentThread().join();
    }
}

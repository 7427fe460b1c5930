/*
 * Stand-in for the remote service's push server (raw TCP, what com.elrador.sync.PushHandler talks to).
 * Messages are JSON texts ended by a NUL byte, both ways. A client sends
 * {"command":"subscribe","client_id":<auth token>,"secret_key":<key from push_server_info>} and then
 * {"command":"heartbeat"}; a bad subscribe closes the socket. ServiceStub sends a subscribed client
 * {"body":"<JSON with command>"} when another client of the same account registers or deregisters a
 * local server (local_server_refresh), pushes metadata updates (pull) or invalidates paths.
 */
package stubs.service;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    static class Subscriber {
        Socket socket;
        String token;
        ServiceStub.Account account;
    }

    final int port;
    private final ServiceStub stub;
    private final Gson gson = new Gson();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    PushServer(ServiceStub stub, int port) throws IOException {
        this.stub = stub;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = server.getLocalPort();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "push client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push server");
        accept.start();
    }

    private void serve(Socket socket) {
        Subscriber me = null;
        try (InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != 0) {
                    message.write(b);
                    continue;
                }
                Map<?, ?> map = gson.fromJson(message.toString(StandardCharsets.UTF_8), Map.class);
                message.reset();
                Object command = map == null ? null : map.get("command");
                if ("subscribe".equals(command) && me == null) {
                    String token = String.valueOf(map.get("client_id"));
                    ServiceStub.Account account = stub.accountForPush(token, (String) map.get("secret_key"));
                    if (account == null) {
                        stub.record("push_refused", null, Map.of());
                        break;
                    }
                    me = new Subscriber();
                    me.socket = socket;
                    me.token = token;
                    me.account = account;
                    subscribers.add(me);
                    stub.record("push_subscribe", account, Map.of());
                } else if (!"heartbeat".equals(command)) {
                    stub.record("push_unknown", me == null ? null : me.account, Map.of("message", List.of(String.valueOf(map))));
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage
        } finally {
            subscribers.remove(me);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    void stop() {
        try {
            server.close();
            for (Subscriber s : subscribers) s.socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Sends body to the account's subscribers other than the client with exceptToken.
     */
    void send(ServiceStub.Account account, String exceptToken, Map<String, ?> body) {
        byte[] bytes = (gson.toJson(Map.of("body", gson.toJson(body))) + "\0").getBytes(StandardCharsets.UTF_8);
        for (Subscriber s : subscribers) {
            if (s.account == account && !s.token.equals(exceptToken)) {
                try {
                    OutputStream out = s.socket.getOutputStream();
                    synchronized (s) {
                        out.write(bytes);
                        out.flush();
                    }
                    stub.record("push_sent", account, Map.of("command", List.of(String.valueOf(body.get("command")))));
                } catch (IOException e) {
                    subscribers.remove(s);
                }
            }
        }
    }
}

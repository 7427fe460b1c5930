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

    PushServer(ServiceStub stub, int port) throws IOException {
        this.stub = stub;
        this.port = port;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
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
                        System.out.println("record push refused " + token);
                        break;
                    }
                    me = new Subscriber();
                    me.socket = socket;
                    me.token = token;
                    me.account = account;
                    subscribers.add(me);
                    System.out.println("record push subscribe " + account.email);
                } else if (!"heartbeat".equals(command)) {
                    System.out.println("record push unknown " + map);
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
                    System.out.println("record push sent " + body.get("command") + " " + account.email);
                } catch (IOException e) {
                    subscribers.remove(s);
                }
            }
        }
    }
}

/*
 * Stand-in for the remote storage and sign-in service: the HTTP API that com.elrador.remote.ServerAPI
 * calls (POST /api/<name>, form parameters, JSON answers). It runs on 127.0.0.1 and does the work itself:
 * accounts from a file, sessions, local-server registration and listing, quota, configuration, an update
 * file served with its MD5 digest; pushes, events and logs are recorded (printed as "record ..." lines).
 * A PushServer (raw TCP) runs beside it. It holds no file tree.
 *
 * java -cp <class path> stubs.service.ServiceStub <port> <accounts file> [--push-port N]
 *      [--relay host:port] [--update <file> <version>] [--ssl <key.pem> <cert.pem>]
 * Accounts file: one "email password [storage limit in bytes]" a line, # starts a comment.
 */
package stubs.service;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ServiceStub {
    static final long DEFAULT_LIMIT = 2L * 1024 * 1024 * 1024;

    static class Account {
        String email, password, secret = randomHex();
        long limit = DEFAULT_LIMIT, used;
        Map<String, Server> servers = new LinkedHashMap<>();
    }

    static class Server {
        String id, driveName, lanHost, port, sslPort, wanHost, wanPort, wanSslPort, platform, appVersion, osVersion;
    }

    static class Failure extends Exception {
        final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final Gson gson = new Gson();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final Map<String, String> machineNames = new HashMap<>();
    final Map<String, String> pushSecrets = new HashMap<>();
    String relayHost;
    int relayPort;
    File updateFile;
    String updateVersion, updateDigest, sslKey, sslCert;
    PushServer push;

    public static void main(String[] args) throws Exception {
        ServiceStub stub = new ServiceStub();
        int port = Integer.parseInt(args[0]);
        for (String line : Files.readAllLines(new File(args[1]).toPath())) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f.length >= 2) {
                Account a = new Account();
                a.email = f[0];
                a.password = f[1];
                if (f.length > 2) a.limit = Long.parseLong(f[2]);
                stub.accounts.put(a.email, a);
            }
        }
        int pushPort = port + 1;
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--push-port": pushPort = Integer.parseInt(args[++i]); break;
                case "--relay":
                    String[] hp = args[++i].split(":");
                    stub.relayHost = hp[0];
                    stub.relayPort = Integer.parseInt(hp[1]);
                    break;
                case "--update":
                    stub.updateFile = new File(args[++i]);
                    stub.updateVersion = args[++i];
                    stub.updateDigest = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(stub.updateFile.toPath())));
                    break;
                case "--ssl":
                    stub.sslKey = base64Body(new File(args[++i]));
                    stub.sslCert = base64Body(new File(args[++i]));
                    break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        stub.push = new PushServer(stub, pushPort);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("service stand-in on 127.0.0.1:" + port + ", push server on 127.0.0.1:" + pushPort);
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/".length());
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, List<String>> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        int status = 200;
        Object answer;
        try {
            synchronized (this) {
                answer = act(name, params, body.length, ex.getRemoteAddress().getAddress().getHostAddress());
            }
        } catch (Failure f) {
            status = f.status;
            answer = Map.of("error", f.getMessage());
        }
        byte[] out;
        if (answer instanceof File) {
            out = Files.readAllBytes(((File) answer).toPath());
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Object act(String name, Map<String, List<String>> p, int bodyLength, String remoteHost) throws Failure {
        Map<String, Object> out = new LinkedHashMap<>();
        String token = one(p, "token");
        switch (name) {
            case "ping":
                return out;
            case "sign_in": {
                Account a = accounts.get(one(p, "email"));
                if (a == null || !a.password.equals(one(p, "password"))) throw new Failure(401, "invalid email or password");
                String newToken = randomHex();
                sessions.put(newToken, a);
                out.put("auth_token", newToken);
                out.put("auth_token_secret", a.secret);
                out.put("verified", true);
                return out;
            }
            case "configuration": {
                Account a = sessions.get(token);
                out.put("ui.upsell_notification_frequency", -1);
                out.put("ui.upsell_notification_title", "");
                out.put("ui.upsell_notification_message", "");
                out.put("quota.drive_space", a != null ? a.limit : DEFAULT_LIMIT);
                putUpdate(out, one(p, "version"));
                return out;
            }
            case "client_auto_update":
                putUpdate(out, one(p, "version"));
                return out;
            case "client_update":
                if (updateFile == null || !sameVersion(updateVersion, one(p, "version"))) throw new Failure(404, "no such update");
                return updateFile;
        }
        Account a = sessions.get(token);
        if (a == null) throw new Failure(401, "not signed in");
        switch (name) {
            case "quota":
                out.put("storage_limit", a.limit);
                out.put("storage_left", Math.max(0, a.limit - a.used));
                out.put("max_shared_folders", 0);
                out.put("shared_folders", 0);
                out.put("max_file_size", 0);
                out.put("activity_tracking", 0);
                out.put("use_ssl", false);
                return out;
            case "refresh_quota":
                return out;
            case "update_machine_info":
                machineNames.put(token, one(p, "name"));
                record(name, a, p);
                return out;
            case "push_log":
                a.used += bodyLength;
                record(name + " " + bodyLength + " bytes", a, p);
                return out;
            case "report_uninstall":
            case "record_event":
                record(name, a, p);
                return out;
            case "register_local_server": {
                String id = required(p, "server_id");
                Server s = a.servers.computeIfAbsent(id, k -> new Server());
                s.id = id;
                s.lanHost = remoteHost;
                s.port = one(p, "port");
                s.sslPort = one(p, "ssl_port");
                s.wanHost = one(p, "wan_host");
                s.wanPort = one(p, "wan_port");
                s.wanSslPort = one(p, "wan_ssl_port");
                s.platform = one(p, "platform");
                s.appVersion = one(p, "app_version");
                s.osVersion = one(p, "os_version");
                s.driveName = uniqueDriveName(a, s, machineNames.getOrDefault(token, "Computer"));
                out.put("drive_name", s.driveName);
                out.put("auth_token", randomHex());
                out.put("detected_wan_host", remoteHost);
                if (relayHost != null) {
                    out.put("relay_host", relayHost);
                    out.put("relay_port", relayPort);
                }
                if (sslKey != null) {
                    out.put("ssl_key", sslKey);
                    out.put("ssl_cert", sslCert);
                }
                record(name + " drive=" + s.driveName, a, p);
                push.send(a, token, Map.of("command", "local_server_refresh"));
                return out;
            }
            case "deregister_local_server":
                if (a.servers.remove(required(p, "server_id")) != null) {
                    push.send(a, token, Map.of("command", "local_server_refresh"));
                }
                record(name, a, p);
                return out;
            case "local_servers": {
                List<Object> list = new ArrayList<>();
                for (Server s : a.servers.values()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("server_id", s.id);
                    m.put("drive_name", s.driveName);
                    m.put("platform", s.platform);
                    m.put("app_version", s.appVersion);
                    m.put("os_version", s.osVersion);
                    m.put("lan_info", hosts(s.lanHost, s.port, s.sslPort));
                    // only loopback WAN hosts are listed: the client pings every host it is given
                    if (s.wanHost != null && isLoopback(s.wanHost)) m.put("wan_info", hosts(s.wanHost, s.wanPort, s.wanSslPort));
                    list.add(m);
                }
                out.put("local_servers", list);
                return out;
            }
            case "storage_info":
                if (!a.servers.containsKey(required(p, "server_id"))) throw new Failure(404, "unknown server");
                out.put("storage_limit", a.limit);
                out.put("storage_left", Math.max(0, a.limit - a.used));
                return out;
            case "push_server_info":
                out.put("host", "127.0.0.1");
                out.put("port", push.port);
                out.put("secret_key", pushSecrets.computeIfAbsent(token, k -> randomHex()));
                return out;
            case "push_metadata_updates":
                record(name, a, p);
                push.send(a, token, Map.of("command", "pull"));
                return out;
            case "push_invalidate_paths":
                record(name, a, p);
                push.send(a, token, Map.of("command", "invalidate_paths", "server_id", required(p, "server_id"),
                        "remote_paths", p.getOrDefault("path", List.of())));
                return out;
            default:
                throw new Failure(404, "unknown action " + name);
        }
    }

    synchronized Account accountForPush(String token, String secret) {
        return secret != null && secret.equals(pushSecrets.get(token)) ? sessions.get(token) : null;
    }

    void putUpdate(Map<String, Object> out, String clientVersion) {
        if (updateFile != null && (clientVersion == null || Float.parseFloat(updateVersion) > Float.parseFloat(clientVersion))) {
            out.put("update_version", updateVersion);
            out.put("update_digest", updateDigest);
            out.put("update_exe_digest", updateDigest);
            out.put("update_from_zip", updateFile.getName().endsWith(".zip"));
            out.put("update_with_reboot", false);
        }
    }

    static String uniqueDriveName(Account a, Server self, String base) {
        String name = base;
        for (int n = 2; ; n++) {
            final String candidate = name;
            if (a.servers.values().stream().noneMatch(s -> s != self && candidate.equals(s.driveName))) return name;
            name = base + " " + n;
        }
    }

    static Map<String, Object> hosts(String host, String port, String sslPort) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hosts", List.of(host));
        m.put("port", port == null ? 0 : Long.parseLong(port));
        m.put("ssl_port", sslPort == null ? 0 : Long.parseLong(sslPort));
        return m;
    }

    static boolean isLoopback(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    static void record(String what, Account a, Map<String, List<String>> p) {
        Map<String, List<String>> shown = new LinkedHashMap<>(p);
        shown.keySet().removeAll(Arrays.asList("token", "api_key"));
        System.out.println("record " + what + " " + a.email + " " + shown);
    }

    static boolean sameVersion(String a, String b) {
        return b != null && Float.parseFloat(a) == Float.parseFloat(b);
    }

    static String one(Map<String, List<String>> p, String key) {
        List<String> values = p.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static String required(Map<String, List<String>> p, String key) throws Failure {
        String value = one(p, key);
        if (value == null || value.isEmpty()) throw new Failure(400, "missing " + key);
        return value;
    }

    static void parseForm(String text, Map<String, List<String>> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** A PEM file's Base64 body (PKCS#8 key, X.509 certificate), or a DER file in Base64. */
    static String base64Body(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (text.startsWith("-----BEGIN")) {
            return text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        }
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    static String randomHex() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

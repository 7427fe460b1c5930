/*
 * Stand-in for the remote storage and sign-in service: the HTTP API that com.elrador.remote.ServerAPI
 * calls (POST /api/<name>, form parameters, JSON answers). It runs on 127.0.0.1 and does the work itself:
 * accounts from a file, sessions (tokens it can check again after a restart), local-server registration and listing, quota, configuration, an update
 * file served with its MD5 digest; pushes, events and logs are recorded (printed as "record ..." lines).
 * A PushServer (raw TCP) runs beside it. Of a file tree it holds only folder entries (create_folder,
 * update, delete, get_info, list), no file content.
 *
 * java -cp <class path> stubs.service.ServiceStub <port> <accounts file> [--push-port N]
 *      [--relay host:port] [--update <file> <version>] [--ssl <key.pem> <cert.pem>]
 * Accounts file: one "email password [storage limit in bytes]" a line, # starts a comment.
 * Port 0 takes free ports (push port too, unless given). Tests call start(args) and read records(name).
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
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the accounts file and flags in start, then opens a PushServer and an HttpServer whose
 * handle merges query and form parameters into lists and calls act while holding the stub's
 * monitor, so accounts, servers, entries, machine names, push secrets and records change under one
 * lock that PushServer's calls to accountForPush and record also take. act answers ping, sign_in,
 * configuration and the update calls without a session; every other action needs a token that
 * session accepts only by recomputing nonce.HMAC against each account's password. A Failure
 * becomes its status with an {"error"} JSON body, and a File answer is sent as raw bytes.
 */
public class ServiceStub {
    static final long DEFAULT_LIMIT = 2L * 1024 * 1024 * 1024;

    static class Account {
        String email, password;
        long limit = DEFAULT_LIMIT, used;
        Map<String, Server> servers = new LinkedHashMap<>();
        Map<Long, Map<String, Object>> entries = new LinkedHashMap<>();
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
    final Map<String, String> machineNames = new HashMap<>();
    final Map<String, String> pushSecrets = new HashMap<>();
    final List<Map<String, String>> records = new ArrayList<>();
    long lastEntryId;
    String relayHost;
    int relayPort;
    File updateFile;
    String updateVersion, updateDigest, sslKey, sslCert;
    PushServer push;
    HttpServer server;
    ExecutorService executor;

    public static void main(String[] args) throws Exception {
        start(args);
    }

    /** Starts the stand-in; it listens when this returns. */
    public static ServiceStub start(String... args) throws Exception {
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
        int pushPort = port == 0 ? 0 : port + 1;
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
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/api/", stub::handle);
        stub.executor = Executors.newCachedThreadPool();
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        System.out.println("service stand-in on 127.0.0.1:" + stub.getPort() + ", push server on 127.0.0.1:" + stub.push.port);
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        push.stop();
    }

    /**
     * What was recorded under name, oldest first: the request's parameters (several values comma-joined, no
     * token or api_key), what the stand-in added, "record" (the name) and "account" (the email).
     */
    public synchronized List<Map<String, String>> records(String name) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : records) {
            if (r.get("record").equals(name)) found.add(r);
        }
        return found;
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
                String nonce = randomHex();
                String newToken = nonce + "." + hmacHex(a.password, a.email + " " + nonce);
                out.put("auth_token", newToken);
                out.put("auth_token_secret", hmacHex(a.password, a.email + " secret"));
                out.put("verified", true);
                return out;
            }
            case "configuration": {
                Account a = session(token);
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
        Account a = session(token);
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
                record(name, a, p, "bytes", bodyLength);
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
                String serverToken = randomHex();
                out.put("auth_token", serverToken);
                out.put("detected_wan_host", remoteHost);
                if (relayHost != null) {
                    out.put("relay_host", relayHost);
                    out.put("relay_port", relayPort);
                }
                if (sslKey != null) {
                    out.put("ssl_key", sslKey);
                    out.put("ssl_cert", sslCert);
                }
                record(name, a, p, "drive_name", s.driveName, "auth_token", serverToken);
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
            case "create_folder": {
                String serverId = one(p, "server_id"), path = required(p, "path");
                Map<String, Object> e = entry(a, serverId, path);
                if (e == null) {
                    e = new LinkedHashMap<>();
                    e.put("id", ++lastEntryId);
                    e.put("server_id", serverId);
                    e.put("is_dir", true);
                    e.put("size", 0);
                    e.put("deleted", false);
                    a.entries.put(lastEntryId, e);
                }
                movePath(e, path);
                record(name, a, p, "id", e.get("id"));
                return e;
            }
            case "update": {
                Map<String, Object> e = a.entries.get(Long.parseLong(required(p, "remote_id")));
                if (e == null) throw new Failure(404, "no such file");
                movePath(e, required(p, "path"));
                record(name, a, p);
                return e;
            }
            case "delete":
                if (a.entries.remove(Long.parseLong(required(p, "remote_id"))) == null) throw new Failure(404, "no such file");
                record(name, a, p);
                return out;
            case "get_info": {
                Map<String, Object> e = entry(a, one(p, "server_id"), required(p, "path"));
                if (e == null) throw new Failure(404, "no such file");
                return e;
            }
            case "list": {
                String serverId = one(p, "server_id"), path = required(p, "path");
                if (!path.equals("/") && entry(a, serverId, path) == null) throw new Failure(404, "no such folder");
                String prefix = path.endsWith("/") ? path : path + "/";
                List<Object> files = new ArrayList<>();
                for (Map<String, Object> e : a.entries.values()) {
                    String p2 = (String) e.get("path");
                    if (Objects.equals(serverId, e.get("server_id")) && p2.startsWith(prefix)
                            && p2.indexOf('/', prefix.length()) < 0) files.add(e);
                }
                out.put("files", files);
                return out;
            }
            default:
                throw new Failure(404, "unknown action " + name);
        }
    }

    /** The account whose sign-in made token (nonce.HMAC keyed with the password), or null. */
    Account session(String token) {
        int dot = token == null ? -1 : token.indexOf('.');
        for (Account a : accounts.values()) {
            if (dot > 0 && token.equals(token.substring(0, dot + 1) + hmacHex(a.password, a.email + " " + token.substring(0, dot)))) return a;
        }
        return null;
    }

    static String hmacHex(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Account accountForPush(String token, String secret) {
        return secret != null && secret.equals(pushSecrets.get(token)) ? session(token) : null;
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

    /** The account's folder entry at server_id and path (server_id null: the cloud), or null. */
    static Map<String, Object> entry(Account a, String serverId, String path) {
        for (Map<String, Object> e : a.entries.values()) {
            if (Objects.equals(serverId, e.get("server_id")) && path.equals(e.get("path"))) return e;
        }
        return null;
    }

    static void movePath(Map<String, Object> e, String path) {
        e.put("path", path);
        e.put("name", path.substring(path.lastIndexOf('/') + 1));
        e.put("modified", System.currentTimeMillis());
    }

    /** Keeps and prints what the service was asked to do (see records); extras are name, value pairs. */
    synchronized void record(String name, Account a, Map<String, List<String>> p, Object... extras) {
        Map<String, String> r = new LinkedHashMap<>();
        p.forEach((k, v) -> r.put(k, String.join(",", v)));
        r.keySet().removeAll(Arrays.asList("token", "api_key"));
        for (int i = 0; i + 1 < extras.length; i += 2) r.put((String) extras[i], String.valueOf(extras[i + 1]));
        r.put("record", name);
        r.put("account", a == null ? "" : a.email);
        records.add(r);
        System.out.println("record " + r);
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

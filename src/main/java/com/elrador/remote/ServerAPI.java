package com.elrador.remote;

import com.elrador.app.Application;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Chunk;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.RemoteFileBody;
import com.elrador.local.server.ConnectionInfo;
import com.elrador.os.NativeHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Client of the remote service. Every call is a POST to
 * http(s)://&lt;AppSettings.getCurrentDomain()&gt;/api/&lt;name&gt; with form parameters (for uploads:
 * parameters in the query, the file as multipart part "file"), always with api_key and, once
 * signed in, token.
 * The answer is a JSON object; whole numbers read as Long, booleans as Boolean. A status other
 * than 2xx throws RemoteServerException with the answer's "error"; a service that cannot be reached
 * throws ServerOfflineException and puts ConnectionHandler offline. Calls for a file on a local
 * server, and pings, go to that local server's /api/&lt;name&gt;, signed by Authentication.
 */
public class ServerAPI {
    public static final int BUFFER_SIZE = 32 * 1024;
    public static final int PING_TIMEOUT = 5000;
    private static final int TIMEOUT = 60000;

    private static Log log = LogFactory.getLog("com.elrador.remote.ServerAPI");

    private static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

    private static ServerAPI instance;

    private final Map<RemoteFile, HttpRequestBase> activeMethods =
            Collections.synchronizedMap(new HashMap<RemoteFile, HttpRequestBase>());
    private final Map<HttpResponse, RemoteFile> activeResponses =
            Collections.synchronizedMap(new IdentityHashMap<HttpResponse, RemoteFile>());
    private CloseableHttpClient client;

    public static synchronized ServerAPI getInstance() {
        if (instance == null) {
            instance = new ServerAPI();
            instance.configureProxy();
        }
        return instance;
    }

    /**
     * The proxy settings changed: requests from now on use the new ones.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.configureProxy();
        }
    }

    /**
     * Builds the HTTP client from NetworkSettings: the manual proxy (with its credentials), or in
     * automatic mode the first proxy the system names for the service. Only requests to the
     * service use the proxy.
     */
    public synchronized void configureProxy() {
        HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(
                RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
        HttpHost proxy = null;
        if (NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Manual) {
            if (!StringUtils.isEmpty(NetworkSettings.getProxyHost()) && NetworkSettings.getProxyPort() > 0) {
                proxy = new HttpHost(NetworkSettings.getProxyHost(), NetworkSettings.getProxyPort());
                if (!StringUtils.isEmpty(NetworkSettings.getUsername())) {
                    CredentialsProvider credentials = new BasicCredentialsProvider();
                    credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(
                            NetworkSettings.getUsername(), NetworkSettings.getPassword()));
                    builder.setDefaultCredentialsProvider(credentials);
                }
            }
        } else {
            String[] proxies = NetworkSettings.getProxyInfo(getURL(""));
            if (proxies != null && proxies.length > 0 && !StringUtils.isEmpty(proxies[0])) {
                proxy = HttpHost.create(proxies[0]);
            }
        }
        if (proxy != null) {
            log.info("using proxy " + proxy);
            builder.setRoutePlanner(new DefaultProxyRoutePlanner(proxy) {
                @Override
                protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context)
                        throws HttpException {
                    boolean toService = HttpHost.create(AppSettings.getCurrentDomain()).getHostName()
                            .equalsIgnoreCase(target.getHostName());
                    return toService ? super.determineProxy(target, request, context) : null;
                }
            });
        }
        client = builder.build();
    }

    private synchronized CloseableHttpClient getClient() {
        return client;
    }

    private static String getURL(String name) {
        // Quota.getUseSSL is false in debug mode; asking first keeps the database out of it.
        boolean ssl = !AppSettings.isDebugMode() && Quota.getQuota().getUseSSL();
        return (ssl ? "https://" : "http://") + AppSettings.getCurrentDomain() + "/api/" + name;
    }

    /**
     * Builds one service request. keyValues are name, value pairs; null values are left out and a
     * Collection gives one parameter per element. With a file the parameters go into the query
     * and the body is multipart with the file as part "file".
     */
    private HttpPost request(String name, ContentBody file, Object... keyValues) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("api_key", APIClient.Desktop.getKey()));
        String token = Authentication.getInstance().getAuthToken();
        if (token.length() > 0) {
            params.add(new BasicNameValuePair("token", token));
        }
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : Collections.singletonList(value);
            for (Object v : values) {
                if (v != null) {
                    params.add(new BasicNameValuePair((String) keyValues[i], v.toString()));
                }
            }
        }
        HttpPost post;
        if (file == null) {
            post = new HttpPost(getURL(name));
            post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        } else {
            post = new HttpPost(getURL(name) + "?" + URLEncodedUtils.format(params, StandardCharsets.UTF_8));
            post.setEntity(MultipartEntityBuilder.create().addPart("file", file).build());
        }
        return post;
    }

    /**
     * Runs a service request and tells ConnectionHandler whether the service answered. An
     * aborted request says nothing about the service.
     */
    private HttpResponse execute(HttpRequestBase request, RemoteFile file) throws RemoteServerException {
        try {
            HttpResponse response = executeRequest(request, file);
            ConnectionHandler.setOffline(false);
            return response;
        } catch (IOException e) {
            if (request.isAborted()) {
                throw new RemoteServerException(request.getURI().getPath() + " aborted");
            }
            ConnectionHandler.setOffline(true);
            throw new ServerOfflineException(request.getURI().getPath() + ": " + e);
        }
    }

    private HttpResponse send(String name, Object... keyValues) throws RemoteServerException {
        return execute(request(name, null, keyValues), null);
    }

    private Map<String, Object> call(String name, Object... keyValues) throws RemoteServerException {
        return read(name, send(name, keyValues));
    }

    /**
     * Reads a JSON answer and finishes the response.
     */
    private Map<String, Object> read(String name, HttpResponse response) throws RemoteServerException {
        try {
            String text = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            Map<String, Object> answer = text.trim().length() == 0 ? null
                    : gson.<Map<String, Object>>fromJson(text, MAP_TYPE);
            if (answer == null) {
                answer = new HashMap<String, Object>();
            }
            int status = response.getStatusLine().getStatusCode();
            if (status / 100 != 2) {
                Object error = answer.get("error");
                throw new RemoteServerException(name + ": " + (error != null ? error : "HTTP " + status));
            }
            return answer;
        } catch (JsonParseException e) {
            throw new RemoteServerException(name + ": not a JSON object: " + e.getMessage());
        } catch (RemoteServerException e) {
            throw e;
        } catch (IOException e) {
            throw new RemoteServerException(name + ": " + e);
        } finally {
            finishResponse(response);
        }
    }

    /**
     * Sends a request to a local server's HTTP API, signed like a phone's request.
     */
    private HttpResponse sendToLocalServer(String hostWithPort, boolean ssl, String serverId, String name,
            Map<String, Object> params, int timeout) throws IOException {
        Authentication auth = Authentication.getInstance();
        auth.addSignature(APIClient.Desktop.getKey(), auth.getAuthToken(), serverId, name, params);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
        }
        HttpGet get = new HttpGet((ssl ? "https://" : "http://") + hostWithPort + "/api/" + name + "?"
                + URLEncodedUtils.format(pairs, StandardCharsets.UTF_8));
        get.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
        return getClient().execute(get);
    }

    public Map<String, Object> signIn(String email, String password) throws RemoteServerException {
        return call("sign_in", "email", email, "password", password);
    }

    /**
     * True when the service answers.
     */
    public boolean pingNoThrow() {
        try {
            call("ping");
            return true;
        } catch (RemoteServerException e) {
            log.info("ping failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Pings a local server directly at host:port; throws when it does not answer 200 in time.
     */
    public void ping(String hostWithPort, String serverId, boolean ssl, int timeout) throws IOException {
        HttpResponse response = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("server_id", serverId);
            response = sendToLocalServer(hostWithPort, ssl, serverId, "ping", params, timeout);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new RemoteServerException("ping " + hostWithPort + ": " + response.getStatusLine());
            }
        } finally {
            finishResponse(response);
        }
    }

    public Map<String, Object> getInfo(RemoteFile file, int attempt) throws RemoteServerException {
        return fileRequest("get_info", file, attempt);
    }

    public Map<String, Object> list(RemoteFile file, int attempt) throws RemoteServerException {
        return fileRequest("list", file, attempt);
    }

    /**
     * Asks the local server that holds the file when ServerSettings names one, else the service.
     * A local server that cannot be reached is reported, and the request is tried once more over
     * the connection ServerSettings then falls back to.
     */
    private Map<String, Object> fileRequest(String name, RemoteFile file, int attempt) throws RemoteServerException {
        ServerSettings settings = ServerSettings.getInstance();
        String serverId = settings.chooseServerIdForApiCall(file, name);
        ConnectionInfo connection = serverId == null ? null : settings.getLocalServerConnectionInfo(serverId);
        if (connection == null) {
            return call(name, "server_id", file.getServerId(), "path", file.getRemotePath());
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("path", file.getRemotePath());
        HttpResponse response;
        try {
            response = sendToLocalServer(connection.getHostWithPort(false), false, serverId, name, params, TIMEOUT);
        } catch (IOException e) {
            settings.reportLocalServerConnectionFailure(serverId);
            if (attempt > 0) {
                throw new RemoteServerException(name + " on " + connection + ": " + e);
            }
            return fileRequest(name, file, attempt + 1);
        }
        return read(name, response);
    }

    /**
     * The WAN values are all set or all null. The answer holds drive_name and auth_token, and may
     * hold relay_host and relay_port, ssl_key and ssl_cert, detected_wan_host.
     */
    public Map<String, Object> registerLocalServer(String serverId, String lanHosts, String port, String sslPort,
            String wanHost, String wanPort, String wanSslPort, String macAddresses) throws RemoteServerException {
        return call("register_local_server", "server_id", serverId, "lan_hosts", lanHosts, "port", port,
                "ssl_port", sslPort, "wan_host", wanHost, "wan_port", wanPort, "wan_ssl_port", wanSslPort,
                "mac_addresses", macAddresses, "platform", NativeHelper.platform(),
                "app_version", Application.getVersion(), "os_version", NativeHelper.getOSVersion());
    }

    public void deregisterLocalServer(String serverId) throws RemoteServerException {
        call("deregister_local_server", "server_id", serverId);
    }

    public List<Object> getLocalServerInfo() throws RemoteServerException {
        Object servers = call("local_servers").get("local_servers");
        if (!(servers instanceof List)) {
            throw new RemoteServerException("local_servers: no list in the answer");
        }
        return (List<Object>) servers;
    }

    /**
     * {storage_limit, storage_left} of another local server; empty when the service can't tell.
     */
    public Map<String, Object> getStorageInfo(String serverId) {
        try {
            return call("storage_info", "server_id", serverId);
        } catch (RemoteServerException e) {
            log.warn("Could not get storage info of " + serverId + ": " + e.getMessage());
            return new HashMap<String, Object>();
        }
    }

    public Map<String, Object> getPushServerInfo() throws RemoteServerException {
        return call("push_server_info");
    }

    public void pushMetadataUpdates(String serverId, List<FileCategory> categories) throws RemoteServerException {
        call("push_metadata_updates", "server_id", serverId, "category", categories);
    }

    public void pushInvalidatePaths(String serverId, List<String> paths) throws RemoteServerException {
        call("push_invalidate_paths", "server_id", serverId, "path", paths);
    }

    public Map<String, Object> getQuota() throws RemoteServerException {
        return call("quota");
    }

    public void refreshQuota() throws RemoteServerException {
        call("refresh_quota");
    }

    public Map<String, Object> getConfiguration(String flavor) throws RemoteServerException {
        return call("configuration", "flavor", flavor, "version", Application.getVersion());
    }

    /**
     * An empty map when there is no newer version for this flavor.
     */
    public Map<String, Object> getClientAutoUpdate(String flavor) throws RemoteServerException {
        return call("client_auto_update", "flavor", flavor, "version", Application.getVersion());
    }

    /**
     * The response whose body is the update file; the caller checks the status and hands it to
     * finishResponse.
     */
    public HttpResponse getClientUpdate(String version, boolean fromZip) throws RemoteServerException {
        return send("client_update", "version", version, "from_zip", fromZip);
    }

    public void updateMachineInfo(Map<String, String> info) throws RemoteServerException {
        List<Object> keyValues = new ArrayList<Object>();
        for (Map.Entry<String, String> entry : info.entrySet()) {
            keyValues.add(entry.getKey());
            keyValues.add(entry.getValue());
        }
        call("update_machine_info", keyValues.toArray());
    }

    public void reportUninstall() throws RemoteServerException {
        call("report_uninstall");
    }

    /**
     * A failure is only logged.
     */
    public void recordEvent(String name, Map<String, String> values) {
        List<Object> keyValues = new ArrayList<Object>();
        keyValues.add("name");
        keyValues.add(name);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            keyValues.add(entry.getKey());
            keyValues.add(entry.getValue());
        }
        try {
            call("record_event", keyValues.toArray());
        } catch (RemoteServerException e) {
            log.warn("Could not record event " + name + ": " + e.getMessage());
        }
    }

    public void pushLog(File gz, String type) throws RemoteServerException {
        read("push_log", execute(request("push_log", new FileBody(gz, ContentType.create("application/gzip")),
                "type", type), null));
    }

    public void createUserShare(RemoteFile file, String users, int level, boolean requireSignin,
            boolean allowShare, String subject, String message) throws RemoteServerException {
        call("create_share", "remote_id", file.getRemoteId(), "users", users, "level", level,
                "require_signin", requireSignin, "allow_share", allowShare, "subject", subject, "message", message);
    }

    public void removeUserShare(RemoteFile file, String users) throws RemoteServerException {
        call("remove_share", "remote_id", file.getRemoteId(), "users", users);
    }

    public void sendNotificationAndComment(RemoteFile file, String subject, String message, String users)
            throws RemoteServerException {
        call("send_notification", "remote_id", file.getRemoteId(), "subject", subject, "message", message,
                "users", users);
    }

    /**
     * Changes since the cursor: {"files": [attribute map, ...], "cursor": next cursor}.
     */
    public Map<String, Object> getChanges(long cursor) throws RemoteServerException {
        return call("changes", "cursor", cursor);
    }

    /**
     * The file's bytes from position on (all of them when length is 0 or less). Closing the
     * stream finishes the request; until then it is in getActiveMethods.
     */
    public InputStream download(RemoteFile file, long position, long length) throws RemoteServerException {
        final HttpResponse response = execute(request("download", null, "remote_id", file.getRemoteId(),
                "offset", position, "length", length > 0 ? length : null), file);
        try {
            if (response.getStatusLine().getStatusCode() / 100 != 2 || response.getEntity() == null) {
                throw new RemoteServerException("download: " + response.getStatusLine());
            }
            return new FilterInputStream(response.getEntity().getContent()) {
                @Override
                public void close() {
                    finishResponse(response);
                }
            };
        } catch (IOException e) {
            finishResponse(response);
            throw e instanceof RemoteServerException ? (RemoteServerException) e
                    : new RemoteServerException("download: " + e);
        }
    }

    /**
     * Sends the file's content; the answer is its attribute map.
     */
    public Map<String, Object> upload(RemoteFile file, ProgressDispatcher progress) throws RemoteServerException {
        RemoteFileBody body = new RemoteFileBody(progress, file, file.getLocalFile());
        body.setTotalSize(body.getContentLength());
        return read("upload", execute(request("upload", body, "remote_id", file.hasRemoteId() ? file.getRemoteId() : null,
                "server_id", file.getServerId(), "path", file.getRemotePath()), file));
    }

    public Map<String, Object> createFolder(RemoteFile folder) throws RemoteServerException {
        return call("create_folder", "server_id", folder.getServerId(), "path", folder.getRemotePath());
    }

    /**
     * Moves or renames the file on the service to its current path; the answer is its attribute
     * map.
     */
    public Map<String, Object> update(RemoteFile file) throws RemoteServerException {
        return call("update", "remote_id", file.getRemoteId(), "path", file.getRemotePath());
    }

    public void delete(RemoteFile file) throws RemoteServerException {
        call("delete", "remote_id", file.getRemoteId());
    }

    /**
     * Downloads each chunk's byte range and appends it to the file's cache, recording where it
     * ends and that it is acquired. False when the service refuses a range.
     */
    public boolean getMetadataChunks(List<Chunk> chunks, ProgressDispatcher dispatcher, long total)
            throws RemoteServerException {
        long done = 0;
        for (Chunk chunk : chunks) {
            RemoteFile file = RemoteFile.getById(chunk.getFileId());
            if (file != null) {
                InputStream in;
                try {
                    in = download(file, chunk.getPositionStart(), chunk.getPositionEnd() - chunk.getPositionStart());
                } catch (ServerOfflineException e) {
                    throw e;
                } catch (RemoteServerException e) {
                    log.error("chunk download refused: " + e.getMessage());
                    return false;
                }
                try {
                    RandomAccessFile cache = new RandomAccessFile(file.getLocalFile(), "rw");
                    try {
                        cache.seek(cache.length());
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            cache.write(buffer, 0, read);
                        }
                        chunk.setRealPosition(cache.length());
                    } finally {
                        cache.close();
                    }
                } catch (IOException e) {
                    throw new RemoteServerException("chunk download: " + e);
                } finally {
                    IOUtils.closeQuietly(in);
                }
                chunk.setAcquired(true);
                chunk.save();
            }
            if (dispatcher != null) {
                dispatcher.dispatchProgress(++done, total);
            }
        }
        return true;
    }

    /**
     * Requests under way for files, so that a paused or cancelled transfer can abort them.
     */
    public Map<RemoteFile, HttpRequestBase> getActiveMethods() {
        return activeMethods;
    }

    /**
     * Runs any request; with a file, the request stays in getActiveMethods until finishResponse.
     */
    public HttpResponse executeRequest(HttpRequestBase request, RemoteFile file) throws IOException {
        if (file != null) {
            activeMethods.put(file, request);
        }
        try {
            HttpResponse response = getClient().execute(request);
            if (file != null) {
                activeResponses.put(response, file);
            }
            return response;
        } catch (IOException e) {
            if (file != null) {
                activeMethods.remove(file);
            }
            throw e;
        }
    }

    /**
     * Releases a response (null is fine) and its connection.
     */
    public void finishResponse(HttpResponse response) {
        if (response == null) {
            return;
        }
        RemoteFile file = activeResponses.remove(response);
        if (file != null) {
            activeMethods.remove(file);
        }
        HttpClientUtils.closeQuietly(response);
    }
}

package com.elrador.remote;

import com.elrador.app.AppEventManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Quota;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The sign-in state. The token is kept in UserSettings under the current domain, so a stored
 * token counts as signed in. startup signs in with credentials handed over by setCredentials,
 * and the components after it in Application's chain start signed in; a sign-in from the UI
 * (authenticate) dispatches AUTHENTICATED, which makes Application start the signed-in components.
 */
public class Authentication implements StartupComponent {
    private static final String SIGNATURE = "signature";

    /** The requests that may go straight to the local server holding the file. */
    private static final Set<String> LOCAL_SERVER_APIS = new HashSet<String>(Arrays.asList("list", "get_info"));

    private static Log log = LogFactory.getLog("com.elrador.remote.Authentication");

    private static Authentication instance;

    private String user;
    private String password;

    public static synchronized Authentication getInstance() {
        if (instance == null) {
            instance = new Authentication();
        }
        return instance;
    }

    /**
     * Credentials for the next startup, for an automated run (/u and /p).
     */
    public synchronized void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Signs in once with the credentials handed over, then forgets them. No AUTHENTICATED: the
     * chain this runs in goes on to start the signed-in components itself.
     */
    public void startup() throws ComponentException {
        String u;
        String p;
        synchronized (this) {
            u = user;
            p = password;
            user = null;
            password = null;
        }
        if (u == null || p == null) {
            return;
        }
        try {
            signIn(u, p);
        } catch (RemoteServerException e) {
            throw new ComponentException("Sign-in failed for " + u, e);
        }
    }

    /**
     * Signs in against the service, stores the token and dispatches AUTHENTICATED. A wrong password throws
     * RemoteServerException, an unreachable service ServerOfflineException; neither dispatches an
     * event.
     */
    public void authenticate(String email, String password) throws RemoteServerException {
        signIn(email, password);
        AppEventManager.getManager().dispatchEvent(AppEventManager.Event.AUTHENTICATED);
    }

    private void signIn(String email, String password) throws RemoteServerException {
        Map<String, Object> answer = ServerAPI.getInstance().signIn(email, password);
        Object token = answer.get("auth_token");
        if (!(token instanceof String) || ((String) token).length() == 0) {
            throw new RemoteServerException("The sign-in answer holds no token");
        }
        Object secret = answer.get("auth_token_secret");
        UserSettings.setEmail(email);
        UserSettings.setAuthToken(AppSettings.getCurrentDomain(), (String) token);
        UserSettings.setUserAuthTokenSecret(secret == null ? "" : secret.toString());
        UserSettings.setVerified(Boolean.TRUE.equals(answer.get("verified")));
        UserSettings.save();
        log.info("signed in as " + email);

        try {
            Quota.updateQuota();
        } catch (RemoteServerException e) {
            log.warn("Could not get the quota: " + e.getMessage());
        }
    }

    public boolean isAuthenticated() {
        return getAuthToken().length() > 0;
    }

    public String getAuthToken() {
        return UserSettings.getAuthToken(AppSettings.getCurrentDomain());
    }

    /**
     * Called by UserSettings.clearAuthSettings after the token is cleared: drops what a sign-in
     * left besides the token.
     */
    public synchronized void resetAuthentication() {
        user = null;
        password = null;
        UserSettings.setUserAuthTokenSecret("");
        UserSettings.setVerified(false);
        UserSettings.save();
    }

    public static boolean shouldUseLocalServer(String apiName) {
        return apiName != null && LOCAL_SERVER_APIS.contains(apiName.toLowerCase());
    }

    /**
     * Puts api_key, token and server_id (unless present) into params, then a "signature"
     * parameter: the HMAC-SHA256 (hex), keyed with the account's token secret, of
     * "name=value&..." over all those parameters sorted by name, values in their String form.
     * checkSignature verifies it. Without a secret nothing is signed.
     */
    public void addSignature(String apiKey, String token, String serverId, String action,
            Map<String, Object> params) {
        if (apiKey != null) {
            params.put("api_key", apiKey);
        }
        if (token != null) {
            params.put("token", token);
        }
        if (serverId != null && !params.containsKey("server_id")) {
            params.put("server_id", serverId);
        }
        String signature = sign(params);
        if (signature != null) {
            params.put(SIGNATURE, signature);
        }
    }

    /**
     * True when params (a request's parameters, "signature" included) carry the signature that
     * addSignature makes for the other parameters.
     */
    public static boolean checkSignature(Map<String, String> params) {
        String given = params.get(SIGNATURE);
        String expected = sign(params);
        return given != null && expected != null && MessageDigest.isEqual(
                given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(Map<String, ?> params) {
        String secret = UserSettings.getUserAuthTokenSecret();
        if (StringUtils.isEmpty(secret)) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
            if (!SIGNATURE.equals(entry.getKey())) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secret).hmacHex(text.toString());
    }
}

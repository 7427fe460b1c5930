/*
 * Stores proxy configuration in prefs and caches per-URL proxy lookups from NativeHelper in a
 * synchronized map. getProxyInfo serves a cached ProxyInfo until its read count passes the
 * threshold, then drops it so the next call asks the native layer again. Changing the proxy mode
 * resets ServerAPI, and the password is kept Base64-encoded.
 */
package com.elrador.configuration;

import com.elrador.os.NativeHelper;
import com.elrador.remote.ServerAPI;
import com.elrador.util.Base64;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NetworkSettings extends Settings {
    private static Map<String, ProxyInfo> proxyInfoCache = Collections.synchronizedMap(new HashMap<String, ProxyInfo>());

    private static String proxySettingKey = "network.proxySetting";
    private static String proxyUsernameKey = "network.username";
    private static String proxyPassKey = "network.password";
    private static String proxyHostKey = "network.proxyHost";
    private static String proxyPortKey = "network.proxyPort";

    public enum ProxySetting {
        Depricated_None,
        Automatic,
        Manual;
        
        public static ProxySetting getProxySetting(int i) {
            // Maps a stored ordinal back to the enum; an index outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return values()[i];
        }
    }

    /**
     * @return a list of proxy server URLs in the form
     * proxy.example.com:8080.
     */
    public static String[] getProxyInfo(String queryURL) {
        ProxyInfo proxyInfo = proxyInfoCache.get(queryURL);
        String[] proxies = null;

        if (proxyInfo == null) {
            // The fresh lookup does not count as a read; only cached hits through getProxyUrls
            // raise the count.
            proxies = NativeHelper.getProxyInfo(queryURL);
            proxyInfo = new ProxyInfo(proxies);
            proxyInfoCache.put(queryURL, proxyInfo);
        } else {
            proxies = proxyInfo.getProxyUrls();
        }

        // Remove entry from cache once it's been accessed a few times.
        if (proxyInfo.expired()) {
            proxyInfoCache.remove(queryURL);
        }

        return proxies;
    }

    public static ProxySetting getProxySetting() {
        int settingNum = prefs.getInt(proxySettingKey, 0);
        // A stored 0, whether the default or the old Depricated_None, is read as Automatic.
        if (settingNum == ProxySetting.Depricated_None.ordinal()) {
            settingNum = ProxySetting.Automatic.ordinal();
        }
        
        return ProxySetting.getProxySetting(settingNum);
    }

    public static void setProxySetting(ProxySetting setting) {
        prefs.putInt(proxySettingKey, setting.ordinal());

        // this will possibly change the proxy so we should reset the current
        // connection
        ServerAPI.reset();
    }

    public static String getUsername() {
        return prefs.get(proxyUsernameKey, "");
    }

    public static void setUsername(String proxyUsername) {
        prefs.put(proxyUsernameKey, proxyUsername);
    }

    public static String getPassword() {
        // If decoding fails, the stored Base64 text is returned unchanged. Encoding and decoding
        // both use the platform default charset.
        String encodedPassword = prefs.get(proxyPassKey, "");

        if (!encodedPassword.equals("")) {
            try {
                encodedPassword = new String(Base64.decode(encodedPassword));
            } catch (IOException e) {
            }
        }

        return encodedPassword;
    }

    public static void setPassword(String proxyPassword) {
        proxyPassword = Base64.encodeBytes(proxyPassword.getBytes());
        prefs.put(proxyPassKey, proxyPassword);
    }

    public static String getProxyHost() {
        return prefs.get(proxyHostKey, "");
    }

    public static void setProxyHost(String proxyHost) {
        prefs.put(proxyHostKey, proxyHost);
    }

    public static int getProxyPort() {
        return prefs.getInt(proxyPortKey, 0);
    }

    public static void setProxyPort(int proxyPort) {
        prefs.putInt(proxyPortKey, proxyPort);
    }
}

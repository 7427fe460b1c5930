package com.elrador.util;

import com.elrador.configuration.AppSettings;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the addresses of the service's web pages and opens them in the user's browser.
 */
public class URLHelper {
    protected static Log log = LogFactory.getLog(URLHelper.class);

    private static final String BASE62_DIGITS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Writes a non-negative number in base 62, e.g. 61 gives "Z" and 62 gives "10".
     */
    public static String encode62(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder digits = new StringBuilder();
        while (value > 0) {
            digits.insert(0, BASE62_DIGITS.charAt((int) (value % 62)));
            value /= 62;
        }
        return digits.toString();
    }

    /**
     * The page's address on the current service domain. Secure pages use https, except in debug
     * mode, which never uses SSL.
     */
    public static String constructURL(String path, boolean secure) {
        String scheme = (secure && !AppSettings.isDebugMode()) ? "https://" : "http://";
        return scheme + AppSettings.getCurrentDomain() + path;
    }

    /**
     * The page's secure address, carrying the user's auth token so the page opens signed in.
     */
    public static String getPageWithLogin(String path) {
        String url = constructURL(path, true);
        String token = Authentication.getInstance().getAuthToken();
        if (token == null) {
            return url;
        }
        try {
            return url + (path.contains("?") ? "&" : "?") + "auth_token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    public static void launchPageWithLogin(String path) {
        launchURL(getPageWithLogin(path));
    }

    public static void launchPageWithoutLogin(String path) {
        launchURL(constructURL(path, false));
    }

    private static void launchURL(String url) {
        try {
            NativeHelper.runCommandWithoutWait(new String[] { "xdg-open", url });
        } catch (IOException e) {
            log.warn("Could not open a browser: " + e.getMessage());
        }
    }
}

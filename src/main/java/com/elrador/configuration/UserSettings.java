/*
 * Reads and writes the user's account data in the shared preferences node. Email, verified flag
 * and subscribe token are kept per domain under keys of the form user.<current domain>.<field>,
 * and auth tokens under user.<service>.token; the username and token secret are single global
 * keys. Setters change the node only in memory, and writes reach storage through save(), which
 * clearAuthSettings calls. Before clearing, the email is kept under user.lastEmail so that
 * sameUserAsLast can compare it with the next login.
 */
package com.elrador.configuration;

import com.elrador.remote.Authentication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class UserSettings extends Settings {
    protected static I18n i18n = I18nFactory.getI18n(UserSettings.class,
            "com.elrador.i18n.Messages");

    public static void clearAuthSettings() {
        // A blank email is not copied, so an earlier non-empty user.lastEmail survives a second
        // logout.
        if (getEmail() != null && getEmail().length() > 0) {
            prefs.put("user.lastEmail", getEmail());
        }
        setEmail("");
        // Only the token for the current domain is blanked; tokens stored for other services stay.
        setAuthToken(AppSettings.getCurrentDomain(), "");
        save();

        // Runs after save(), so the blanked email and token are already synced when authentication
        // is reset.
        Authentication.getInstance().resetAuthentication();
    }

    public static boolean sameUserAsLast() {
        // Once setEmail("") has run for this domain the per-domain key exists, so getEmail returns
        // "" rather than the legacy value.
        return getEmail().equals(prefs.get("user.lastEmail", ""));
    }

    public static String getEmail() {
        // we used to store email under just the key
        // "email" so we need to check for both now
        return prefs.get("user." + AppSettings.getCurrentDomain() + ".email",
                prefs.get("email", ""));
    }

    public static void setEmail(String email) {
        prefs
                .put("user." + AppSettings.getCurrentDomain() + ".email",
                        email);
    }

    public static String getUsername() {
        return prefs.get("user.name", null);
    }

    public static void setUsername(String username) {
        prefs.put("user.name", username);
    }

    public static String getAuthToken(String service) {
        return prefs.get("user." + service + ".token", "");
    }

    public static void setAuthToken(String service, String token) {
        prefs.put("user." + service + ".token", token);
    }

    public static String getUserAuthTokenSecret() {
        return prefs.get("user.auth_token_secret", null);
    }

    public static void setUserAuthTokenSecret(String token) {
        prefs.put("user.auth_token_secret", token);
    }

    public static boolean isVerified() {
        return prefs.getBoolean(
                "user." + AppSettings.getCurrentDomain() + ".verified", false);
    }

    public static void setVerified(boolean verified) {
        prefs.putBoolean("user." + AppSettings.getCurrentDomain() + ".verified",
                verified);
    }

    public static void writeUserFile() {
        File f = new File(AppSettings.getConfigDirectory(), "user");
        try {
            // false truncates the file, so it always holds just the current email; an IOException,
            // including one from close, is dropped.
            FileWriter out = new FileWriter(f, false); // don't Append
            try {
                out.write(getEmail());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // we have failed to write the file,
            // no further action.
        }
    }

    public static boolean needsToSubscribe() {
        // True exactly while a token is stored for the current domain.
        return (subscribeToken() != null);
    }

    public static String subscribeToken() {
        return prefs.get("user." + AppSettings.getCurrentDomain()
                + ".needsToSubscribe", null);
    }

    public static void setNeedsToSubscribe(String subscribeToken) {
        String prefName = "user." + AppSettings.getCurrentDomain()
                + ".needsToSubscribe";
        if (subscribeToken != null) {
            prefs.put(prefName, subscribeToken);
        } else {
            // Passing null removes the key, so subscribeToken returns null and needsToSubscribe
            // returns false.
            prefs.remove(prefName);
        }
    }
}

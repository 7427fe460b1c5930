/*
 * Keeps one Preferences node that every settings subclass shares through the protected static
 * prefs field, and adds helpers to flush or empty it and to hash a string. The node is chosen
 * once, when the class loads, and subclasses read and write their keys on it directly.
 */
package com.elrador.configuration;

import com.elrador.configuration.whitelabel.GeneralConfig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public abstract class Settings {
    protected static Preferences prefs;
    static {
        // the ZumoCast app keeps its preferences under its own named node
        if (AppSettings.isVirgaApp()) {
            // The virga app uses a fixed node under /com/elrador/ named by the white-label name;
            // otherwise the node follows this class's package, /com/elrador/configuration.
            prefs = Preferences.userRoot().node("/com/elrador/" + GeneralConfig.getName());
        } else {
            prefs = Preferences.userNodeForPackage(Settings.class);
        }
    }

    public static void save() {
        try {
            // sync pushes pending writes to the backing store; a BackingStoreException is
            // swallowed, so the caller learns nothing of a failure.
            prefs.sync();
        } catch (BackingStoreException e) {
        }
    }

    public static void clearPrefs() {
        try {
            // Preferences.clear removes only this node's keys, not those of child nodes.
            prefs.clear();
        } catch (BackingStoreException e) {
        }
    }

    protected static String getMD5(String password) {
        try {
            // We're not trying to keep the password here, just a
            // hash...
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes without a charset encodes with the platform default, so the hash of
            // non-ASCII text can differ between machines.
            digester.update(password.getBytes());
            // Signum 1 makes the digest read as a positive number; toString(16) does not pad, so a
            // digest whose first byte is zero gives fewer than 32 hex digits.
            return (new BigInteger(1, digester.digest())).toString(16);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}

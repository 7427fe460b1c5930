/*
 * Base for the actions that run when a notification is acted on. getCallback builds the subclass
 * for a CallbackType from string parameters, and each subclass turns itself back into a local HTTP
 * URL with getUrl, usually by adding its own parameters to baseUrl, so the URL parameters and the
 * Map constructors must use the same keys. execute runs the callback either through
 * ZumoUI.asyncExec or directly on the calling thread, as shouldUseUIThread decides.
 */
package com.elrador.callbacks;

import com.elrador.configuration.AppSettings;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class NotificationCallback extends SafeRunnable implements Serializable {
    private static final long serialVersionUID = 2L;

    /**
     * NewShare, Activity and any other type without a case fall to the default and get a
     * NullCallback.
     */
    public static NotificationCallback getCallback(CallbackType callbackType, Map<String, String> params) {
        switch (callbackType) {
            case RevealFile:
                return new RevealFileCallback(params);
            case OpenZDrive:
                return new OpenZDriveCallback(params);
            case OpenConsolePage:
                return new OpenConsolePageCallback(params);
            case OpenStatusPage:
                return new OpenStatusPageCallback(params);
            case OpenWebPage:
                return new OpenWebPageCallback(params);
            case StartUpdate:
                return new StartUpdateCallback();
            case OpenWizard:
                return new OpenWizardCallback();
            case ItunesImport:
                return new ItunesImportCallback();
            default:
                return  new NullCallback();
        }
    }

    public boolean shouldUseUIThread() {
        return true;
    }

    /**
     * Subclasses that return false from shouldUseUIThread have run() called directly on the
     * caller's thread.
     */
    public void execute() {
        if (shouldUseUIThread()) {
            ZumoUI.asyncExec(this);
        } else {
            run();
        }
    }

    @Override
    public abstract void safeRun();    

    public abstract String getUrl();

    public abstract String getDescription();

    public abstract CallbackType getCallbackType();


    /**
     * The value is the ordinal, so reordering or inserting constants changes the numbers written
     * into URLs that already exist; for example, OpenConsolePage is currently 4.
     */
    public static enum CallbackType {
        RevealFile,
        OpenZDrive,
        NewShare,
        Activity,
        OpenConsolePage,
        OpenStatusPage,
        StartUpdate,
        OpenWebPage,
        OpenWizard,
        ItunesImport;

        public int getValue() {
            return this.ordinal();
        }

        /**
         * Returns null for a number with no constant, such as -1 or 10.
         */
        public static CallbackType getCallback(int value) {
            for (CallbackType callback : CallbackType.values()) {
                if (callback.getValue() == value) {
                    return callback;
                }
            }
            return null;
        }
    }

    /**
     * The query already starts with "?action=...", so each parameter from urlParameter is added
     * with a leading "&".
     */
    protected String baseUrl(){
        return "http://127.0.0.1:" + AppSettings.getServerPort("http") + "/actions?action=notificationCallback" +
                urlParameter("callbackType", getCallbackType().getValue() + "");
    }

    protected String urlParameter(String key, Object value){
        try {
            // A null value yields an empty string, so that parameter is left out of the URL.
            if (value == null) return "";
            return "&" + key + "=" + URLEncoder.encode(value.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        } 
    }
}

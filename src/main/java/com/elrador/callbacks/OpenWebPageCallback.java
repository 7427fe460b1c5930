/*
 * Gives a notification whose click opens a page in the system's default program for it. The target
 * is carried through the URL: getUrl writes it under "url", and the Map constructor reads that
 * same key back when the callback is rebuilt.
 */
package com.elrador.callbacks;

import java.util.Map;

import org.eclipse.swt.program.Program;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Opens a web page in the user's browser. The URL travels in the "url" parameter.
 */
public class OpenWebPageCallback extends NotificationCallback {
    protected static I18n i18n = I18nFactory.getI18n(OpenWebPageCallback.class, "com.elrador.i18n.Messages");

    private static final long serialVersionUID = 5153279137615442371L;

    private String launchUrl;

    public OpenWebPageCallback() {
    }

    protected OpenWebPageCallback(Map<String, String> params) {
        // A missing "url" parameter leaves launchUrl null, and safeRun then does nothing.
        this();
        setLaunchUrl(params.get("url"));
    }

    public void setLaunchUrl(String launchUrl) {
        this.launchUrl = launchUrl;
    }

    @Override
    public String getUrl() {
        // The key here must stay "url", because the Map constructor reads that key when the
        // callback is rebuilt from this URL.
        return baseUrl() + urlParameter("url", launchUrl);
    }

    @Override
    public String getDescription() {
        return i18n.tr("Web page was opened.");
    }

    @Override
    public void safeRun() {
        if (launchUrl != null) {
            // SWT's Program.launch hands the string to the operating system, which opens it with
            // the program registered for it.
            Program.launch(launchUrl);
        }
    }

    @Override
    public NotificationCallback.CallbackType getCallbackType() {
        return NotificationCallback.CallbackType.OpenWebPage;
    }
}

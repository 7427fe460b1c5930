package com.elrador.db;

import com.elrador.configuration.MiscSettings;
import com.elrador.io.ProgressDispatcher;

import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Means to run just one time migrations in the virga app.
 * To use extend this class and implement safeRun().
 */
public abstract class CodeMigrator extends ProgressDispatcher implements
        Runnable {

    protected static I18n i18n = I18nFactory.getI18n(CodeMigrator.class,
            "com.elrador.i18n.Messages");

    /**
     * Override this method to perform the actual code migration - if this throws
     * an Exception MiscSettings.hasCriticalErrors() will return true.
     */
    public abstract void safeRun();

    /**
     * return a title for the migration
     */
    public String getMigrationTitle() {
        return i18n.tr("Applying configuration changes...");
    }

    /**
     * Do not overwrite this method, thus run() is safe to use, otherwise error
     * states can't be correctly set
     */
    public void run() {
        try {
            // Any Exception from safeRun is logged and sets the critical-error flag instead of
            // leaving the thread. Errors are not caught.
            safeRun();
        } catch (Exception e) {
            // Logged under the SafeRunnable category name, not this class.
            LogFactory.getLog("com.elrador.util.SafeRunnable").error(
                    "Exception in autolog runnable", e);
            MiscSettings.setHasCriticalErrors(true);
        }
    }
}

/*
 * Reads and writes user interface choices in the shared prefs, each under its own "ui." key.
 * Getters fall back to a default when nothing is stored: five of the six boolean getters default
 * to false, the upsell timing values to -1 and its texts to "". No setter here calls save().
 * Per-account flags put a hash of the email into the key, so each account keeps its own flag.
 */
package com.elrador.configuration;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.notification.NotificationType;

/**
 * User interface choices kept in prefs under "ui.". Per-account flags are keyed by the MD5 of the
 * email, so long addresses stay within the prefs key limit.
 */
public class UISettings extends Settings {

    /**
     * Null means the system locale.
     */
    public static String getLanguage() {
        // Stays null until a language is stored, because prefs only returns its default when the
        // key is absent.
        return prefs.get("ui.language", null);
    }

    public static boolean getShowWizardOnStartup() {
        // Until the user chooses, the whitelabel GeneralConfig default decides whether the wizard
        // appears.
        return prefs.getBoolean("ui.showWizardOnStartup", GeneralConfig.getShowWizardOnStartup());
    }

    public static void setShowWizardOnStartup(boolean show) {
        prefs.putBoolean("ui.showWizardOnStartup", show);
    }

    public static void setShowWizardOnOpen(boolean show) {
        prefs.putBoolean("ui.showWizardOnOpen", show);
    }

    public static void setShowTrayWizard(boolean show) {
        prefs.putBoolean("ui.showTrayWizard", show);
    }

    public static boolean getWizardRun(String email) {
        // The same email always gives the same key, so an account finds its flag again on later
        // runs, and two different emails get separate flags.
        return prefs.getBoolean("ui.wizardRun." + getMD5(email), false);
    }

    public static void setWizardRun(String email) {
        // This only ever stores true, and nothing in this class clears it.
        prefs.putBoolean("ui.wizardRun." + getMD5(email), true);
    }

    public static boolean getMediaMoverRun(String email) {
        // Kept per account in the same way as the wizard flag.
        return prefs.getBoolean("ui.mediaMoverRun." + getMD5(email), false);
    }

    public static void setMediaMoverRun(String email) {
        prefs.putBoolean("ui.mediaMoverRun." + getMD5(email), true);
    }

    public static boolean getDontBother(NotificationType type) {
        // The key ends in the type's string form, so each notification type is silenced on its
        // own, and a change to that string loses the stored choice.
        return prefs.getBoolean("ui.dontBother." + type, false);
    }

    public static void setDontBother(NotificationType type, boolean dontBother) {
        // Unlike the per-account flags, this one can be turned back off.
        prefs.putBoolean("ui.dontBother." + type, dontBother);
    }

    public static boolean shouldUseBlackIcon() {
        return prefs.getBoolean("ui.useBlackIcon", false);
    }

    public static void setUseBlackIcon(boolean useBlackIcon) {
        prefs.putBoolean("ui.useBlackIcon", useBlackIcon);
    }

    public static boolean shouldShowInDock() {
        return prefs.getBoolean("ui.showInDock", false);
    }

    public static void setShowInDock(boolean showInDock) {
        prefs.putBoolean("ui.showInDock", showInDock);
    }

    public static void setFirstUploadNotificationShown() {
        // Both first-upload flags are only ever set to true.
        prefs.putBoolean("ui.firstUploadNotificationShown", true);
    }

    public static void setFirstUploadFinishedNotificationShown() {
        prefs.putBoolean("ui.firstUploadFinishedNotificationShown", true);
    }

    /**
     * The upsell notification: -1 (and an empty title or message) turns it off.
     */
    public static long getFrequencyNotification() {
        return prefs.getLong("ui.frequencyNotification", -1);
    }

    public static void setFrequencyNotification(long frequency) {
        prefs.putLong("ui.frequencyNotification", frequency);
    }

    public static long getNextNotification() {
        // Stored apart from the frequency, and -1 is its default as well.
        return prefs.getLong("ui.nextNotification", -1);
    }

    public static void setNextNotification(long next) {
        prefs.putLong("ui.nextNotification", next);
    }

    public static String getNotificationTitle() {
        return prefs.get("ui.notificationTitle", "");
    }

    public static void setNotificationTitle(String title) {
        // Title and message are stored independently, so each must be set for the upsell to carry
        // both.
        prefs.put("ui.notificationTitle", title);
    }

    public static String getNotifcationMessage() {
        return prefs.get("ui.notificationMessage", "");
    }

    public static void setNotifcationMessage(String message) {
        prefs.put("ui.notificationMessage", message);
    }
}

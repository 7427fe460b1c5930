package com.elrador.notification;

/**
 * Kinds of notification the user can turn off (UISettings.setDontBother).
 */
public enum NotificationType {
    Stream,
    FilesChanged,
    MediaChanged,
    Notification;
}

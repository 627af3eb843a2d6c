package com.lorvirix.cortex.notifications;

/**
 * The kind of object a notification's context points to (its "object" name).
 */
public enum NotificationContext {
    NotSpecified,
    Account,
    Post,
    Comment,
    Connection;

    public static NotificationContext fromString(String objectName) {
        for (NotificationContext value : values()) {
            if (value != NotSpecified && value.name().equalsIgnoreCase(objectName)) {
                return value;
            }
        }
        return NotSpecified;
    }
}

package com.lorvirix.cortex.notifications;

/**
 * What a notification is about; the server names the type by its lowercase name.
 */
public enum NotificationType {
    NotSpecified,
    Post,
    Comment,
    Connection;

    public static NotificationType fromString(String type) {
        for (NotificationType value : values()) {
            if (value != NotSpecified && value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return NotSpecified;
    }
}

/*
 * Declares three task constants for notification, friends and location updates.
 */
package com.solnonex.enums;

public enum  ETask {
    NotificationUpdate,
    FriendsUpdate,
    LocationUpdate,
}

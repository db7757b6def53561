/*
 * Lists notification kinds. The codecs store a constant's name as the notification type.
 */
package com.solnonex.enums;

public enum ENotification {
    CONFIRMED_FRIEND_REQUEST,
    DELETED_FRIEND,
    ADD_FRIEND_REQUEST;
}

/*
 * Declares the two notification event constants, CONFIRM and DECLINE.
 */
package com.solnonex.enums;

public enum ENotificationEvent {
    CONFIRM,
    DECLINE;
}

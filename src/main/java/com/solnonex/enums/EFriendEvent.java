/*
 * Declares the friend event kinds as plain constants.
 */
package com.solnonex.enums;

public enum EFriendEvent {
    DELETE,
    SWITCH_UPDATE,
    SPOT_ON_MAP,
}

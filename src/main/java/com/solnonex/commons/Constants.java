/*
 * Groups shared values: names prefixed for Firebase tables, shared-preference keys, intent action
 * and extra keys, a permission request code and an update interval.
 */
package com.solnonex.commons;

/**
 * a collection of static and final values used throughout the application
 */
public class Constants {
    private Constants() {
    }

    /**
     * This field is not final, like the two other non-final fields here, so any code can reassign
     * it at runtime.
     */
    public static long GPS_UPDATE_MSSECONDS_INTERVAL = 10000;
    public static String OWNER_PROFILE_ENV_NAME = "OWNER_PROFILE_ENV_NAME";

    public static final String FIREBASE_USER_TABLE = "users";
    public static final String FIREBASE_FRIENDS_LIST_TABLE = "my-friends-list";
    public static final String FIREBASE_USERS_LOCATION_TABLE = "my-friends-locations";
    public static final String FIREBASE_USERS_PERSONAL_LOCATION_TABLE = "users-personal-location";
    public static final String FIREBASE_NOTIFICATIONS_TABLE = "notifications";
    /**
     * NotificationUtils uses this and the next value as the Intent actions of the Confirm and
     * Ignore notification buttons.
     */
    public static final String ACTION_CONFIRM_FRIEND_REQUEST = "configrm friend request";
    public static final String ACTION_DISMISS_NOTIFICATION = "dismiss notification";

    public static String OWNER_LOCATION_SHARED_PREF = "UID_FIREBASE_SHARED_PREF";

    public static final String OWNER_SHARED_PREF = "owner-profile";
    public static final String ACTION_START_LISTENING = "ACTION_START_LISTENING";

    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    public static final String FACEBOOK_GRAPH = "https://graph.facebook.com/";

    /**
     * Bundle key under which NotificationUtils stores the NotificationCodec parcelable for those
     * buttons.
     */
    public static final String FRIEND_NOTIFICATION_PUTEXTRA_KEYNAME = "FRIEND_NOTIFICATION_PUTEXTRA_KEYNAME";
    public static final String FRIEND_NOTIFICATION_PUTEXTRA_ACTION_KEYNAME = "FRIEND_NOTIFICATION_PUTEXTRA_ACTION_KEYNAME";
}

/*
 * Holds the custom C2D message permission name as a constant.
 */
package com.solnonex.activities;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.apps.example.friendlocation.permission.C2D_MESSAGE";
    }
}

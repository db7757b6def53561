/*
 * Defines user tiers. Each constant holds a display label that toString returns and equalsName
 * matches exactly; UserCodec defaults to COMMUNITY.
 */
package com.solnonex.enums;

public enum EUserType {

    ADMIN("Admin User"),
    COMMUNITY("Free Community User"),
    PREMIUM("Premium User");

    private final String name;

    EUserType(String name)
    {
        this.name =name;
    }

    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }
}

/*
 * Defines the states of an add-friend button. Each constant holds the label that toString returns
 * and that equalsName compares exactly.
 */
package com.solnonex.enums;

public enum EAddButtonStatus {
    Add("Add"),
    AlreadyMyFriend("Added"),
    Sent("Cancel"),
    Me("Me"),
    Pending("Pending");
    private final String name;

    EAddButtonStatus(String name)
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

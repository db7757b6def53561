/*
 * Models a user by facebookId, firebaseId, full name, tier and two update-sharing flags, and maps
 * the user to a users-table row. A user can be built from a notification's sender or copied from
 * another UserCodec. Equality depends on facebookId alone.
 */
package com.solnonex.firebase.codecs;

import android.content.ContentValues;

import com.solnonex.enums.EUserType;
import com.solnonex.interfaces.ICodecs;
import com.solnonex.schemas.UsersSchema;
import com.google.firebase.database.Exclude;

public class UserCodec implements ICodecs {

    private String firebaseId;
    private String facebookId;
    private String fullName;
    /**
     * Defaults to COMMUNITY, and getUserType restores that value if null was set.
     */
    private EUserType userType = EUserType.COMMUNITY;
    /**
     * Both sharing flags start as true for every new instance.
     */
    private boolean isFriendUpdatingMe = true;
    private boolean isMeUpdatingFriend = true;

    /**
     * Copies only the sender's ids and name. The tier and both flags keep their defaults.
     */
    public UserCodec(NotificationCodec notificationCodec)
    {
        setFacebookId(notificationCodec.getFacebookId());
        setFirebaseId(notificationCodec.getFirebaseId());
        setFullName(notificationCodec.getFullname());
    }
    /**
     * Copies the identity and the tier but not the two flags, which go back to true in the copy.
     */
    public UserCodec(UserCodec userCodec)
    {
        setFullName(userCodec.getFullName());
        setFacebookId(userCodec.getFacebookId());
        setFirebaseId(userCodec.getFirebaseId());
        setUserType(userCodec.getUserType());
    }

    /**
     * Replaces a null tier with COMMUNITY when read, so this getter never returns null.
     */
    public EUserType getUserType() {
        if (userType == null)
        {
            setUserType(EUserType.COMMUNITY);
        }
        return userType;
    }

    public boolean isFriendUpdatingMe() {
        return isFriendUpdatingMe;
    }

    public void setFriendUpdatingMe(boolean friendUpdatingMe) {
        isFriendUpdatingMe = friendUpdatingMe;
    }

    public boolean isMeUpdatingFriend() {
        return isMeUpdatingFriend;
    }

    public void setMeUpdatingFriend(boolean meUpdatingFriend) {
        isMeUpdatingFriend = meUpdatingFriend;
    }

    public void setUserType(EUserType userType) {
        this.userType = userType;
    }

    public UserCodec() {}

    /**
     * Takes facebookId before firebaseId and assigns the fields directly.
     */
    public UserCodec(String facebookId, String firebaseId, String fullName) {
        this.firebaseId = firebaseId;
        this.facebookId = facebookId;
        this.fullName = fullName;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * The tier is not part of the row. The two flags are stored as Boolean values.
     */
    @Override
    @Exclude
    public ContentValues getSchemaContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(UsersSchema.UserEntry.COLUMN_USER_FB_ID, getFacebookId());
        contentValues.put(UsersSchema.UserEntry.COLUMN_USER_FIREBASE_ID, getFirebaseId());
        contentValues.put(UsersSchema.UserEntry.COLUMN_USER_FULL_NAME, getFullName());
        contentValues.put(UsersSchema.UserEntry.COLUMN_IS_FRIEND_UPDATES_ME_NAME, Boolean.valueOf(isFriendUpdatingMe()));
        contentValues.put(UsersSchema.UserEntry.COLUMN_IS_ME_UPDATES_FRIEND_NAME, Boolean.valueOf(isMeUpdatingFriend()));
        return contentValues;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        // For objects of other types this falls back to Object identity, which is false for a
        // different object.
        if (!UserCodec.class.isInstance(obj))
        {
            return super.equals(obj);
        }
        UserCodec userCodec = (UserCodec)obj;

        // Users are equal by Facebook id alone.
        return (getFacebookId() == null && userCodec.getFacebookId() == null || userCodec.getFacebookId() != null && userCodec.getFacebookId().equals(getFacebookId()));
    }
}

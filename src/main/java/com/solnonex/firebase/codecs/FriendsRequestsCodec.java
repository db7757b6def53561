/*
 * Holds one friend request from one facebookId to another and turns it into a row for the
 * sent-requests table. The request type is fixed to ADD_FRIEND_REQUEST. The timestamp defaults to
 * the object's creation time and is written through Utils.epochToDateString. Equality compares
 * only the sender and receiver ids, so two requests for the same pair made at different times are
 * equal. getToUser fills in a minimal receiver user from the receiver id when none was set.
 */
package com.solnonex.firebase.codecs;

import android.content.ContentValues;

import com.solnonex.commons.Utils;
import com.solnonex.enums.ENotification;
import com.solnonex.interfaces.ICodecs;
import com.solnonex.schemas.SentFriendsRequestsSchema;
import com.google.firebase.database.Exclude;

import java.util.Optional;

public class FriendsRequestsCodec implements ICodecs {
    private String fromFacebookId;
    private String toFacebookId;
    /**
     * Defaults to the moment the object is built, until setTimestamp replaces it.
     */
    private long timestamp = System.currentTimeMillis();
    private UserCodec toUser;

    /**
     * No-argument constructor, the form Firebase's data mapper needs to create objects before
     * calling the setters.
     */
    public FriendsRequestsCodec(){}
    public FriendsRequestsCodec(String fromFacebookId, String toFacebookId, UserCodec toUser)
    {
        setFromFacebookId(fromFacebookId);
        setToFacebookId(toFacebookId);
        setToUser(toUser);
    }

    public void setToUser(UserCodec toUser) {
        this.toUser = toUser;
    }

    public String getFromFacebookId() {
        return fromFacebookId;
    }

    public void setFromFacebookId(String fromFacebookId) {
        this.fromFacebookId = fromFacebookId;
    }

    public String getToFacebookId() {
        return toFacebookId;
    }

    public void setToFacebookId(String toFacebookId) {
        this.toFacebookId = toFacebookId;
    }

    /**
     * The type is always ADD_FRIEND_REQUEST. There is no field behind it, so it cannot differ
     * between requests.
     */
    public ENotification getRequestType() // all requests are notifications
    {
        return ENotification.ADD_FRIEND_REQUEST;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Exclude keeps this out of Firebase mapping. The type is stored as the enum constant's name
     * and the time as a date string.
     */
    @Override
    @Exclude
    public ContentValues getSchemaContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SentFriendsRequestsSchema.SentFriendsRequestsEntry.COLUMN_NOTIFICATION_FROM_FACEBOOK_ID, this.getFromFacebookId());
        contentValues.put(SentFriendsRequestsSchema.SentFriendsRequestsEntry.COLUMN_NOTIFICATION_TO_FACEBOOK_ID, this.getToFacebookId());
        contentValues.put(SentFriendsRequestsSchema.SentFriendsRequestsEntry.COLUMN_NOTIFICATION_TYPE, getRequestType().toString());
        contentValues.put(SentFriendsRequestsSchema.SentFriendsRequestsEntry.COLUMN_TIMESTAMP, Utils.epochToDateString(this.getTimestamp()));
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
        if (!FriendsRequestsCodec.class.isInstance(obj))
        {
            return super.equals(obj);
        }
        FriendsRequestsCodec friendsRequestsCodec = (FriendsRequestsCodec)obj;

        // Equal when both the sender ids and the receiver ids match, null matching only null.
        return (getFromFacebookId() == null && friendsRequestsCodec.getFromFacebookId() == null || friendsRequestsCodec.getFromFacebookId() != null && friendsRequestsCodec.getFromFacebookId().equals(getFromFacebookId()))
               && (getToFacebookId() == null && friendsRequestsCodec.getToFacebookId() == null || friendsRequestsCodec.getToFacebookId() != null && friendsRequestsCodec.getToFacebookId().equals(getToFacebookId()));
    }

    /**
     * Never returns an empty Optional. When no receiver was set, it creates a UserCodec carrying
     * only toFacebookId and caches it in toUser, so later calls return that same object. Changing
     * toFacebookId afterwards does not update the cached user.
     */
    public Optional<UserCodec> getToUser() {
        if (toUser == null)
        {
            toUser = new UserCodec();
            toUser.setFacebookId(getToFacebookId());
        }
        return Optional.of(toUser);
    }
}

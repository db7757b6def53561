/*
 * Carries one notification from a sender to a receiver and moves it between Firebase, the local
 * notifications table and Android parcels. getId rebuilds a composite key from the sender id,
 * receiver id and request type on every call. As a result, equals, generateWhereQuery and the
 * stored row all key on those three values. getSchemaContentValues writes the row marked unread,
 * and generateWhereQuery selects that same row by id. generateRequestRecordNotification derives
 * the matching FriendsRequestsCodec for the same sender and receiver.
 */
package com.solnonex.firebase.codecs;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solnonex.commons.Utils;
import com.solnonex.enums.ENotification;
import com.solnonex.interfaces.ICodecs;
import com.solnonex.interfaces.IProfile;
import com.solnonex.schemas.NotificationsSchema;
import com.google.firebase.database.Exclude;

public class NotificationCodec implements ICodecs, IProfile {

    /**
     * Overwritten by getId on every call, so a value passed to setId is not what getId later
     * returns.
     */
    private String id;
    private String facebookId;
    private String fullname;
    private String receiverFacebookId;
    private ENotification requestType; // ENUM confirm /delete/request
    private long timestamp = System.currentTimeMillis();
    /**
     * The accessors carry Exclude, so this flag stays local and is not written to Firebase.
     */
    private boolean deletedFromFirebase = false;
    private String firebaseId;

    public NotificationCodec() {}

    /**
     * Reads the fields in the same order writeToParcel writes them; the timestamp is not carried,
     * so after a round trip it is reset.
     */
    private NotificationCodec(Parcel in) {
        setFacebookId(in.readString());
        setFullname(in.readString());
        setFirebaseId(in.readString());
        setReceiverFacebookId(in.readString());
        setRequestType((ENotification) in.readSerializable());
    }

    /**
     * Lets Android rebuild instances from a parcel through the private Parcel constructor.
     */
    @Exclude
    public static final Parcelable.Creator<NotificationCodec> CREATOR = new Parcelable.Creator<NotificationCodec>() {
        @Override
        public NotificationCodec createFromParcel(Parcel parcel) {
            return new NotificationCodec(parcel);
        }
        @Override
        public NotificationCodec[] newArray(int i) {
            return new NotificationCodec[i];
        }
    };

    /**
     * No file descriptors are written to the parcel, so the content flags are zero.
     */
    @Override
    @Exclude
    public int describeContents() {
        return 0;
    }


    /**
     * The arguments come in a different order from the fields: sender id, receiver id, firebaseId,
     * full name, then type.
     */
    public NotificationCodec(String fbId, String fbIdReceiver, String firebaseId, String fullName, ENotification requestType) {
        setFacebookId(fbId);
        setFullname(fullName);
        setFirebaseId(firebaseId);
        setReceiverFacebookId(fbIdReceiver);
        setRequestType(requestType);
    }

    public String getFacebookId() {
        return this.facebookId;
    }

    public String getFullname() {
        return this.fullname;
    }

    public ENotification getRequestType() {
        return this.requestType;
    }

    /**
     * Example: sender 10, receiver 20 and ADD_FRIEND_REQUEST give 10-20-ADD_FRIEND_REQUEST. A null
     * part becomes the text null instead of failing.
     */
    public String getId() {
        // facebook_id, receiver facebook_id, enum request type
        this.id = getFacebookId() + "-" + getReceiverFacebookId() + "-" + getRequestType();
        return id;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }


    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReceiverFacebookId() {
        return receiverFacebookId;
    }

    public void setReceiverFacebookId(String receiverFacebookId) {
        this.receiverFacebookId = receiverFacebookId;
    }

    public void setRequestType(ENotification requestType) {
        this.requestType = requestType;
    }

    @Override
    @Exclude
    public ContentValues getSchemaContentValues() {
        ContentValues contentValues = new ContentValues();
        // The id column gets the composite key, which generateWhereQuery later matches.
        contentValues.put(NotificationsSchema.NotificationEntry.COLUMN_NOTIFICATION_ID, this.getId());
        contentValues.put(NotificationsSchema.NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FACEBOOK_ID, this.getFacebookId());

        // New rows are stored as unread, with the value 0.
        contentValues.put(NotificationsSchema.NotificationEntry.COLUMN_NOTIFICATION_READ, 0);
        contentValues.put(NotificationsSchema.NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FULLNAME, this.getFullname());
        contentValues.put(NotificationsSchema.NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FIREBASE_ID, this.getFirebaseId());
        contentValues.put(NotificationsSchema.NotificationEntry.COLUMN_NOTIFICATION_RECEIVER_USER_FACEBOOK_ID, this.getReceiverFacebookId());
        // requestType must be set before this call, since toString is called on it.
        contentValues.put(NotificationsSchema.NotificationEntry.COLUMN_NOTIFICATION_TYPE, this.getRequestType().toString());
        contentValues.put(NotificationsSchema.NotificationEntry.COLUMN_TIMESTAMP, Utils.epochToDateString(this.getTimestamp()));

        return contentValues;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    /**
     * Produces the id column name, an equals sign and the quoted id, for example
     * ='10-20-ADD_FRIEND_REQUEST'. appendEscapedSQLString wraps the id in single quotes and
     * doubles any quote inside it.
     */
    public String generateWhereQuery() {
        StringBuilder whereQuery = new StringBuilder().append(NotificationsSchema.NotificationEntry.COLUMN_NOTIFICATION_ID).append("=");
        DatabaseUtils.appendEscapedSQLString(whereQuery, this.getId());
        return whereQuery.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        // For objects of other types this falls back to Object identity, which is false for a
        // different object.
        if (!NotificationCodec.class.isInstance(obj))
        {
            return super.equals(obj);
        }
        NotificationCodec notificationCodec = (NotificationCodec)obj;

        // Compares composite ids. Two notifications with the same sender, receiver and type are
        // equal whatever their name, firebaseId or timestamp.
        return (getId() == null && notificationCodec.getId() == null) || ((notificationCodec.getId()!= null) && notificationCodec.getId().equals(getId()));

    }

    /**
     * Copies only the two ids. The new request keeps its own creation timestamp and builds its
     * receiver user on demand through getToUser.
     */
    public FriendsRequestsCodec generateRequestRecordNotification() {
        FriendsRequestsCodec friendsRequestsCodec = new FriendsRequestsCodec();
        friendsRequestsCodec.setToFacebookId(this.getReceiverFacebookId());
        friendsRequestsCodec.setFromFacebookId(this.getFacebookId());
        return friendsRequestsCodec;
    }

    /**
     * The order must match the Parcel constructor: four strings, then the type as a Serializable.
     * Adding a field means changing both places.
     */
    @Override
    @Exclude
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(getFacebookId());
        parcel.writeString(getFullname());
        parcel.writeString(getFirebaseId());
        parcel.writeString(getReceiverFacebookId());
        parcel.writeSerializable(getRequestType());
    }

    /**
     * Debug text that joins the two ids with no separator, for example fbID:10firebaseabc.
     */
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("fbID:").append(getFacebookId()).append("firebase").append(getFirebaseId());
        return stringBuilder.toString();
    }

    @Exclude
    public boolean isDeletedFromFirebase() {
        return deletedFromFirebase;
    }
    /**
     * This setter shares the getter's name and sets the local deleted flag.
     */
    @Exclude
    public void isDeletedFromFirebase(boolean newValue) {
        deletedFromFirebase = newValue;
    }
}

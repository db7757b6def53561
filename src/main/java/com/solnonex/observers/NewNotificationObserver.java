/*
 * Handles notifications that arrive for the owner. onAdded ignores any notification already in the
 * local table. A confirmation adds the sender as a friend in Firebase and publishes it to the
 * UserCodec subject, and a deletion withdraws the sender from that subject. Both kinds clear the
 * matching request in the FriendsRequestsCodec subject and remove the Firebase notification. Every
 * new notification, whichever branch it took, is then stored locally and the badge count is
 * refreshed. onDeleted undoes the local and remote copies.
 */
package com.solnonex.observers;

import android.app.Activity;
import android.util.Log;

import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.api.SubjectsLib;
import com.solnonex.commons.NotificationUtils;
import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.FriendsRequestsCodec;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.profiles.OwnerProfile;
import com.solnonex.schemas.NotificationsSchema;

import java.util.ArrayList;

public class NewNotificationObserver implements IObserver<NotificationCodec> {
    private Activity context;
    private OwnerProfile ownerProfileCached;

    public NewNotificationObserver(Activity context) {
        setContext(context);
    }

    @Override
    public void onAdded(NotificationCodec codec) {
        Log.d(getClass().getName(), "new notifciation recrived " + codec.getId());
        // The codec itself is the query filter, and a non-empty result marks it as a duplicate, so
        // delivering the same notification twice has no second effect.
        ArrayList<NotificationCodec> recordsList = SQLDatabaseApi.readQueryData(NotificationsSchema.class, context, codec);
        if (recordsList != null && recordsList.size() > 0) {
            Log.e(getClass().getName(), "This new notification is already in the database - will do nothing " + codec.getId());
            return ;
        }
        if (codec.getRequestType() == ENotification.CONFIRMED_FRIEND_REQUEST) {
            Log.d(getClass().getName(), "will process confirm notification for notification " + codec.getId());

            // The new friend is built from the sender fields of the notification: Firebase id,
            // Facebook id and full name.
            UserCodec userCodec = new UserCodec();
            userCodec.setFirebaseId(codec.getFirebaseId());
            userCodec.setFacebookId(codec.getFacebookId());
            userCodec.setFullName(codec.getFullname());
            FirebaseApi.getInstance().addToMyFriendsList(userCodec, getOwnerProfile());
            Log.d(getClass().getName(), "Add new user " + userCodec.getFullName());
            SubjectsLib.getInstance().get(UserCodec.class).addCodec(userCodec);


            // generateRequestRecordNotification turns the notification into the request record to
            // withdraw from the requests subject.
            SubjectsLib.getInstance().get(FriendsRequestsCodec.class).deleteCodec(codec.generateRequestRecordNotification());
            // This local delete comes before the insert below, which runs after either branch, so
            // the confirmation still ends up stored.
            SQLDatabaseApi.delete(NotificationsSchema.class, context, codec);
            FirebaseApi.getInstance().removeNotification(codec.getId(), getOwnerProfile().getFirebaseId());

        } else if (codec.getRequestType() == ENotification.DELETED_FRIEND) {
            Log.d(getClass().getName(), "will process delete notification for notification " + codec.getId());

            // Here the user is built with the three-argument constructor from the same sender
            // fields.
            UserCodec userCodec = new UserCodec(codec.getFacebookId(), codec.getFirebaseId(), codec.getFullname());
            Log.d(getClass().getName(), "recieved deletion notification f user " + userCodec.getFullName());
            SubjectsLib.getInstance().get(UserCodec.class).deleteCodec(userCodec);

            SubjectsLib.getInstance().get(FriendsRequestsCodec.class).deleteCodec(codec.generateRequestRecordNotification());
            FirebaseApi.getInstance().removeNotification(codec.getId(), getOwnerProfile().getFirebaseId());

        }
        // This runs for every notification that was not a duplicate, including those of other
        // types, which get no other handling.
        SQLDatabaseApi.insertToDatabase(NotificationsSchema.class, codec.getSchemaContentValues(), context);
        // The long count is cast to int for the badge, so the badge always shows the current table
        // size.
        NotificationUtils.showBadge((int) SQLDatabaseApi.countRecords(NotificationsSchema.class, context), context);

        Log.d(getClass().getName(), "will delete the notifiacation from the firebase");

    }

    @Override
    public void onDeleted(NotificationCodec codec) {
        // The local row, the Firebase copy and the badge are updated in that order.
        SQLDatabaseApi.delete(NotificationsSchema.class, context, codec);
        FirebaseApi.getInstance().removeNotification(codec.getId(), getOwnerProfile().getFirebaseId());

        NotificationUtils.showBadge((int) SQLDatabaseApi.countRecords(NotificationsSchema.class, context), context);

        // Shown system notifications are cleared only when the codec is marked as deleted from
        // Firebase.
        if (codec.isDeletedFromFirebase()) {
            NotificationUtils.clearAllNotifications(context);
        }
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    /**
     * The profile is loaded on first use and then cached, so later changes to the stored profile
     * are not seen by this instance.
     */
    public OwnerProfile getOwnerProfile() {
        if (ownerProfileCached == null) {
            ownerProfileCached = MetadataManager.getOwnerProfile(context);
        }
        return ownerProfileCached;
    }
}

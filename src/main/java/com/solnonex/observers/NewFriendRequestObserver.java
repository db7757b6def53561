/*
 * Reacts to friend requests that the owner sends or cancels. On an addition it sends the request
 * through Firebase, shares the owner's location with the target, and records the request in the
 * local sent-requests table. On a deletion it removes the local record and asks Firebase to remove
 * the matching notification from the target user. It reads the owner's profile and location from
 * MetadataManager through the stored Context.
 */
package com.solnonex.observers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.FriendsRequestsCodec;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.profiles.OwnerProfile;
import com.solnonex.schemas.SentFriendsRequestsSchema;

import java.util.Optional;

public class NewFriendRequestObserver implements IObserver<FriendsRequestsCodec> {
    private Context context;

    public NewFriendRequestObserver(Context context) {
        setContext(context);
    }

    @Override
    public void onAdded(FriendsRequestsCodec codec) {
        // Send a friend request notification from me to the given user and record it locally
        Optional<UserCodec> optionalUserCodec = codec.getToUser();
        // When the codec has no target user, a bare UserCodec holding only the Facebook id is
        // used. Its full name is then unset, which affects the failure toast.
        UserCodec userCodec = optionalUserCodec.orElseGet(() -> {
            UserCodec userCodecLocal = new UserCodec();
            userCodecLocal.setFacebookId(codec.getToFacebookId());
            return userCodecLocal;
        });
        OwnerProfile ownerProfile = MetadataManager.getOwnerProfile(context);
        NotificationCodec notificationCodec = FirebaseApi.getInstance().sendAddFriendRequest(ownerProfile, userCodec);
        // A null result means the send failed. Returning here skips both the location write and
        // the local insert, so a failed request is never recorded.
        if ( null == notificationCodec) {
            Toast.makeText(context, "Failed to send request to " + userCodec.getFullName(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The owner's location is written only after the request has been sent successfully.
        FirebaseApi.getInstance().writeMyLocationToFriendBeforeConfirm(ownerProfile, userCodec, MetadataManager.getOwnerLocation(context));
        SQLDatabaseApi.insertToDatabase(SentFriendsRequestsSchema.class, codec.getSchemaContentValues(), context);
    }

    @Override
    public void onDeleted(FriendsRequestsCodec codec) {
        Log.d(getClass().getName(), "Will cancel friend that i sent");
        // This notification is built only to supply an id for the remote removal, using the
        // add-request type and the owner's Firebase and Facebook ids.
        NotificationCodec notification = new NotificationCodec();
        notification.setRequestType(ENotification.ADD_FRIEND_REQUEST);
        notification.setFirebaseId(MetadataManager.getOwnerProfile(context).getFirebaseId());
        notification.setFacebookId(MetadataManager.getOwnerProfile(context).getFacebookId());
        notification.setReceiverFacebookId(codec.getToFacebookId());
        // The local row is deleted first, so it is gone even if the remote removal below is
        // skipped or fails.
        SQLDatabaseApi.delete(SentFriendsRequestsSchema.class, context, codec);
        try {
            // The remote removal runs only when the target user is present and has a Firebase id.
            // Any exception is printed and swallowed, so onDeleted still completes.
            codec.getToUser().filter(to -> to != null && to.getFirebaseId() != null)
                    .ifPresent(to ->
                            FirebaseApi.getInstance().removeNotification(notification.getId(), to.getFirebaseId())
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(NewFriendRequestObserver.class.getName(), "Call the delete location observer");

    }

    public void setContext(Context context) {
        this.context = context;
    }
}

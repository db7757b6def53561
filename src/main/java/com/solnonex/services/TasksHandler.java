/*
 * Dispatches intents coming from the listener service and from notification buttons. A confirm
 * action adds the sender as a friend, a dismiss action declines the request, and anything else,
 * including a null intent, starts the Firebase listeners. Every path works through the SubjectsLib
 * singleton, adding or deleting codecs on per-type subjects, and through the FirebaseApi singleton
 * for remote changes. Incoming notification batches go into the notification subject and are then
 * shown through NotificationUtils.
 */
package com.solnonex.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solnonex.api.FirebaseApi;
import com.solnonex.api.ManagerSubject;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.api.SubjectsLib;
import com.solnonex.commons.Constants;
import com.solnonex.commons.NotificationUtils;
import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.observers.NewUserObserver;
import com.solnonex.schemas.NotificationsSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TasksHandler {
    public static void executeTask(Context context, Intent intent) {
        // This default is kept when the intent is null, so that case falls through to starting the
        // listeners.
        String intentAction = Constants.ACTION_START_LISTENING;
        NotificationCodec notification = null;
        if (intent != null) {
            Log.d(TasksHandler.class.getName(), "Intent is not null. will start services if no notification submitted!");
            // getAction may return null, which matches neither button action and so reaches the
            // listener branch.
            intentAction = intent.getAction();
            notification = intent.getParcelableExtra(Constants.FRIEND_NOTIFICATION_PUTEXTRA_KEYNAME);
        }

        // The notification buttons send these same actions.
        if (Constants.ACTION_CONFIRM_FRIEND_REQUEST.equals(intentAction)) {
            confirmFriendRequest(context, notification);
        } else if (Constants.ACTION_DISMISS_NOTIFICATION.equals(intentAction)) {
            ignoreFriendRequest(context, notification);
        } else {
            Log.d(TasksHandler.class.getName(), "Will start listenners!");
            startListenBackgroundEvents(context, intent);
        }

    }

    private static void startListenBackgroundEvents(Context context, Intent intent) {
        // Each friend delivered by the download callback is added to the UserCodec subject, and a
        // null list adds nothing.
        FirebaseApi.getInstance().downloadMyFriends(MetadataManager.getOwnerProfile(context), friends -> {
            if (friends != null) {
                ManagerSubject<UserCodec> subject = SubjectsLib.getInstance().get(UserCodec.class);
                friends.forEach(subject::addCodec);
            }
        });
        // Location updates are pushed one by one into the UserLocationCodec subject as each list
        // arrives.
        FirebaseApi.getInstance().listenToFriendsLocationChanges(MetadataManager.getOwnerProfile(context), userLocations -> {
            ManagerSubject<UserLocationCodec> subject = SubjectsLib.getInstance().get(UserLocationCodec.class);
            userLocations.forEach(subject::addCodec);
        });

        // The stored notifications table is emptied before the notification listener is attached,
        // so the cleared rows are gone before any new batch reaches manageNotifications.
        SQLDatabaseApi.clearDatabase(NotificationsSchema.class, context);
        FirebaseApi.getInstance().listenToNotifications(MetadataManager.getOwnerProfile(context), notications -> manageNotifications(notications, context));
    }


    /**
     * Declines the request remotely, removes all shown notifications, then deletes the
     * notification codec and any location codec matching the sender's Facebook id. The location
     * filter sets only that id.
     */
    public static void ignoreFriendRequest(Context context, NotificationCodec notification) {
        Log.d(TasksHandler.class.getName(), "send decline to firebase clearAllNotifications");
        FirebaseApi.getInstance().declineFriendRequest(notification, MetadataManager.getOwnerProfile(context));
        Log.d(TasksHandler.class.getName(), "clear notifications from pending notifications");
        NotificationUtils.clearAllNotifications(context);
        Log.d(TasksHandler.class.getName(), "clear notifications from firebase");
        SubjectsLib.getInstance().<NotificationCodec>get(NotificationCodec.class).deleteCodec(notification);
        UserLocationCodec filter = new UserLocationCodec();
        filter.setFacebookId(notification.getFacebookId());
        SubjectsLib.getInstance().<UserLocationCodec>get(UserLocationCodec.class).deleteCodec(filter);
    }

    /**
     * Builds a friend codec from the notification's ids and name, adds it locally, confirms
     * remotely, clears the shown notifications and drops the notification codec. The new codec is
     * returned to the caller.
     */
    public static UserCodec confirmFriendRequest(Context context, NotificationCodec notification) {
        Log.d(TasksHandler.class.getName(), "handling the intent action");
        // The NewUserObserver is attached only when has reports no UserCodec subject. It is
        // attached before addCodec, so it is already registered when the new friend is added.
        if (!SubjectsLib.getInstance().has(UserCodec.class)) {
            SubjectsLib.getInstance().<UserCodec>get(UserCodec.class).register(new NewUserObserver(context));
        }
        UserCodec codec = new UserCodec();
        codec.setFirebaseId(notification.getFirebaseId());
        codec.setFacebookId(notification.getFacebookId());
        codec.setFullName(notification.getFullname());
        SubjectsLib.getInstance().<UserCodec>get(UserCodec.class).addCodec(codec);
        FirebaseApi.getInstance().confirmFriendRequest(notification, MetadataManager.getOwnerProfile(context));
        NotificationUtils.clearAllNotifications(context);
        SubjectsLib.getInstance().<NotificationCodec>get(NotificationCodec.class).deleteCodec(notification);
        return codec;
    }

    private static void manageNotifications(ArrayList<NotificationCodec> notifications, Context context) {
        // A null or empty batch is logged and ignored, so neither the subject nor the notification
        // helpers are touched.
        if (notifications == null || notifications.size() == 0) {
            Log.w(TasksHandler.class.getName(), "received null notifications");
            return;
        }
        for (NotificationCodec notification : notifications) {
            // Every notification in the batch is added to the subject, whatever its request type.
            SubjectsLib.getInstance().<NotificationCodec>get(NotificationCodec.class).addCodec(notification);
        }

        // The two filtered lists only decide which helpers run, and each helper receives the whole
        // batch. Example: two add requests and one confirmation call both helpers, each with all
        // three notifications. A batch holding only other types calls neither helper.
        List<NotificationCodec> addFriendRequests = notifications.stream().filter(notification -> notification.getRequestType() == ENotification.ADD_FRIEND_REQUEST).collect(Collectors.toList());
        List<NotificationCodec> confirmnations = notifications.stream().filter(notification -> notification.getRequestType() == ENotification.CONFIRMED_FRIEND_REQUEST).collect(Collectors.toList());
        if (addFriendRequests.size() > 0) {
            NotificationUtils.newFriendRequests(context, notifications);
        }
        if (confirmnations.size() > 0) {
            NotificationUtils.newConfirms(context, notifications);
        }

    }

}

/*
 * Builds the app's friend-activity notifications and the badge on the bottom navigation bar.
 * newFriendRequests and newConfirms each make sure the shared high-importance channel exists,
 * build a text from the codec list, and post under one shared notification id, so a newer post
 * replaces the older one. For a single friend request, Confirm and Ignore buttons are added; their
 * PendingIntents start FirebaseListenerIntentService with the codec as a parcelable extra and an
 * action from Constants. showBadge and hideBadge add and remove a badge view on the third
 * navigation item, with every view change run on the UI thread.
 */
package com.solnonex.commons;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.services.FirebaseListenerIntentService;

import java.util.List;

public class NotificationUtils {

    /**
     * Both newConfirms and newFriendRequests post under this id, so whichever is posted later
     * replaces the other on screen.
     */
    private static final int FRIEND_REQUEST_NOTIFICATION_ID = 1138;
    private static final String FRIENDS_ACTIVITY_NOTIFICATION_CHANNEL_ID = "friends_activity_notification_channel";
    private static final int FRIENDS_LOCATION_PENDING_INTENT_ID = 3417;
    /**
     * Distinct request codes keep the Confirm and Ignore PendingIntents apart, since PendingIntent
     * matching ignores extras.
     */
    public static final int ACTION_ACCEPT_INTENT_ID = 1;
    public static final int ACTION_IGNORE_INTENT_ID = 14;

    /**
     * Public SDK API to clear all currently visible notifications of this app.
     *
     * @param context Context used to get the NotificationManager
     */
    public static void clearAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll(); //clear all notifications
    }

    public static void newConfirms(Context context, List<NotificationCodec> notificationCodecs) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The name slot gets the count as text when more than one codec is of the confirmed type,
        // and otherwise the first codec's full name; for example, two confirmed codecs give "2".
        // An empty list therefore throws at get(0).
        long count = notificationCodecs.stream().filter(x -> x.getRequestType() == ENotification.CONFIRMED_FRIEND_REQUEST).count();
        String name = count > 1 ? String.valueOf(count) : notificationCodecs.get(0).getFullname();

        // The plural form is chosen by the list size, not by the filtered count, and the name
        // fills the string's placeholder.
        String notificationBody = context.getResources().getQuantityString(R.plurals.several_friend_confirms_notification_body, notificationCodecs.size(), name);


        // Channels exist only from Android O on; re-creating an existing channel on every call
        // does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    FRIENDS_ACTIVITY_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.main_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // Auto-cancel makes a tap both open MainActivity and dismiss the notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, FRIENDS_ACTIVITY_NOTIFICATION_CHANNEL_ID)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSmallIcon(R.drawable.friends_location_icon_black)
                .setLargeIcon(largeIcon(context))
                .setContentTitle(context.getString(R.string.friend_confirms_notification_title))
                .setContentText(notificationBody)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationBody))
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(contentIntent(context)).setAutoCancel(true);
        //set priority on lower versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // From O onward the channel's importance decides instead, so priority is only set
            // below O.
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        notificationManager.notify(FRIEND_REQUEST_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Builds a notification to be displayed
     *
     * @param context            Context used to create the notification
     * @param notificationCodecs the received friend request notifications
     */

    public static void newFriendRequests(Context context, List<NotificationCodec> notificationCodecs) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    FRIENDS_ACTIVITY_NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.main_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // This uses the same naming rule as newConfirms but counts ADD_FRIEND_REQUEST codecs, and
        // it also needs a non-empty list.
        long count = notificationCodecs.stream().filter(x -> x.getRequestType() == ENotification.ADD_FRIEND_REQUEST).count();
        String name = count > 1 ? String.valueOf(count) : notificationCodecs.get(0).getFullname();

        String notificationBody = context.getResources().getQuantityString(R.plurals.several_friend_requests_notification_body, notificationCodecs.size(), name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, FRIENDS_ACTIVITY_NOTIFICATION_CHANNEL_ID)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSmallIcon(R.drawable.friends_location_icon_black)
                .setLargeIcon(largeIcon(context))
                .setContentTitle(context.getString(R.string.friend_request_notification_title))
                .setContentText(notificationBody)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationBody))
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(contentIntent(context));
        // Each action carries one codec, so buttons are offered only for exactly one request; with
        // several, tapping opens MainActivity and the notification is not auto-cancelled.
        if (notificationCodecs.size() == 1) {
            notificationBuilder.addAction(confirmAction(context, notificationCodecs.get(0))).addAction(ignoreAction(context, notificationCodecs.get(0))).setAutoCancel(true);
        }
        //set priority on lower versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        notificationManager.notify(FRIEND_REQUEST_NOTIFICATION_ID, notificationBuilder.build());
    }

    private static NotificationCompat.Action ignoreAction(Context context, NotificationCodec element) {
        // The intent targets the intent service directly, and its action string is what sets it
        // apart from the Confirm intent; the codec travels as a parcelable extra.
        Intent ignoreIntent = new Intent(context, FirebaseListenerIntentService.class);
        ignoreIntent.setAction(Constants.ACTION_DISMISS_NOTIFICATION);

        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.FRIEND_NOTIFICATION_PUTEXTRA_KEYNAME, element);
        ignoreIntent.putExtras(
                bundle
        );

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but swaps in this intent's
        // extras, so the button carries the newest codec.
        PendingIntent ignorePendingIntent = PendingIntent.getService(
                context,
                ACTION_IGNORE_INTENT_ID,
                ignoreIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(R.drawable.ic_action_about_black,
                "Ignore",
                ignorePendingIntent);
    }

    private static NotificationCompat.Action confirmAction(Context context, NotificationCodec element) {
        Intent confirmIntent = new Intent(context, FirebaseListenerIntentService.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.FRIEND_NOTIFICATION_PUTEXTRA_KEYNAME, element);
        confirmIntent.putExtras(
                bundle
        );
        confirmIntent.setAction(Constants.ACTION_CONFIRM_FRIEND_REQUEST);

        // FLAG_CANCEL_CURRENT first cancels any earlier PendingIntent with this request code and
        // intent, so a Confirm button left on an older notification stops working and only the
        // newest codec can be confirmed.
        PendingIntent confirmPendingIntent = PendingIntent.getService(
                context,
                ACTION_ACCEPT_INTENT_ID,
                confirmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        return new NotificationCompat.Action(R.drawable.ic_action_add_friend,
                "Confirm",
                confirmPendingIntent);
    }

    /**
     * @param context Context used to create the pending intent that
     *                will be triggered when the notification is clicked
     * @return a pending intent that opens the main activity
     */
    private static PendingIntent contentIntent(Context context) {
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // Both notification types share this, and FLAG_UPDATE_CURRENT reuses a single
        // PendingIntent for every post.
        return PendingIntent.getActivity(
                context,
                FRIENDS_LOCATION_PENDING_INTENT_ID,
                mainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * @param context Context used to get the correct drawable from Resources
     * @return the image to show as the Notification Large Icon on Notification
     */
    private static Bitmap largeIcon(Context context) {
        Resources res = context.getResources();
        // Decodes the small-icon drawable again as a bitmap, since setLargeIcon takes a Bitmap
        // rather than a resource id.
        return BitmapFactory.decodeResource(res, R.drawable.friends_location_icon_black);
    }

    public static void hideBadge(Activity activity) {
        BottomNavigationMenuView bottomNavigationMenuView =
                (BottomNavigationMenuView) ((BottomNavigationView) activity.findViewById(R.id.navigation)).getChildAt(0);
        // The bar's first child is its menu view, and child index 2 is the third item, which the
        // badge is attached to.
        final BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(2);
        activity.runOnUiThread(() -> {
            // Counting inside the runnable sees badges added by earlier queued runnables; the item
            // is assumed to have at least its own two child views, and everything after them is
            // removed.
            int children = itemView.getChildCount();
            itemView.removeViews(2,children -2); //keep the first two children, remove the added badges
        });
    }

    public static void showBadge(Integer value, Activity activity) {
        // Null or zero means there is nothing to show, so any existing badge is removed instead.
        if (value == null || value == 0){
            hideBadge(activity);
            return;
        }
        String displayString;
        // Counts above 9 are capped: 12 shows "9+", while 7 shows "7".
        if (value > 9) {
            displayString = "9+";
        } else {
            displayString = value.toString();
        }
        BottomNavigationMenuView bottomNavigationMenuView =
                (BottomNavigationMenuView) ((BottomNavigationView) activity.findViewById(R.id.navigation)).getChildAt(0);
        final BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(2);
        // The badge is inflated against the menu view for its layout parameters but not attached;
        // it is added on the UI thread below.
        View badge = LayoutInflater.from(activity).inflate(R.layout.badge_layout, bottomNavigationMenuView, false);
        TextView notificationsBadgeTextView = badge.findViewById(R.id.notifications_badge);
        // An effectively final copy is needed for use inside the lambda.
        String finalDisplayString = displayString;
        activity.runOnUiThread(() -> notificationsBadgeTextView.setText(finalDisplayString));
        // The earlier badge is removed before the new one is added, so only one shows.
        hideBadge(activity);
        // runOnUiThread runs at once on the UI thread and otherwise queues in order, so the
        // removal above happens before this add.
        activity.runOnUiThread(() -> itemView.addView(badge));
    }
}

/*
 * Binds one friend-request notification row in a RecyclerView. fillData writes the sender's name,
 * a relative time and a message chosen by request type into the row's views, and shows the two
 * buttons only for an incoming add request. A click on the primary or secondary button becomes a
 * CONFIRM or DECLINE event, which is passed with the row's adapter position to the handler
 * supplied by the adapter.
 */
package com.solnonex.holders;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.solnonex.activities.R;
import com.solnonex.adapters.FriendRequestNotificationAdapter;
import com.solnonex.commons.Utils;
import com.solnonex.enums.ENotification;
import com.solnonex.enums.ENotificationEvent;
import com.solnonex.firebase.codecs.NotificationCodec;

public class FriendRequestNotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView notificationMsg;
    public TextView timestampReceived;
    public TextView fullname;
    public ImageView profileImage;
    public Switch switchUpdate;
    private final FriendRequestNotificationAdapter.INotificationAdapterOnClickHandler eventHandler;
    public ImageView presenceIsUpdatingMe;

    public FriendRequestNotificationViewHolder(View itemView, FriendRequestNotificationAdapter.INotificationAdapterOnClickHandler eventHandler) {
        super(itemView);
        notificationMsg =  itemView.findViewById(R.id.notification_msg_twobuttons_text);
        timestampReceived = itemView.findViewById(R.id.timestamp_twobuttons_text);
        fullname = itemView.findViewById(R.id.fullname_twobuttons_textview);
        profileImage = itemView.findViewById(R.id.profile_twobuttons_image);
        this.eventHandler = eventHandler;
        switchUpdate = itemView.findViewById(R.id.switch_update);
        presenceIsUpdatingMe = itemView.findViewById(R.id.presence_is_updating_me);
        // Notification rows never use the update switch or the presence icon, so both are hidden
        // once here, and nothing in this holder makes them visible again.
        switchUpdate.setVisibility(View.GONE);
        presenceIsUpdatingMe.setVisibility(View.GONE);
        Button btnPrimary = itemView.findViewById(R.id.primary_twobuttons_button);
        Button btnSecondary = itemView.findViewById(R.id.secondary_twobuttons_button);
        // The buttons are not kept as fields, and one listener serves both. onClick tells them
        // apart by view id, and showButtons looks them up again each time.
        btnPrimary.setOnClickListener(this);
        btnSecondary.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The position is read at click time because the holder is reused for other rows. It can
        // be RecyclerView.NO_POSITION (-1) while the row is being removed, and that value is still
        // passed on.
        int adapterPosition = getAdapterPosition();
        final ENotificationEvent actionType;
        if (view.getId() == R.id.primary_twobuttons_button ) {
            actionType = ENotificationEvent.CONFIRM;
        } else if (view.getId() == R.id.secondary_twobuttons_button) {
            actionType = ENotificationEvent.DECLINE;
        } else {
            actionType = null;
        }
        // A view id that matches neither button leaves actionType null, so the handler is not
        // called.
        if (null != actionType) {
            eventHandler.onClick(adapterPosition, actionType);
        }
    }

    /**
     * Both buttons get the same visibility. fillData passes INVISIBLE rather than GONE, so hidden
     * buttons still take up their space in the row.
     */
    public void showButtons(int visibility) {
        View confirm = itemView.findViewById(R.id.primary_twobuttons_button);
        confirm.setVisibility(visibility);
        View cancel = itemView.findViewById(R.id.secondary_twobuttons_button);
        cancel.setVisibility(visibility);
    }


    /**
     * The bitmap is passed through Utils.getCroppedBitmap before it is shown. For a request type
     * outside the three handled, button visibility is not touched, so a recycled row keeps
     * whatever the previous binding set.
     */
    public void fillData(NotificationCodec notificationCodec, Bitmap profileBitmap) {
        ENotification notificationEvent = notificationCodec.getRequestType();
        long timestamp = notificationCodec.getTimestamp();
        String fullname = notificationCodec.getFullname();
        profileImage.setImageBitmap(Utils.getCroppedBitmap(profileBitmap));
        if (notificationEvent == ENotification.ADD_FRIEND_REQUEST) {
            this.notificationMsg.setText(" Wants to follow you on the map");
            showButtons(View.VISIBLE);
        } else if (notificationEvent == ENotification.CONFIRMED_FRIEND_REQUEST) {
            this.notificationMsg.setText("Confirmed you. you will receive future location updates");
            showButtons(View.INVISIBLE);
        } else if (notificationEvent == ENotification.DELETED_FRIEND) {
            this.notificationMsg.setText("Deleted you. you won't get new location updates for this friend");
            showButtons(View.INVISIBLE);

        } else {
            // For an unhandled type the message is the enum's text, then " - sent before ", then
            // the relative age from Utils.genBeforeString.
            this.notificationMsg.setText(notificationEvent + " - sent before " + Utils.genBeforeString(timestamp));
        }
        // Every type, handled or not, puts the same relative-time text in the timestamp view.
        this.timestampReceived.setText(Utils.genBeforeString(timestamp));
        this.fullname.setText(fullname);
    }
}

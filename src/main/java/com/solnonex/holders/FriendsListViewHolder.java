/*
 * Binds one row of the friends list and turns taps into friend events for the adapter's handler.
 * The shared two-button row is relabelled so that the primary button raises SPOT_ON_MAP and the
 * secondary raises DELETE, while the update switch raises SWITCH_UPDATE. Each event carries the
 * row's current adapter position.
 */
package com.solnonex.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.solnonex.activities.R;
import com.solnonex.adapters.FriendsListAdapter;
import com.solnonex.enums.EFriendEvent;

public class FriendsListViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    public TextView timestampReceived;
    public TextView fullname;
    public ImageView profileImage;
    public TextView subText;
    private final FriendsListAdapter.IFriendsListAdapterOnClickHandler eventHandler;
    private final View itemView;
    public Switch switchUpdate;
    public ImageView presenceIsUpdatingMe;

    public FriendsListViewHolder(View itemView, FriendsListAdapter.IFriendsListAdapterOnClickHandler eventHandler) {
        super(itemView);
        timestampReceived = itemView.findViewById(R.id.timestamp_twobuttons_text);
        fullname = itemView.findViewById(R.id.fullname_twobuttons_textview);
        subText = itemView.findViewById(R.id.notification_msg_twobuttons_text);

        profileImage = itemView.findViewById(R.id.profile_twobuttons_image);
        switchUpdate = itemView.findViewById(R.id.switch_update);
        presenceIsUpdatingMe = itemView.findViewById(R.id.presence_is_updating_me);
        this.eventHandler = eventHandler;
        Button btnPrimary = itemView.findViewById(R.id.primary_twobuttons_button);
        // The label and the event go together: Track raises SPOT_ON_MAP and Forget raises DELETE.
        btnPrimary.setText("Track");
        Button btnSecondary = itemView.findViewById(R.id.secondary_twobuttons_button);
        btnSecondary.setText("Forget");

        btnPrimary.setOnClickListener(this);
        btnSecondary.setOnClickListener(this);
        // The switch reports through onClick, so tapping it sends SWITCH_UPDATE to the handler.
        switchUpdate.setOnClickListener(this);
        this.itemView = itemView;
    }

    @Override
    public void onClick(View view) {
        int adapterPosition = getAdapterPosition();
        final EFriendEvent actionType;
        if (view.getId() == R.id.secondary_twobuttons_button) {
            actionType = EFriendEvent.DELETE;
        } else if (view.getId() == R.id.primary_twobuttons_button) {
            actionType = EFriendEvent.SPOT_ON_MAP;
        } else {
            actionType = null;
        }
        // The switch id matches neither button, so actionType stays null for it, and a switch tap
        // reaches the handler exactly once.
        if (view.getId() == R.id.switch_update) {
            eventHandler.onClick(getAdapterPosition(), EFriendEvent.SWITCH_UPDATE);
        }
        if (null != actionType  ) {
            eventHandler.onClick(adapterPosition, actionType);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the update switch is mapped, to the same SWITCH_UPDATE event that onClick sends.
        // Other compound buttons are ignored.
        if (compoundButton.getId() == R.id.switch_update) {
            eventHandler.onClick(getAdapterPosition(), EFriendEvent.SWITCH_UPDATE);
        }
    }
}

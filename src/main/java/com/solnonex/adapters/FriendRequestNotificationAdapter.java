/*
 * Adapts a list of friend-request notifications to rows with two buttons. The click handler is
 * passed to each view holder, so a press reaches the list's owner with the row position and an
 * ENotificationEvent. Binding fills a row at once without a picture, then downloads and crops the
 * profile picture for the notification's Facebook id off the UI thread and fills the row again.
 * The list is held by reference, so removeItem edits the caller's list, and updateTheData only
 * signals a refresh after outside changes.
 */
package com.solnonex.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonex.activities.R;
import com.solnonex.api.FacebookDownloaderApi;
import com.solnonex.commons.Utils;
import com.solnonex.enums.ENotificationEvent;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.holders.FriendRequestNotificationViewHolder;
import com.solnonex.interfaces.ICodecs;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public class FriendRequestNotificationAdapter  extends RecyclerView.Adapter {
    private Activity activity;
    private ArrayList<NotificationCodec> codecsList;
    /**
     * Handed to every holder this adapter creates; holders report clicks through it.
     */
    private final INotificationAdapterOnClickHandler eventHandler;


    public FriendRequestNotificationAdapter(Activity activity, ArrayList<NotificationCodec> list, INotificationAdapterOnClickHandler eventHandler) {
        this.activity = activity;
        this.codecsList = list;
        this.eventHandler = eventHandler;
    }

    @Override
    public FriendRequestNotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.list_item_two_buttons_fragment, viewGroup, false);
        return new FriendRequestNotificationViewHolder(view , eventHandler);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The generic RecyclerView entry point forwards to the typed overload. The cast holds
        // because onCreateViewHolder only creates FriendRequestNotificationViewHolder instances.
        onBindViewHolder((FriendRequestNotificationViewHolder)viewHolder, i);
    }

    //called for every data item displayed on the screen (RecycleView)
    public void onBindViewHolder(FriendRequestNotificationViewHolder holder, int position) {
        if (codecsList != null && codecsList.size() >= position) {
            NotificationCodec codec = codecsList.get(position);
            // fillData is called first with no picture, so the row shows its data before the
            // download finishes.
            holder.fillData(codec, null);
            // The picture is downloaded off the UI thread, then the row is filled again on it if
            // the holder still shows this position.
            CompletableFuture.runAsync(() -> {
                Bitmap bitmap = FacebookDownloaderApi.downloadProfilePicture(codec.getFacebookId(), activity);
                Bitmap cropped = Utils.getCroppedBitmap(bitmap);
                // The crop is passed on even when it is null; fillData receives whatever the
                // download produced.
                activity.runOnUiThread(() -> {
                    if (holder.getAdapterPosition() == position) {
                        holder.fillData(codec, cropped);
                    }
                });
            });
        } else {
            Log.e(getClass().getName(), "codecsList does not have this position or null - will do nothing");
        }
    }

    @Override
    public int getItemCount() {
        return codecsList == null ? 0 : codecsList.size();
    }

    public void removeItem(ICodecs notificationCodec) {
        // indexOf matches by equals, so the argument need not be the same instance. Only the first
        // match is removed, and a missing item gives -1, which is logged and ignored.
        int position = codecsList.indexOf(notificationCodec);
        if (position < 0 || position >= codecsList.size()) {
            Log.e(getClass().getName(), "Invalid postion - not in range " + position);
            return;
        }
        codecsList.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one move up one position, so they are rebound with their new
        // positions.
        notifyItemRangeChanged(position, codecsList.size());
        notifyDataSetChanged();
    }

    /**
     * Implemented by the owner of the list. The position is the holder's row index, and the event
     * tells which action was taken.
     */
    public interface INotificationAdapterOnClickHandler {
        /**
         * when an item in the adapter is clicked
         *
         * @param position the position to clicked item in the adapter
         */
        public void onClick(int position, ENotificationEvent event);
    }

    public void updateTheData() {
        notifyDataSetChanged();
    }
}

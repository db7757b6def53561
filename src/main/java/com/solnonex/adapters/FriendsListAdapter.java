/*
 * Adapts a list of friends to rows showing a name, how long ago the friend's location was last
 * stored locally, a switch set from isMeUpdatingFriend, and a presence icon that is online when
 * isFriendUpdatingMe is true. Each bind fills text and state at once from the codec and a local
 * CoordinatesSchema lookup, then downloads and crops the profile picture off the UI thread. The
 * click handler goes to every holder, so holder events return with a position and an EFriendEvent.
 * removeItem and updateItem find a friend in the shared list by equals and notify only that row,
 * while updateTheData refreshes all rows.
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
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.commons.Utils;
import com.solnonex.enums.EFriendEvent;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.holders.FriendsListViewHolder;
import com.solnonex.interfaces.ICodecs;
import com.solnonex.schemas.CoordinatesSchema;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public class FriendsListAdapter extends  RecyclerView.Adapter {
    private Activity activity;
    private ArrayList<UserCodec> codecsList;
    /**
     * Handed to every holder this adapter creates; holders report their events through it.
     */
    private final IFriendsListAdapterOnClickHandler eventHandler;


    public FriendsListAdapter(Activity activity, ArrayList<UserCodec> list, IFriendsListAdapterOnClickHandler eventHandler) {
        this.activity = activity;
        this.codecsList = list;
        this.eventHandler = eventHandler;
    }

    @Override
    public FriendsListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.list_item_two_buttons_fragment, viewGroup, false);
        return new FriendsListViewHolder(view , eventHandler);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Forwards the generic RecyclerView call to the typed overload. The cast holds because
        // onCreateViewHolder only creates FriendsListViewHolder instances.
        onBindViewHolder((FriendsListViewHolder)viewHolder, i);
    }

    //called for every data item displayed on the screen (RecycleView)
    public void onBindViewHolder(FriendsListViewHolder holder, int position) {

        if (codecsList != null && codecsList.size() >= position) {
            UserCodec codec = codecsList.get(position);
            String facebookId = codec.getFacebookId();
            String name = codec.getFullName();
            holder.fullname.setText(name);
            // Cleared so a recycled holder shows no leftover text.
            holder.timestampReceived.setText("");
            holder.subText.setText(findLastLocationUpdate(facebookId));
            holder.switchUpdate.setChecked(codec.isMeUpdatingFriend());
            // Shows the online icon when the friend updates the owner, and the invisible icon
            // otherwise.
            holder.presenceIsUpdatingMe.setBackgroundResource(
                    codec.isFriendUpdatingMe() ? android.R.drawable.presence_online : android.R.drawable.presence_invisible
            );

            // The download runs off the UI thread and the cropped result, which may be null, is set
            // on it if the holder still shows this position.
            CompletableFuture.runAsync(() -> {
                Bitmap bitmap = FacebookDownloaderApi.downloadProfilePicture(facebookId, activity);
                Bitmap cropped = Utils.getCroppedBitmap(bitmap);
                activity.runOnUiThread(() -> {
                    if (holder.getAdapterPosition() == position) {
                        holder.profileImage.setImageBitmap(cropped);
                    }
                });
            });

        } else {
            Log.e(getClass().getName(), "codecsList does not have this position or null - will do nothing");
        }
    }

    /**
     * Reads the friend's stored coordinates record and turns its lastUpdated value into relative
     * text with Utils.genBeforeString, prefixed by "Last updated: ". Only the first record
     * returned is used. With no record, or a null result, the subtitle is an empty string.
     */
    private String findLastLocationUpdate(String facebookId) {
        UserLocationCodec userLocationCodec = new UserLocationCodec();
        userLocationCodec.setFacebookId(facebookId);
        ArrayList<ICodecs> data = SQLDatabaseApi.readQueryData(CoordinatesSchema.class, activity, userLocationCodec);
        if(data!=null &&data.size()> 0){
            return "Last updated: " + Utils.genBeforeString(((UserLocationCodec)data.get(0)).getLastUpdated());
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return codecsList == null ? 0 : codecsList.size();
    }

    public void removeItem(ICodecs codec) {
        // Matches by equals; a friend missing from the list gives -1, which is only logged.
        int position = codecsList.indexOf(codec);
        Log.d(getClass().getName(), "Will delete item at positon "+ position);
        if (position < 0 || position >= codecsList.size()) {
            Log.e(getClass().getName(), "Invalid postion - not in range " + position);
            return;
        }

        codecsList.remove(position);
        notifyItemRemoved(position);
        // The range notice renumbers the rows after the removed one so their stored positions
        // match again.
        notifyItemRangeChanged(position, codecsList.size());
    }

    public void updateItem(UserCodec userCodec) {
        // The new codec must equal the stored one for indexOf to find it. It then replaces the
        // stored codec in place, so later binds read the new flags.
        int position = codecsList.indexOf(userCodec);
        Log.d(getClass().getName(), "Will update item at positon "+ position);
        if (position < 0 || position >= codecsList.size()) {
            Log.e(getClass().getName(), "Invalid postion - not in range " + position);
            return;
        }

        codecsList.set(position,userCodec);
        // Only this row is rebound, which reruns the location lookup and the picture download for
        // it.
        notifyItemChanged(position);
    }

    /**
     * Implemented by the list's owner. Holders call it with their row position and the
     * EFriendEvent that describes the action.
     */
    public interface IFriendsListAdapterOnClickHandler {
        /**
         * when an item in the adapter is clicked
         *
         * @param position the position to clicked item in the adapter
         */
        public void onClick(int position, EFriendEvent event);
    }

    /**
     * Used after the list has been changed from outside. The adapter holds the same list, and
     * RecyclerView is not told of such edits unless this is called.
     */
    public void updateTheData() {
        notifyDataSetChanged();
    }
}

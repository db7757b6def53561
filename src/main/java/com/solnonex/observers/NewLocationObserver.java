/*
 * Keeps friends' map locations in step with incoming location codecs. onAdded stores every
 * location in the local coordinates table and marks whether the sender is a known friend. For
 * friends it also records a trigger in SharedPreferences and refreshes the friends-on-map title.
 * onDeleted removes the marker, the local row and the Firebase entry, then refreshes the same
 * title. getMyFriends supplies the friend lookup from the local users table.
 */
package com.solnonex.observers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;

import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MapsApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.schemas.CoordinatesSchema;
import com.solnonex.schemas.UsersSchema;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class NewLocationObserver implements IObserver<UserLocationCodec> {
    private Activity context;
    private GoogleMap googleMap;

    public NewLocationObserver(Activity context, GoogleMap googleMap) {
        this.context = context;
        this.googleMap = googleMap;
    }

    @Override
    public void onAdded(UserLocationCodec codec) {
        // The map is rebuilt from the database on each location, so it reflects the current users
        // table.
        HashMap<String, UserCodec> myFriends = getMyFriends();
        UserCodec userCodec = myFriends.get(codec.getFacebookId());
        // Permission is granted only when the sender's Facebook id is in the local friends map.
        codec.setPermissionGranted(userCodec != null);
        // Deleting before inserting replaces any earlier row for this codec, so re-sent locations
        // don't pile up.
        SQLDatabaseApi.delete(CoordinatesSchema.class, context, codec);
        SQLDatabaseApi.insertToDatabase(CoordinatesSchema.class, codec.getSchemaContentValues(), context);
        // A location from a non-friend is still stored with permission false, but it gets no
        // trigger and no title update.
        if (userCodec == null) {
            Log.e(getClass().getName(), " received null when tried to look for " + codec.getFacebookId() + ". will set permission of view to false...");
            return;
        }
        triggerFriend(codec.getFacebookId());
        TextView tv = context.findViewById(R.id.maps_title_textview);
        if (tv != null) {
            // The count covers every coordinate row, including rows stored with permission false.
            tv.setText(String.format(context.getString(R.string.friends_on_map), SQLDatabaseApi.countRecords(CoordinatesSchema.class, context)));
        }
    }

    /**
     * A new one-element set is written, so it replaces any earlier set. Only the latest Facebook
     * id is kept, and apply() saves it asynchronously.
     */
    private void triggerFriend(String facebookId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        HashSet<String> values = new HashSet<>();
        values.add(facebookId);
        editor.putStringSet(context.getString(R.string.firebase_trigger_new_friends), values);
        editor.apply();
    }

    @Override
    public void onDeleted(UserLocationCodec codec) {
        // A null codec returns early before any map, database or Firebase call.
        if (codec == null) {
            Log.d(getClass().getName(), "tried to delete codec but the recived data is null - will do nothing");
            return;
        }
        Log.d(getClass().getName(), "will delete location on map for fb id: " + codec.getFacebookId());
        // Removal runs in order: map marker, then local row, then the Firebase entry, all keyed by
        // the codec's Facebook id.
        MapsApi.getInstance(googleMap, context).removeByFbId(codec.getFacebookId());
        SQLDatabaseApi.delete(CoordinatesSchema.class, context, codec);
        FirebaseApi.getInstance().deleteFriendFromFriendsLocation(codec, MetadataManager.getOwnerProfile(context));
        TextView tv = context.findViewById(R.id.maps_title_textview);
        Log.d(NewLocationObserver.class.getName(), "Will update the Friends on map() text");
        if (tv != null) {
            tv.setText(String.format(context.getString(R.string.friends_on_map), SQLDatabaseApi.countRecords(CoordinatesSchema.class, context)));
        }
    }

    /**
     * Reads the users table without a filter codec and keys each user by Facebook id. If two rows
     * share an id, the later one wins.
     */
    public HashMap<String, UserCodec> getMyFriends() {
        ArrayList<UserCodec> arrayList = SQLDatabaseApi.readQueryData(UsersSchema.class, context, null);
        HashMap<String, UserCodec> map = new HashMap<>();
        arrayList.forEach(c -> map.put(c.getFacebookId(), c));
        return map;
    }
}

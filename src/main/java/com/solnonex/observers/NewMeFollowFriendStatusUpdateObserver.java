/*
 * Applies changes in whether the owner is updating a friend. Both callbacks rewrite the friend's
 * row in the local users table, set the owner profile's updating flag to true on add or false on
 * delete, and push that flag to two Firebase lists. The friend's data and the flag travel together
 * in the UpdateFriendCodec and the freshly read owner profile.
 */
package com.solnonex.observers;

import android.content.Context;
import android.util.Log;

import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.firebase.codecs.UpdateFriendCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.profiles.OwnerProfile;
import com.solnonex.schemas.UsersSchema;

import java.util.ArrayList;
import java.util.HashMap;

public class NewMeFollowFriendStatusUpdateObserver implements IObserver<UpdateFriendCodec> {
    private Context context;
    public NewMeFollowFriendStatusUpdateObserver(Context context) {
        setContext(context);
    }

    @Override
    public void onAdded(UpdateFriendCodec codec) {
        Log.d(getClass().getName(),"will update friend in database. we recrived "+codec);
        // Delete-then-insert replaces the friend's stored row with the codec's current values.
        SQLDatabaseApi.delete(UsersSchema.class, context, codec.getFriend());
        SQLDatabaseApi.insertToDatabase(UsersSchema.class, codec.getFriend().getSchemaContentValues(), context);
        OwnerProfile ownerProfile = getOwnerProfile();
        // The flag is set on the profile read just above, and that same object is passed to both
        // Firebase updates.
        ownerProfile.setMeUpdatingFriend(true);
        FirebaseApi.getInstance().updateMeFlagOnFriendList(codec.getFriend(), ownerProfile);
        // Both the friend's list and the owner's friends list get the flag, so the two sides
        // agree.
        FirebaseApi.getInstance().updateMeFlagOnOwnerFriendsList(codec.getFriend(), ownerProfile);
    }

    @Override
    public void onDeleted(UpdateFriendCodec codec) {
        // This mirrors onAdded, except that the flag written is false.
        SQLDatabaseApi.delete(UsersSchema.class, context, codec.getFriend());
        SQLDatabaseApi.insertToDatabase(UsersSchema.class, codec.getFriend().getSchemaContentValues(), context);
        OwnerProfile ownerProfile = getOwnerProfile();
        ownerProfile.setMeUpdatingFriend(false);
        FirebaseApi.getInstance().updateMeFlagOnFriendList(codec.getFriend(), ownerProfile);
        FirebaseApi.getInstance().updateMeFlagOnOwnerFriendsList(codec.getFriend(), ownerProfile);
    }

    public HashMap<String, UserCodec> getMyFriends() {
        ArrayList<UserCodec> arrayList = SQLDatabaseApi.readQueryData(UsersSchema.class, context, null);
        HashMap<String, UserCodec> map = new HashMap<>();
        arrayList.forEach(c -> map.put(c.getFacebookId(), c));
        return map;
    }
    /**
     * The profile is read from MetadataManager on every call, without caching.
     */
    public OwnerProfile getOwnerProfile() {
        return MetadataManager.getOwnerProfile(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

/*
 * Keeps the local users table in step with user events received through IObserver callbacks. An
 * add stores the user only when no row matches the codec, then sends the friend entry and the
 * owner's location through FirebaseApi. An add for a user who is already stored goes down the
 * update path instead. A delete removes the friend remotely and locally, along with that user's
 * location codec. Each call uses the Context set by the constructor or setContext.
 */
package com.solnonex.observers;

import android.content.Context;
import android.util.Log;

import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.api.SubjectsLib;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.profiles.OwnerProfile;
import com.solnonex.schemas.UsersSchema;

import java.util.ArrayList;
import java.util.HashMap;

public class NewUserObserver  implements IObserver<UserCodec> {
   private Context context;

    public NewUserObserver(Context context) {
        setContext(context);
    }

    @Override
    public void onAdded(UserCodec userCodec) {
        Log.d(getClass().getName(), "will store friend in database. we recrived "+userCodec);
        // The received codec is also the lookup filter, so this query decides whether the user
        // already has a row.
        ArrayList<UserCodec> usersCodecs = SQLDatabaseApi.readQueryData(UsersSchema.class, context, userCodec);

        if(usersCodecs == null || usersCodecs.size() <= 0) {
            SQLDatabaseApi.insertToDatabase(UsersSchema.class, userCodec.getSchemaContentValues(), context);
            FirebaseApi.getInstance().addToMyFriendsList(userCodec, getOwnerProfile());
            // getMyFriends runs after the insert above, so the friends map sent with the location
            // already includes the new user.
            FirebaseApi.getInstance().writeMyLocationToFirebase(getOwnerProfile(), getMyFriends(), MetadataManager.getOwnerLocation(context));
            return;
        }
        onUpdated(userCodec);
    }

    @Override
    public void onUpdated(UserCodec userCodec) {
        Log.d(getClass().getName(), "will update friend in database. we recrived "+userCodec);
        // Deleting and then reinserting replaces the whole row, not single columns, so the stored
        // row always mirrors the latest codec.
        SQLDatabaseApi.delete(UsersSchema.class, context , userCodec);
        SQLDatabaseApi.insertToDatabase(UsersSchema.class, userCodec.getSchemaContentValues(), context);
    }

    @Override
    public void onDeleted(UserCodec userCodec) {
        FirebaseApi.getInstance().deleteFriendFromFriendsList(userCodec, MetadataManager.getOwnerProfile(context));
        SQLDatabaseApi.delete(UsersSchema.class, context , userCodec);
        // Only the id is needed to match the location entry to delete, so the location itself is
        // left null.
        UserLocationCodec userLocationCodec = new UserLocationCodec(null, userCodec.getFacebookId());
        SubjectsLib.getInstance().get(UserLocationCodec.class).deleteCodec(userLocationCodec);
    }

    public HashMap<String , UserCodec> getMyFriends() {
        ArrayList<UserCodec> usersCodecs = SQLDatabaseApi.readQueryData(UsersSchema.class,context,null);
        HashMap<String, UserCodec> myfriends = new HashMap<>();
        // Rows that share an id collapse into one map entry, and the row read later wins.
        usersCodecs.forEach(userCodec -> myfriends.put(userCodec.getFacebookId(), userCodec));
        return myfriends;
    }

    public OwnerProfile getOwnerProfile() {
        return MetadataManager.getOwnerProfile(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

/*
 * Shows the locally stored friends in a list and turns taps on a row into map, delete or
 * update-sharing actions. When the view is created it registers with the UserCodec subject and
 * reads every UsersSchema row from SQLite. Only if at least one row exists does it attach a
 * FriendsListAdapter over that list. The adapter calls onClick with a row index and an event, and
 * the subject's onUpdated and onDeleted callbacks are forwarded to the adapter while one exists.
 * Registration in onViewCreated is undone in onDestroy.
 */
package com.solnonex.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.adapters.FriendsListAdapter;
import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.api.SubjectsLib;
import com.solnonex.enums.EFriendEvent;
import com.solnonex.firebase.codecs.UpdateFriendCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.schemas.CoordinatesSchema;
import com.solnonex.schemas.UsersSchema;

import java.util.ArrayList;

public class FriendsFragment extends Fragment implements FriendsListAdapter.IFriendsListAdapterOnClickHandler
        , IObserver<UserCodec>
{
    /**
     * Null until onViewCreated reads at least one friend, so the observer callbacks check it
     * before use.
     */
    FriendsListAdapter friendsAdapter;
    /**
     * Rows read from the users table, and the same list object handed to the adapter; onClick
     * indexes into it with the position the adapter reports.
     */
    ArrayList<UserCodec> friendsList;

    public static FriendsFragment newInstance()
    {
        FriendsFragment fragment = new FriendsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_friends,container,false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        SubjectsLib.getInstance().get(UserCodec.class).unregister(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Registered before the database read so that later updates and deletions reach this
        // fragment; the matching unregister is in onDestroy.
        SubjectsLib.getInstance().get(UserCodec.class).register(this);

        RecyclerView friendsListView = getActivity().findViewById(R.id.all_friends_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        friendsListView.setLayoutManager(linearLayoutManager);
        friendsListView.setHasFixedSize(true);

        try
        {
            // No query codec is passed here, in contrast to the per-user location lookup in
            // onClick.
            friendsList = SQLDatabaseApi.readQueryData(UsersSchema.class, getContext(), null);

            TextView header = getActivity().findViewById(R.id.allfriends_textview);
            // An empty table sets no adapter, leaving friendsAdapter null; e.g. zero rows shows
            // the default title, and three rows shows "Tracked Friends(3)".
            if(friendsList.size() == 0)
            {
                header.setText(R.string.friends_fragment_default_title);
            }
            else
            {
                header.setText(String.format("Tracked Friends(%d)", friendsList.size()));
                friendsAdapter = new FriendsListAdapter(getActivity(), friendsList, this);
                friendsListView.setAdapter(friendsAdapter);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(int index, EFriendEvent event)
    {
        MainActivity activity = (MainActivity) getActivity();
        // Guards against a stale position, e.g. index 5 after the list has shrunk to 5 items
        // (valid range 0 to 4).
        if(index < 0 || index >= friendsList.size())
        {
            Log.e(getClass().getName(),"index is out of bound, will not handle the event");
            return;
        }
        UserCodec user = friendsList.get(index);
        if( event == EFriendEvent.SPOT_ON_MAP)
        {
            // Only the first matching location is used below; an empty or null result ends with a
            // toast and no navigation.
            ArrayList<UserLocationCodec> locations = SQLDatabaseApi.readQueryData(CoordinatesSchema.class, getContext(), new UserLocationCodec(null, user.getFacebookId())); // read the local database for the location
            if (locations == null || locations.size() == 0 )
            {
                Toast.makeText(getActivity(), "Sorry, No location for " + user.getFullName(), Toast.LENGTH_SHORT).show();
                return;
            }
            // The location is published through its subject before the home fragment is loaded.
            SubjectsLib.getInstance().get(UserLocationCodec.class).addCodec(locations.get(0)); // notify the location observers
            activity.loadHomeFragment();
        }
        else if(event == EFriendEvent.DELETE)
        {
            // The removal goes through the subject, where this fragment is registered with an
            // onDeleted that removes the row from the adapter; the friend is then notified
            // remotely along with the owner's profile.
            SubjectsLib.getInstance().get(UserCodec.class).deleteCodec(user);
            FirebaseApi.getInstance().sendDeleteFriendNotification(user, MetadataManager.getOwnerProfile(getContext()));
        }
        else if( event == EFriendEvent.SWITCH_UPDATE)
        {
            // Flips the flag on the in-memory codec; the new value true adds an UpdateFriendCodec
            // to its subject, and false removes one built from the same user.
            user.setMeUpdatingFriend(!user.isMeUpdatingFriend());
            if (user.isMeUpdatingFriend())
            {
                SubjectsLib.getInstance().get(UpdateFriendCodec.class).addCodec(new UpdateFriendCodec(user));
            }
            else
            {
                SubjectsLib.getInstance().get(UpdateFriendCodec.class).deleteCodec(new UpdateFriendCodec(user));
            }
            Log.d(FriendsFragment.class.getName(),"switch changed");
        }
    }


    /**
     * Additions are ignored, so the list shows only the rows read at view creation, plus later
     * updates and removals.
     */
    @Override
    public void onAdded(UserCodec codec){}


    @Override
    public void onUpdated(UserCodec codec)
    {
        if (friendsAdapter != null)
        {
            friendsAdapter.updateItem(codec);
        }
    }

    @Override
    public void onDeleted(UserCodec codec)
    {
        if (friendsAdapter != null)
        {
            friendsAdapter.removeItem(codec);
        }
    }
}

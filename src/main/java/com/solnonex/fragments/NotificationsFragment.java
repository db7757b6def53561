/*
 * Lists stored notifications and lets the user confirm or decline the friend requests among them.
 * After the activity is created it registers with the NotificationCodec subject, loads every
 * NotificationsSchema row into codecsList and attaches a FriendRequestNotificationAdapter when the
 * list is non-empty. Subject callbacks reload the whole list from the database: onAdded swaps in a
 * new adapter, while onDeleted removes the item from the existing one. Each replacement of
 * codecsList happens under the write lock. onDestroy deletes every notification that is not an
 * add-friend request before unregistering.
 */
package com.solnonex.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.solnonex.activities.R;
import com.solnonex.adapters.FriendRequestNotificationAdapter;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.api.SubjectsLib;
import com.solnonex.enums.ENotification;
import com.solnonex.enums.ENotificationEvent;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.schemas.CoordinatesSchema;
import com.solnonex.schemas.NotificationsSchema;
import com.solnonex.services.TasksHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class NotificationsFragment extends Fragment
        implements FriendRequestNotificationAdapter.INotificationAdapterOnClickHandler, IObserver<NotificationCodec>
{
    /**
     * Replaced wholesale, never edited in place, each time the notifications table is re-read.
     */
    private ArrayList<NotificationCodec> codecsList;
    /**
     * readLock and writeLock below are views of this one lock, so holding the write lock excludes
     * readers.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    protected final Lock readLock = readWriteLock.readLock();
    protected final Lock writeLock = readWriteLock.writeLock();

    FriendRequestNotificationAdapter notificationsAdapter;
    private SharedPreferences sharedPref;

    public static NotificationsFragment newInstance()
    {
        NotificationsFragment fragment = new NotificationsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        // Registered before the table is read; unregistered at the end of onDestroy.
        SubjectsLib.getInstance().get(NotificationCodec.class).register(this);
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        super.onActivityCreated(savedInstanceState);

        RecyclerView notificationsListView = getActivity().findViewById(R.id.all_notifications_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        notificationsListView.setLayoutManager(linearLayoutManager);
        notificationsListView.setHasFixedSize(true);
        try
        {
            // read the notifications from the database

            writeLock.lock();
            try
            {
                // Loaded under the write lock because it replaces the list reference.
                codecsList = SQLDatabaseApi.readQueryData(NotificationsSchema.class, getContext(), null);
            }
            finally
            {
                writeLock.unlock();
            }

            TextView header = getActivity().findViewById(R.id.notifications_textview);
            // Only the size check and the adapter creation are under the read lock; setAdapter
            // runs after the unlock.
            readLock.lock();
            try
            {
                if(codecsList.size() == 0)
                {
                    // The early return still passes through finally, so the read lock is released;
                    // with two stored rows the other branch shows "New Notifications(2)".
                    header.setText("No new notifications yet...");
                    // Returning here leaves notificationsAdapter null; onAdded attaches one.
                    return;
                }
                else
                {
                    header.setText(String.format("New Notifications(%d)", codecsList.size()));
                    notificationsAdapter = new FriendRequestNotificationAdapter(getActivity(), codecsList, this);
                }
            }
            finally
            {
                readLock.unlock();
            }

            notificationsListView.setAdapter(notificationsAdapter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(int itemIndex, ENotificationEvent event)
    {
        // Rejects positions outside the current list, which a reload in onAdded or onDeleted may
        // have replaced since the adapter reported the position.
        if(itemIndex < 0 || itemIndex >= codecsList.size())
        {
            Log.e(getClass().getName(),"index is out of bound, will not handle the event");
            return;
        }
        NotificationCodec notification = codecsList.get(itemIndex);
        if( event == ENotificationEvent.CONFIRM)
        {
            // if confirmed successfully and the location of the user is stored on the local database then grant it to the user
            UserCodec user = TasksHandler.confirmFriendRequest(getContext(), notification);
            // A null user means the confirm task failed; otherwise a toast appears only when no
            // stored location could be granted.
            if( user == null)
            {
                showToast("Failed to confirm " + notification.getFullname());
            }
            else if (!permitLocation(user))
            {
                showToast("You will receive the location of " + notification.getFullname() + " on his/her next location update");
            }
        }
        else if( event == ENotificationEvent.DECLINE)
        {
            // Declining only hands the request to TasksHandler; the list is not touched here.
            TasksHandler.ignoreFriendRequest(getContext(), notification);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.w(NotificationsFragment.class.getName(), "will delete all the notifications that are not friend request");
        // The filter runs under the write lock, but the deletions run after the unlock, while this
        // fragment is still registered because unregistering comes last.
        if (codecsList != null)
        {
            List<NotificationCodec> nonFriendRequests;
            writeLock.lock();
            try
            {
                // Keeps every notification whose type is not ADD_FRIEND_REQUEST; e.g. one request
                // plus two other notices yields the two notices to delete.
                nonFriendRequests = codecsList.stream().filter(n -> n.getRequestType() != ENotification.ADD_FRIEND_REQUEST).collect(Collectors.toList());
            }
            finally
            {
                writeLock.unlock();
            }

            nonFriendRequests.forEach(notification -> SubjectsLib.getInstance().get(NotificationCodec.class).deleteCodec(notification));
        }

        SubjectsLib.getInstance().get(NotificationCodec.class).unregister(this);
    }

    private void showToast(String text)
    {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true when a stored location for the friend's Facebook id was found and rewritten
     * with permission granted, and false when none exists.
     */
    private boolean permitLocation(UserCodec codec)
    {
        // read the locations database to get the friend's location
        UserLocationCodec queryParam = new UserLocationCodec();
        queryParam.setFacebookId(codec.getFacebookId());
        ArrayList<UserLocationCodec> locations = SQLDatabaseApi.readQueryData(CoordinatesSchema.class, getContext(), queryParam);

        if (locations != null && locations.size() > 0)
        {
            // Deletes the rows matching the query, then reinserts only the first match with the
            // permission flag set.
            SQLDatabaseApi.delete(CoordinatesSchema.class, getContext(), queryParam);
            queryParam = locations.get(0);
            queryParam.setPermissionGranted(true);
            SQLDatabaseApi.insertToDatabase(CoordinatesSchema.class, queryParam.getSchemaContentValues(), getContext());

            return true;
        }

        return false;
    }

    @Override
    public void onAdded(NotificationCodec codec)
    {
        writeLock.lock();
        try
        {
            // The whole list is reloaded rather than appending the single codec, and an adapter
            // on the reloaded list replaces the one on the old list.
            codecsList = SQLDatabaseApi.readQueryData(NotificationsSchema.class, getContext(), null);
        }
        finally
        {
            writeLock.unlock();
        }

        // A fresh adapter is built on every addition, including when onActivityCreated left none
        // because the list was empty.
        notificationsAdapter = new FriendRequestNotificationAdapter(getActivity(), codecsList, this);
        // The list view is looked up again from the activity because no reference to it is kept
        // from onActivityCreated.
        RecyclerView notificationsListView = getActivity().findViewById(R.id.all_notifications_list_view);
        notificationsListView.setAdapter(notificationsAdapter);
    }

    @Override
    public void onDeleted(NotificationCodec codec)
    {
        writeLock.lock();
        try
        {
            // The list is reloaded, but the adapter built on the earlier list only has the deleted
            // codec removed from it; with no adapter yet, only the reload happens.
            codecsList = SQLDatabaseApi.readQueryData(NotificationsSchema.class, getContext(), null);
        }
        finally
        {
            writeLock.unlock();
        }

        if (notificationsAdapter != null)
        {
            notificationsAdapter.removeItem(codec);
        }
    }
}

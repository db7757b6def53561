/*
 * Shows the users matched by a search intent's query in a list fed live from a Firebase query,
 * with one action button per row. handleIntent, called from onCreate and onNewIntent, turns an
 * ACTION_SEARCH intent into a query and passes it to initializeQuery. initializeQuery builds a
 * FirebaseUI adapter whose rows each load a profile picture in the background. The button state
 * for each bound row comes from local SQL lookups: an existing friend, a request already sent, the
 * owner's own entry, or a stored friend-request notification. A click sends or withdraws a friend
 * request through the FriendsRequestsCodec subject from SubjectsLib. The adapter listens from
 * initializeQuery until onStop, or until a new search replaces it.
 */
package com.solnonex.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.solnonex.api.FacebookDownloaderApi;
import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.api.SubjectsLib;
import com.solnonex.commons.Utils;
import com.solnonex.enums.EAddButtonStatus;
import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.FriendsRequestsCodec;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.holders.SearchResultCodecHolder;
import com.solnonex.interfaces.ICodecs;
import com.solnonex.schemas.NotificationsSchema;
import com.solnonex.schemas.SentFriendsRequestsSchema;
import com.solnonex.schemas.UsersSchema;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

/**
 * this activity will show a list of users who are found using the query.
 */
public class SearchResultsActivity extends AppCompatActivity {
    /**
     * Replaced on each search and kept as a field so that onStop and the next search can stop its
     * listening.
     */
    FirebaseRecyclerAdapter<UserCodec, SearchResultCodecHolder> mAdapter;
    RecyclerView mRecycler;
    LinearLayoutManager mManager;
    /**
     * One dialog is shared by showProgressDialog and hideProgressDialog and is reused across
     * searches.
     */
    ProgressDialog progress;
    SharedPreferences sharedPref;
    /**
     * Profile of the signed-in user from MetadataManager. Its Facebook id goes into each friend
     * request, and each row is compared with it to find the owner's own entry.
     */
    UserCodec owner;
    /**
     * Set to this activity in onCreate. The adapter's bind code and the lookups use it for
     * resources, downloads, toasts and database reads.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        progress = new ProgressDialog(this);
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        // handleIntent runs before context and owner are assigned; rows bind later, once both are
        // set.
        handleIntent(getIntent());
        context = this;
        owner = MetadataManager.getOwnerProfile(context);
    }

    private void showProgressDialog() {
        progress.setMessage("Searching for users...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
    }

    private void hideProgressDialog() {
        // hide rather than dismiss keeps the same dialog, so a later search can show it again.
        progress.hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the action-bar home item is handled, as back navigation; any other item returns
        // false and is left unconsumed.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }


    /**
     * Each call builds a new layout manager and adapter. On onNewIntent the old adapter stops
     * listening and the new one replaces it in the recycler.
     */
    private void initializeQuery(Query databaseReference) {

        mRecycler = findViewById(R.id.friends_search_result);

        // Set up Layout Manager
        mManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mManager);


        // The FirebaseRecyclerAdapter class and options come from the FirebaseUI library
        FirebaseRecyclerOptions<UserCodec> options =
                new FirebaseRecyclerOptions.Builder<UserCodec>()
                        .setQuery(databaseReference, UserCodec.class)
                        .build();
        // Stopping the previous adapter first keeps the replaced query from still pushing updates
        // into the recycler.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        // FirebaseUI maps each child of the query to a UserCodec and supplies the model and
        // position for each bind.
        mAdapter = new FirebaseRecyclerAdapter<UserCodec, SearchResultCodecHolder>(options) {
            @Override
            public SearchResultCodecHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                return new SearchResultCodecHolder(inflater.inflate(R.layout.list_item_one_button_fragment, viewGroup, false));
            }

            @Override
            protected void onBindViewHolder(SearchResultCodecHolder viewHolder, int position, UserCodec model) {
                Log.d(SearchResultsActivity.class.getName(), "--> loading image");
                // The blank portrait is set first so a recycled holder does not keep showing the
                // previous user's picture while the download runs.
                Bitmap croppedCircleBitmap = Utils.getCroppedBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.com_facebook_profile_picture_blank_portrait));
                viewHolder.profileImage.setImageBitmap(croppedCircleBitmap);
                // The download runs off the UI thread; the picture is set on the UI thread, and only
                // if the holder still shows this position.
                CompletableFuture.runAsync(() -> {
                    Bitmap bitmap = FacebookDownloaderApi.downloadProfilePicture(model.getFacebookId(), context);
                    Bitmap cropped = Utils.getCroppedBitmap(bitmap);
                    // A null crop leaves the blank placeholder in place.
                    if (cropped != null) {
                        runOnUiThread(() -> {
                            if (viewHolder.getAdapterPosition() == position) {
                                viewHolder.profileImage.setImageBitmap(cropped);
                            }
                        });
                    }
                    Log.d(SearchResultsActivity.class.getName(), "<-- Finished loading image");
                });

                // A new listener is set on each bind and replaces the one from the holder's
                // previous row, so clicks act on the model bound last.
                Button button = viewHolder.itemView.findViewById(R.id.add_search_button);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the button blocks a second tap while the request runs. The
                        // finally block enables it again, even after the early return on a failed
                        // add.
                        button.setEnabled(false);
                        try {
                            // The request codec pairs the owner's Facebook id with the row user's
                            // id and carries the row's model.
                            FriendsRequestsCodec friendsRequestsCodec = new FriendsRequestsCodec(owner.getFacebookId(), model.getFacebookId(),model);
                            // The button's current label holds the state. Add sends a request and
                            // becomes Sent, and Sent withdraws it and becomes Add. Any other
                            // label, such as friend, me or pending, does nothing.
                            if (EAddButtonStatus.Add.equalsName(button.getText().toString())) {
                                try {
                                    SubjectsLib.getInstance().get(FriendsRequestsCodec.class).addCodec(friendsRequestsCodec);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(getClass().getName(), e.getMessage());
                                    Toast.makeText(context, "Failed to send request to " + model.getFullName(), Toast.LENGTH_SHORT).show();
                                    // Returning here leaves the label at Add, so the user can try
                                    // again.
                                    return;
                                }
                                button.setText(EAddButtonStatus.Sent.toString());

                            } else if (EAddButtonStatus.Sent.equalsName(button.getText().toString())) {
                                SubjectsLib.getInstance().get(FriendsRequestsCodec.class).deleteCodec(friendsRequestsCodec);
                                button.setText(EAddButtonStatus.Add.toString());
                            }
                        } finally {
                            button.setEnabled(true);
                        }
                    }

                });

                // The checks run in order and the first match wins: friend, then sent request,
                // then the owner's own row, then a stored request notification. With no match the
                // row stays Add. For example, a user who is a friend and also has a notification
                // shows AlreadyMyFriend.
                EAddButtonStatus status = EAddButtonStatus.Add;
                if (isMyFriend(model)) {
                    status = EAddButtonStatus.AlreadyMyFriend;
                } else if (isFriendRequestAlreadySent(model)) {
                    status = EAddButtonStatus.Sent;
                } else if (owner.getFacebookId().equals(model.getFacebookId())) {
                    status = EAddButtonStatus.Me;
                } else if (isPendingFriendRequest(model)) {
                    status = EAddButtonStatus.Pending;
                }
                viewHolder.bindToUser(model, status);
                // Hiding on bind removes the spinner once rows start arriving from the query.
                hideProgressDialog();
            }
        };

        mRecycler.setAdapter(mAdapter);
        mAdapter.startListening();
        hideProgressDialog();
    }

    /**
     * Looks in the local notifications table for an ADD_FRIEND_REQUEST record with this user's
     * Facebook id. Any match counts, and a null result counts as none.
     */
    private boolean isPendingFriendRequest(UserCodec model) {
        NotificationCodec notificationCodec = new NotificationCodec();
        notificationCodec.setRequestType(ENotification.ADD_FRIEND_REQUEST);
        notificationCodec.setFacebookId(model.getFacebookId());
        ArrayList<ICodecs> data = SQLDatabaseApi.readQueryData(
                NotificationsSchema.class, this, notificationCodec);
        return data != null && data.size() > 0;
    }

    /**
     * True when the local sent-requests table holds a record matching the owner's id and this
     * user's id. The codec is built without a model and serves only as a lookup key.
     */
    public boolean isFriendRequestAlreadySent(UserCodec model) {
        FriendsRequestsCodec friend = new FriendsRequestsCodec(owner.getFacebookId(), model.getFacebookId(),null);

        ArrayList<ICodecs> friendRequestCodecs = SQLDatabaseApi.readQueryData(SentFriendsRequestsSchema.class, context, friend);
        return friendRequestCodecs != null && friendRequestCodecs.size() > 0;

    }

    /**
     * Treats the row user as a friend when the local users table returns any record for this
     * UserCodec; null or empty means not a friend.
     */
    private boolean isMyFriend(UserCodec model) {
        ArrayList<ICodecs> myFriends = SQLDatabaseApi.readQueryData(UsersSchema.class, context, model);
        return myFriends != null && myFriends.size() > 0;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new search instead of the intent that first started
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents other than ACTION_SEARCH are ignored, which leaves mAdapter null and shows no
        // spinner.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            showProgressDialog();
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d(getClass().getName(), "The search query is " + query);
            Query databaseReference = FirebaseApi.getInstance().searchResultsQuery(query);
            initializeQuery(databaseReference);
            hideProgressDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the adapter exists only after a search intent was handled
        if (mAdapter != null) {
            // Stopping here keeps the Firebase listener from delivering rows while the activity is
            // not visible.
            mAdapter.stopListening();
        }
    }
}

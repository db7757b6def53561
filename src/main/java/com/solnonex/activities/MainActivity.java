/*
 * Hosts the main screen: a map centred on the owner, a bottom navigation bar that swaps the map,
 * friends and notifications fragments, and a toolbar menu with search, settings and logout.
 * onCreate loads preferences and counts launches for the rating reminder. It asks for the map
 * asynchronously and, in parallel, builds the observers, registers them with the SubjectsLib
 * subjects and starts the Firebase listener service; pendingForMaps joins that work once the map
 * is ready and permission is held. Each location fix goes through updateLocation into
 * MetadataManager, the cached field, the map camera and a Firebase write to friends read from the
 * local users table. Logout revokes the Facebook permissions, wipes the three local tables and
 * returns to the login screen.
 */
package com.solnonex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import com.solnonex.api.FacebookDownloaderApi;
import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MapsApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.api.SubjectsLib;
import com.solnonex.commons.Constants;
import com.solnonex.commons.Utils;
import com.solnonex.firebase.codecs.FriendsRequestsCodec;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.firebase.codecs.UpdateFriendCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.fragments.FriendsFragment;
import com.solnonex.fragments.MapsFragment;
import com.solnonex.fragments.NotificationsFragment;
import com.solnonex.fragments.RateDialogFragment;
import com.solnonex.interfaces.IObserver;
import com.solnonex.observers.NewFriendRequestObserver;
import com.solnonex.observers.NewLocationObserver;
import com.solnonex.observers.NewMeFollowFriendStatusUpdateObserver;
import com.solnonex.observers.NewNotificationObserver;
import com.solnonex.observers.NewUserObserver;
import com.solnonex.schemas.CoordinatesSchema;
import com.solnonex.schemas.NotificationsSchema;
import com.solnonex.schemas.UsersSchema;
import com.solnonex.services.FirebaseListenerIntentService;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Serves as the map-ready callback, as its own preference listener and as an observer of
 * notification codecs, whose two callbacks only log.
 */
public class MainActivity extends AppCompatActivity
        implements OnMapReadyCallback, SharedPreferences.OnSharedPreferenceChangeListener,
        IObserver<NotificationCodec> {

    private NewNotificationObserver notificationObserver;
    private NewMeFollowFriendStatusUpdateObserver followStatusUpdateObserver;
    private Context context;
    /**
     * Set by the first back press and cleared by a delayed handler 2000 ms later; a second press
     * while it is true moves the task to the back.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Null until onMapReady runs; every MapsApi.getInstance call passes whatever this holds at
     * that moment.
     */
    private GoogleMap googleMap;
    private Activity activity;
    /**
     * Set only by registerLocationChangesEvents, so it stays null when location permission is
     * never granted; onDestroy checks for that before removing updates.
     */
    private LocationManager mlocationManager;
    private NewLocationObserver locationObserver;
    private NewUserObserver userObserver;
    private NewFriendRequestObserver friendRequestObserver;
    /**
     * Kept so that logout stops the same service that onCreate started.
     */
    private Intent foregroundIntentServiceFirebase;
    LocationListener locationListener;
    private SharedPreferences sharedPref;
    private boolean jumpToFriend;
    private boolean remindToRate;
    /**
     * Completes when both background branches are done: observers built and then registered, and
     * the Firebase service started.
     */
    CompletableFuture<Void> pendingForMaps;
    /**
     * Item id of the fragment on screen; it starts at home to match the fragment loaded on a fresh
     * start.
     */
    private int selectedFragment = R.id.navigation_home;
    /**
     * Replaced with a new map on each getMyFriends call.
     */
    private HashMap<String, UserCodec> myFriends;
    /**
     * Cached owner location; getLocation falls back to the value stored in MetadataManager while
     * this is null.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        activity = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTheme);
        setSupportActionBar(toolbar);
        // Refreshes the owner's Facebook-profile-to-Firebase-id mapping, using the profile kept by
        // MetadataManager.
        FirebaseApi.getInstance().
                updateMyFacebookProfileToFirebaseIdMapping(MetadataManager.getOwnerProfile(context));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later with the map, so googleMap stays null until then.
        mapFragment.getMapAsync(this);

        // Must come before updateAppViews and showAppRater, which read sharedPref and
        // remindToRate.
        setupSharedPreferences();
        updateAppViews();

        // thenRun makes registration wait until initObservers has filled the observer fields,
        // while the service start runs alongside on the common pool; onMapReady joins the combined
        // future.
        pendingForMaps = CompletableFuture.allOf(
                CompletableFuture.runAsync(() -> initObservers())
                        .thenRun(() ->
                                initializeSubjects()),
                CompletableFuture.runAsync(() -> startFirebaseIntentService())
        );


        // Runs after updateAppViews, so the launch just counted takes part in the threshold check.
        showAppRater();


        FloatingActionButton fab = findViewById(R.id.fab);
        // Passes true so the camera moves to the owner even when it already shows that position.
        fab.setOnClickListener(v -> {
            updateCameraLocation(true);
        });
        setupBottomNavigation();
        // On recreation the fragment manager restores the previous content, so the home fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            loadHomeFragment();
        }
    }

    private void initObservers() {
        // Builds the five observers that initializeSubjects registers; the location observer
        // receives googleMap as it stands when this runs.
        followStatusUpdateObserver = new NewMeFollowFriendStatusUpdateObserver(context);
        friendRequestObserver = new NewFriendRequestObserver(context);
        locationObserver = new NewLocationObserver(this, googleMap);
        userObserver = new NewUserObserver(context);
        notificationObserver= new NewNotificationObserver(this);
    }


    /**
     * stores an integer value in the SharedPreferences.
     *
     * @param name
     * @param value
     */
    private void storeInt(String name, int value) {
        // commit writes synchronously, so a read right after this call sees the new value.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    /**
     * update the number of views of the application
     */
    private void updateAppViews() {
        // A missing counter reads as 0, so the first launch stores 1.
        int num = sharedPref.getInt(getString(R.string.num_of_app_views), 0) + 1;
        storeInt(getString(R.string.num_of_app_views), num);
    }

    /**
     * If the application was viewed enough times since the last reminder, show a rating dialog
     * when reminders are enabled.
     */
    private void showAppRater() {
        int numOfRatemeViewed = sharedPref.getInt(getString(R.string.num_of_rateremind_views), 0);
        int numOfViews = sharedPref.getInt(getString(R.string.num_of_app_views), 0);

        // Example: if the delta resource were 10, with the last reminder at 5 views and 16 views
        // now, 16 - 5 = 11 > 10 and the dialog shows; at 15 views the difference is 10 and nothing
        // happens.
        if (numOfViews - numOfRatemeViewed >
                getResources().getInteger(R.integer.delta_views_to_rate_remind)) {
            if (remindToRate) {

                RateDialogFragment rateDialogFragment = new RateDialogFragment();
                rateDialogFragment.show(getSupportFragmentManager(), "Rate App");
            }

            // The reminder mark advances even when reminders are switched off, so the next check
            // waits for another full delta of launches.
            storeInt(getString(R.string.num_of_rateremind_views), numOfViews);

        }
    }

    private void setupSharedPreferences() {
        // Private to this app and named after the class, so every instance of this activity reads
        // and writes the same file.
        sharedPref = getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        // Unregistered again in onDestroy.
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        // These start from the stored values, with the resource defaults when none is stored, and
        // follow later changes through onSharedPreferenceChanged.
        jumpToFriend = sharedPref.getBoolean(getString(R.string.preferences_locate_friends_key),
                getResources().getBoolean(R.bool.pref_jump_to_friend_default));
        remindToRate = sharedPref.getBoolean(getString(R.string.preferences_rate_app_reminder),
                getResources().getBoolean(R.bool.pref_rate_app_remindme));
    }

    /**
     * Reached only through thenRun after initObservers, so each observer field passed here is
     * already set.
     */
    private void initializeSubjects() {
        SubjectsLib.getInstance().get(UserCodec.class).register(userObserver);
        SubjectsLib.getInstance().get(UserLocationCodec.class).register(locationObserver);
        SubjectsLib.getInstance().get(NotificationCodec.class).register(notificationObserver);
        SubjectsLib.getInstance().get(FriendsRequestsCodec.class).
                register(friendRequestObserver);
        SubjectsLib.getInstance().get(UpdateFriendCodec.class).
                register(followStatusUpdateObserver);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch rereads only the key that changed, using the same resource default as
        // setupSharedPreferences.
        if (key != null && key.equals(getString(R.string.preferences_locate_friends_key))) {
            jumpToFriend = sharedPref.getBoolean(key,
                    getResources().getBoolean(R.bool.pref_jump_to_friend_default));
        }
        if (key != null && key.equals(getString(R.string.preferences_rate_app_reminder))) {
            remindToRate = sharedPref.getBoolean(key,
                    getResources().getBoolean(R.bool.pref_rate_app_remindme));
        }
        // New friends arrive as a string set of Facebook ids written under this key; a missing set
        // reads as empty and moves nothing.
        if (key != null && key.equals(getString(R.string.firebase_trigger_new_friends))) {
            Log.d(getClass().getName(), "new friends were triggered");
            Set<String> newFriendsFbIds = sharedPref.getStringSet(key, new HashSet<>());
            // Read once, so every id below is checked against the same snapshot of the users
            // table.
            HashMap<String, UserCodec> m = getMyFriends();
            // Each id is looked up in the coordinates table and the first row is taken; an id with
            // no stored row is skipped. Only ids that are also known users move the camera, and
            // jumpToFriend controls whether the camera jumps.
            newFriendsFbIds.stream().
                    map(fbId -> new UserLocationCodec(null, fbId)).
                    map(friendLocation ->
                            SQLDatabaseApi.<CoordinatesSchema, UserLocationCodec>readQueryData(CoordinatesSchema.class, context,
                                    friendLocation)
                    ).
                    filter(rows -> !rows.isEmpty()).
                    map(rows -> rows.get(0)).
                    filter(uloc -> m.containsKey(uloc.getFacebookId())).
                    forEach(ulc ->
                            MapsApi.getInstance(googleMap, activity).updateCameraLocation(ulc,
                                    m.get(ulc.getFacebookId()), jumpToFriend,
                                    context));
        }
    }

    private void startFirebaseIntentService() {
        // Starts the firebase listener service
        foregroundIntentServiceFirebase = new Intent(this, FirebaseListenerIntentService.class);
        // startService returns at once; the service keeps running apart from the background thread
        // that called this.
        this.startService(foregroundIntentServiceFirebase);
    }

    /**
     * Called by the location listener and by startMaps; a null location changes nothing.
     */
    public void updateLocation(Location location) {
        if (location != null) {
            // Persisted so getLocation can restore it while the field is empty, and cached here
            // for the camera update and broadcast below, which read it back through getLocation.
            MetadataManager.setOwnerLocation(location, context);
            this.location = location;
            // update the location on the map
            updateCameraLocation(false);
            // make sure to broadcast the new location to the friends on firebase
            broadcastMyLocationToFriends();
        }
    }

    /**
     * Loads from MetadataManager once when the field is null; if that also yields null, the next
     * call tries again.
     */
    private Location getLocation(){

        if (location == null){
            location = MetadataManager.getOwnerLocation(context);
        }

        return location;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the MapsApi instance to clear its map state before this activity goes away.
        MapsApi.getInstance(googleMap, this).clear();
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        if (mlocationManager != null) {
            mlocationManager.removeUpdates(locationListener);
        }

        // Unregisters the same five observers that initializeSubjects registered, so the subjects
        // stop calling into this activity.
        SubjectsLib.getInstance().get(UserCodec.class).unregister(userObserver);
        SubjectsLib.getInstance().get(UserLocationCodec.class).unregister(locationObserver);
        SubjectsLib.getInstance().get(NotificationCodec.class).unregister(notificationObserver);
        SubjectsLib.getInstance().get(FriendsRequestsCodec.class).unregister(
                friendRequestObserver);
        SubjectsLib.getInstance().get(UpdateFriendCodec.class).unregister(
                followStatusUpdateObserver);

    }

    /**
     * Sends the current location to the friends through firebase.
     */
    public void broadcastMyLocationToFriends() {

        // Friends come from the local users table, and the location is the cached one or, failing
        // that, the stored one.
        HashMap<String, UserCodec> friendsUsers = getMyFriends();
        FirebaseApi.getInstance().writeMyLocationToFirebase(MetadataManager.getOwnerProfile(context),
                friendsUsers, getLocation());

    }

    /**
     * Request location permission, so that we can get the location of the
     * device. The result of the permission request is handled by a callback,
     * onRequestPermissionsResult.
     */

    private void requestLocationPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(findViewById(android.R.id.content), R.string.location_permission_granted,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok,
                            view -> ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                    Constants.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)).show();
        } else {
            // onRequestPermissionsResult checks the same request code.
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.location_unavailable,
                    Snackbar.LENGTH_SHORT).show();
            // The rationale path asks for fine and coarse together while this path asks only for
            // fine; onRequestPermissionsResult reads just the first result either way.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                    .ACCESS_FINE_LOCATION}, Constants.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }


    /**
     * Adds a location manager so that the user's location updates are received.
     */
    @SuppressLint("MissingPermission")
    private void registerLocationChangesEvents() {
        mlocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Every fix goes to updateLocation; the status and provider callbacks are left empty.
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                try {
                    updateLocation(location);
                } catch (Exception ex) {
                    // Exceptions from updateLocation are caught and logged so that one failed
                    // update does not break the listener.
                    Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
                }
                // Logged after each fix, whether or not updateLocation succeeded.
                Log.v(this.getClass().getName(), "Update my location on server");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

        };
        try {
            if (mlocationManager != null) {
                // Only the network provider is used, with updates no more often than the
                // configured interval and only after at least 10 metres of movement.
                mlocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        Constants.GPS_UPDATE_MSSECONDS_INTERVAL, 10.0F,
                        locationListener);
            }
        } catch (Exception e) {
            // A failed subscription is only logged; the map still runs but gets no listener fixes.
            Log.e(this.getClass().getName(), e.toString());
        }
    }

    /**
     * Builds an owner location codec from getLocation and the owner's Facebook id; the flag is
     * forwarded unchanged, true from the floating button and false from updateLocation.
     */
    private void updateCameraLocation(boolean doIfSamePositionAlready) {
        MapsApi.getInstance(googleMap, this).updateCameraLocation(
                new UserLocationCodec(
                        this.getLocation(),
                        MetadataManager.getOwnerProfile(context).getFacebookId()),
                MetadataManager.getOwnerProfile(context), doIfSamePositionAlready, this);
    }


    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {


        // Other request codes are ignored. An empty grantResults, as when the request is
        // interrupted, counts as denied, and only the first result decides even when fine and
        // coarse were both requested.
        if (requestCode == Constants.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            // Request for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start the maps.
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.location_permission_granted, Snackbar.LENGTH_SHORT
                ).show();
                startMaps();
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.location_permission_denied,
                        Snackbar.LENGTH_SHORT)
                        .show();

            }

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first because startMaps and every later MapsApi call use it.
        this.googleMap = googleMap;
        // Either fine or coarse permission is enough to start the map.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // When permission must be requested instead, pendingForMaps is not joined here.
            startMaps();
            // wait for the observers and the firebase service to be set up
            pendingForMaps.join();
        } else {
            // If the user grants it, onRequestPermissionsResult calls startMaps.
            requestLocationPermission();
        }

    }

    @SuppressLint("MissingPermission")
    private void startMaps() {
        // Reached only after a permission check or grant, which is why the lint warning is
        // suppressed.
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Comes before the fallback below because getLastBestLocation is given mlocationManager,
        // which this call sets.
        this.registerLocationChangesEvents();
        // make the first point for friend location
        if (this.getLocation() == null) {
            // With neither a cached nor a stored location, the best last known fix seeds the first
            // position and triggers a broadcast to friends.
            Location fbLocation = MapsApi.getInstance(googleMap, activity).
                    getLastBestLocation(mlocationManager);
            this.updateLocation(fbLocation);
        }
    }

    /**
     * on click back twice close the app
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // Sends the task to the background instead of finishing the activity.
            moveTaskToBack(true);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.press_back_twice),
                Toast.LENGTH_SHORT).show();

        // Example: a second press within 2000 ms of the first exits; after that the flag resets
        // and the next press shows the toast again.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Inflate the menu options on the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The owner's profile picture is downloaded while the menu is built, then cropped and set
        // as the toolbar icon.
        Bitmap croppedBitmap = Utils.getCroppedBitmap(FacebookDownloaderApi.
                downloadProfilePicture(MetadataManager.getOwnerProfile(context).getFacebookId(),
                        this));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), croppedBitmap);
        getSupportActionBar().setIcon(drawable);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search_toolbar_button).getActionView();
        // Without a search service the SearchView is left without searchable configuration.
        if (searchManager != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Define and implement the bottom navigation options (actions)
     */
    private void setupBottomNavigation() {
        BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
                = item -> {
            /*in order not to load the same fragment once again*/
            if (selectedFragment == item.getItemId())
                return true;
            FloatingActionButton fab = findViewById(R.id.fab);
            // Only the map screen shows the floating button, since that button recentres the map.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    fab.setVisibility(View.VISIBLE);
                    loadHomeFragment();
                    return true;
                case R.id.navigation_dashboard:
                    fab.setVisibility(View.GONE);
                    loadFriendsFragment();
                    return true;
                case R.id.navigation_notifications:
                    fab.setVisibility(View.GONE);
                    loadNotificationsFragment();
                    return true;
            }
            // Returning false for an unknown item leaves the bottom navigation selection
            // unchanged.
            return false;
        };

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    /**
     * Invoke an action when an action item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.search_toolbar_button:
                // The search item opens its action view, so selecting it needs no further handling
                // here.
                return true;
            case R.id.action_logout:
                // Logout and the service stop happen at once; logoutCompletely logs out again once
                // the permissions request returns.
                LoginManager.getInstance().logOut();
                stopService(foregroundIntentServiceFirebase);
                logoutCompletely();
                return true;
            case R.id.action_settings:
                // Open settings activity
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void wipeDatabases() {
        Log.v(this.getClass().getName(), "wipe the databases...");
        // Clears the users, coordinates and notifications tables that getMyFriends and the
        // location code read.
        SQLDatabaseApi.delete(UsersSchema.class, context, null);
        SQLDatabaseApi.delete(CoordinatesSchema.class, context, null);
        SQLDatabaseApi.delete(NotificationsSchema.class, context, null);
    }

    /**
     * When the user clicks the logout button, revoke the permissions, wipe the local data and
     * go back to the login screen.
     */
    private void logoutCompletely() {
    /* make the API call */
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/",
                null, HttpMethod.DELETE, callback -> {
            // Runs in the callback of the DELETE on /me/permissions whatever its response, so
            // local state is cleared even when the request fails.
            AccessToken.setCurrentAccessToken(null);
            LoginManager.getInstance().logOut();
            FirebaseApi.getInstance().stopListenning();
            wipeDatabases();
            // The activity is finished before the login screen starts, so back from login does not
            // return here.
            finish();
            goToLogin();
        }).executeAsync();

    }

    private void goToLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // NO_HISTORY keeps the login screen out of the back stack once the user leaves it.
        loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(loginIntent);
    }

    /**
     * Replace the relevant fragment, and provide it with relevant bundle
     */
    public void loadHomeFragment() {
        // Set before the swap so the navigation listener ignores a repeated tap on this item.
        selectedFragment = R.id.navigation_home;
        MapsFragment fragment = new MapsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Uses the framework fragment manager, separate from the support manager that holds the
        // map fragment.
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Replace the relevant fragment, and provide it with relevant bundle
     */
    private void loadFriendsFragment() {
        selectedFragment = R.id.navigation_dashboard;
        // A new instance replaces the current fragment on each switch; no earlier instance is
        // reused.
        FriendsFragment fragment = FriendsFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Replace the relevant fragment, and provide it with relevant bundle
     */
    private void loadNotificationsFragment() {
        selectedFragment = R.id.navigation_notifications;
        NotificationsFragment fragment = NotificationsFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    public HashMap<String, UserCodec> getMyFriends() {
        ArrayList<UserCodec> userCodecs = SQLDatabaseApi.readQueryData(UsersSchema.class, context,
                null);


        // A fresh map on each call; if two rows share a Facebook id, the one read last wins.
        myFriends = new HashMap<>();
        userCodecs.forEach(uc -> myFriends.put(uc.getFacebookId(), uc));

        return myFriends;
    }

    @Override
    public void onAdded(NotificationCodec notificationCodec) {
        // Only logs; notification changes do not update this activity.
        Log.d(MainActivity.class.getName(), "onDeleted- Update the badge and the recycler view");
    }

    @Override
    public void onDeleted(NotificationCodec notificationCodec) {
        Log.d(MainActivity.class.getName(), "onDeleted- Update the badge and the recycler view");
    }
}

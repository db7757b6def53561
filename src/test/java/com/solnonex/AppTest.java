package com.solnonex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.solnonex.activities.LoginActivity;
import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MapsApi;
import com.solnonex.api.SubjectsLib;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Runs the app as its users do: from the launcher, through the sign-in screen, with the services
 * the app starts. Each test begins with an empty remote database and no one signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.reset();
        for (Class<?> type : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class,
                AccessToken.class, SubjectsLib.class, FirebaseApi.class, MapsApi.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    protected LoginActivity launch() throws Exception {
        return AppHost.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches the app and signs in through the sign-in screen as the given Facebook account. */
    protected MainActivity signIn(String facebookId, String name) throws Exception {
        System.setProperty(FacebookActivity.USER_ID_PROPERTY, facebookId);
        System.setProperty(FacebookActivity.USER_NAME_PROPERTY, name);
        LoginActivity login = launch();
        login.findViewById(R.id.login_button).performClick();
        AppHost.forResult(login, fb -> fb.findViewById(FacebookActivity.CONTINUE_BUTTON_ID).performClick());
        MainActivity main = AppHost.follow(login);
        AppHost.startServices();
        return main;
    }

    /** Logs out through the toolbar menu, which ends on the login screen. */
    protected void logOut(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_logout);
        AppHost.idle();
        AppHost.follow(main);
    }

    /** The Firebase uid that a Facebook account signed in with. */
    protected String uidOf(String facebookId) {
        return (String) ((java.util.Map<?, ?>) remote("users/" + facebookId)).get("firebaseId");
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A location fix from the network provider, as the device would report it. */
    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        AppHost.idle();
    }

    /** The value at a path of the remote database, as a client reading it would see it. */
    protected Object remote(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        AppHost.idle();
        return value[0];
    }

    protected void click(View view) {
        view.performClick();
        AppHost.idle();
    }
}

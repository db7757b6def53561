/*
 * Checks the owner's own location pipeline, the button that centres on it, friends' shared
 * locations on the map, and the location permission dialogs. Most tests sign in as Alice with
 * location granted and add BOB to her local users table only, so her fixes are sent to the
 * location path keyed by BOB's uid. Fixes come through the shadow LocationManager and remote
 * changes through FirebaseApi, and each is followed by an idle so listeners, the map and the
 * stored values catch up. markerOf and map are package-visible statics that FriendsTest uses too.
 */
package com.solnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.api.SubjectsLib;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.schemas.CoordinatesSchema;
import com.solnonex.schemas.UsersSchema;

import org.junit.Test;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** My location, locate me, and friends on the map. */
public class MapTest extends AppTest {
    /**
     * Its uid is set here rather than taken from a sign-in, so Alice's shared fixes land under
     * my-friends-locations/uid-bob.
     */
    private static final UserCodec BOB = new UserCodec("2002", "uid-bob", "Bob Brown");

    /**
     * Returns the first marker whose title equals the given name, or null when none does.
     */
    static Marker markerOf(MainActivity main, String title) {
        for (Marker marker : map(main).getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * getMapAsync delivers the map on the main looper, so the idle runs the callback before the
     * array is read; the result is null if the callback never ran.
     */
    static GoogleMap map(MainActivity main) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        AppHost.idle();
        return map[0];
    }

    /**
     * Compares LatLng exactly, so callers must pass the same doubles that were given to fix.
     */
    private Marker markerAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(new LatLng(latitude, longitude))) {
                return marker;
            }
        }
        return null;
    }

    private MainActivity signInWithBobAsFriend() throws Exception {
        // Granting before sign-in lets MainActivity start location updates during its start-up.
        grantLocation();
        MainActivity main = signIn("1001", "Alice Adams");
        // Bob becomes a friend only in Alice's local table; nothing is written to the remote
        // friends list.
        SQLDatabaseApi.insertToDatabase(UsersSchema.class, BOB.getSchemaContentValues(), main);
        return main;
    }

    @Test
    public void aFixIsStoredMarkedAndSentToFriends() throws Exception {
        MainActivity main = signInWithBobAsFriend();
        fix(32.08, 34.78);
        // A fix is stored as the owner's location, drawn as a marker titled with her name, and
        // shared with each local friend.
        Location stored = MetadataManager.getOwnerLocation(main);
        assertEquals(32.08, stored.getLatitude(), 1e-9);
        assertEquals("Alice Adams", markerAt(map(main), 32.08, 34.78).getTitle());
        Map<?, ?> shared = (Map<?, ?>) remote("my-friends-locations/uid-bob/1001");
        assertEquals(34.78, ((Number) shared.get("longitude")).doubleValue(), 1e-9);
        String uid = MetadataManager.getOwnerProfile(main).getFirebaseId();
        // Alongside the share to Bob, the owner's own entry is kept under her uid and Facebook id.
        assertNotNull(remote("users-personal-location/" + uid + "/1001"));
        // once the screen is gone, its listener no longer takes fixes
        main.finish();
        // Advances the clock 11 seconds so work scheduled after the finish runs before the next
        // fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppHost.idle();
        fix(1.0, 2.0);
        // The later fix at latitude 1.0 is not stored, so the value read through the application
        // context stays 32.08.
        assertEquals(32.08, MetadataManager.getOwnerLocation(app).getLatitude(), 1e-9);
    }

    @Test
    public void theButtonMovesTheCameraToMe() throws Exception {
        MainActivity main = signInWithBobAsFriend();
        fix(32.08, 34.78);
        // After a fix at 32.08, 34.78 the button moves the camera target to exactly that point.
        click(main.findViewById(R.id.fab));
        assertEquals(new LatLng(32.08, 34.78), map(main).getCameraPosition().target);
    }

    @Test
    public void aFriendsLocationIsStoredCountedMarkedAndJumpedTo() throws Exception {
        MainActivity main = signInWithBobAsFriend();
        // a trigger for someone with no stored location moves nothing
        main.getSharedPreferences(MainActivity.class.getName(), 0).edit().putStringSet(
                main.getString(R.string.firebase_trigger_new_friends), Collections.singleton("3003")).apply();
        AppHost.idle();
        UserCodec alice = MetadataManager.getOwnerProfile(main);
        Location location = new Location("");
        location.setLatitude(40.7);
        location.setLongitude(-74.0);
        // Bob's device shares his location with Alice
        FirebaseApi.getInstance().writeMyLocationToFirebase(BOB, Collections.singletonMap("1001", alice), location);
        AppHost.idle();

        ArrayList<UserLocationCodec> rows = SQLDatabaseApi.readQueryData(CoordinatesSchema.class, main,
                new UserLocationCodec(null, "2002"));
        assertTrue(rows.get(0).isPermissionGranted());
        // The stored row is granted, so the map title counts one friend and a marker for Bob
        // appears at his point.
        assertEquals("Friends on the map: 1",
                ((TextView) main.findViewById(R.id.maps_title_textview)).getText().toString());
        assertEquals("Bob Brown", markerAt(map(main), 40.7, -74.0).getTitle());
        // The camera jumps to the friend's new location.
        assertEquals(new LatLng(40.7, -74.0), map(main).getCameraPosition().target);
    }

    @Test
    public void aRationaleIsShownBeforeAskingAgain() throws Exception {
        // With a rationale due, the app shows a snackbar first and does not ask for the permission
        // yet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity main = signIn("1001", "Alice Adams");
        assertTrue(AppHost.texts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.location_permission_granted)));
        assertNull(shadowOf(main).getLastRequestedPermission());
        click(main.findViewById(android.support.design.R.id.snackbar_action));
        // The snackbar's action asks for two permissions, fine and coarse location.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        grantLocation();
        // The result is delivered by hand with request code 1, the code the activity's handler
        // uses here; granting both turns on the map's own location layer.
        main.onRequestPermissionsResult(1, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(map(main).isMyLocationEnabled());
    }

    @Test
    public void openingTheAppAgainListensToFriendsLocationsOnce() throws Exception {
        MainActivity main = signInWithBobAsFriend();
        // A second start of MainActivity while the first is still running must not register the
        // friends-location listeners again.
        AppHost.start(new Intent(app, MainActivity.class));
        AppHost.startServices();
        List<UserLocationCodec> heard = new ArrayList<>();
        SubjectsLib.getInstance().get(UserLocationCodec.class).register(new IObserver<UserLocationCodec>() {
            @Override
            public void onAdded(UserLocationCodec codec) {
                heard.add(codec);
            }

            @Override
            public void onDeleted(UserLocationCodec codec) {
            }
        });
        FirebaseApi.getInstance().writeMyLocationToFirebase(BOB,
                Collections.singletonMap("1001", MetadataManager.getOwnerProfile(main)), new Location(""));
        AppHost.idle();
        // Exactly one callback for one write; a listener registered twice would add the codec
        // twice.
        assertEquals(1, heard.size());
    }

    @Test
    public void withoutPermissionItIsAskedForAndAnswered() throws Exception {
        MainActivity main = signIn("1001", "Alice Adams");
        // Without permission the screen says location is unavailable and asks for fine location
        // first.
        assertTrue(AppHost.texts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.location_unavailable)));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        GoogleMap map = map(main);
        // A denial shows its message and leaves the map's location layer off.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        assertTrue(AppHost.texts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.location_permission_denied)));
        assertFalse(map.isMyLocationEnabled());
        grantLocation();
        // A grant that comes later turns the location layer and its button on for the same map.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
        assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
    }
}

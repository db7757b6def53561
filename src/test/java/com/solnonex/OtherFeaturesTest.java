/*
 * Robolectric tests for the main screen's side features: the settings toggles, the rate reminder
 * dialog, the round profile picture, leaving with two back presses, and the demo user data. Most
 * tests sign in through the inherited signIn helper and then drive the screen through Robolectric
 * shadows. Results are read back from the preferences file named after MainActivity, the latest
 * dialog or toast, the next started intent, and the pixels of the toolbar logo and map marker.
 * Native graphics mode lets those pixel reads reflect what was actually drawn.
 */
package com.solnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.commons.DatabaseCreatorHelper;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.schemas.UsersSchema;
import com.solnonex.test.TestUtil;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** Settings, the rate reminder, profile pictures, back twice to leave, and the demo users. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherFeaturesTest extends AppTest {

    /**
     * The same private file serves two roles: tests seed view counters into it before a start, and
     * read the user's settings back out of it afterwards.
     */
    private SharedPreferences mainPreferences() {
        return app.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    @Test
    public void turningLocateFriendsOffKeepsTheCameraStill() throws Exception {
        MainActivity alice = signIn("1001", "Alice Adams");
        UserCodec bob = new UserCodec("2002", "uid-bob", "Bob Brown");
        SQLDatabaseApi.insertToDatabase(UsersSchema.class, bob.getSchemaContentValues(), alice);
        // Opens settings from the options menu; the list below is found on the screen that this
        // click leads to.
        shadowOf(alice).clickMenuItem(R.id.action_settings);
        ListView settings = AppHost.follow(alice).findViewById(android.R.id.list);
        // Clicks rows 0 and 1, which the test expects to be the locate-friends and rate-reminder
        // toggles. performItemClick needs a row view, so one is built from the adapter, and the
        // row index is passed as both position and id.
        for (int item = 0; item < 2; item++) {
            settings.performItemClick(settings.getAdapter().getView(item, null, settings), item, item);
        }
        AppHost.idle();
        // Both reads default to true, so a key that was never written would fail; the assertions
        // pass only if the clicks stored false.
        assertFalse(mainPreferences().getBoolean(alice.getString(R.string.preferences_locate_friends_key), true));
        assertFalse(mainPreferences().getBoolean(alice.getString(R.string.preferences_rate_app_reminder), true));

        Location location = new Location("");
        location.setLatitude(40.7);
        location.setLongitude(-74.0);
        // Bob's location is shared with Alice (1001), so a marker for Bob should appear on Alice's
        // map.
        FirebaseApi.getInstance().writeMyLocationToFirebase(bob,
                Collections.singletonMap("1001", MetadataManager.getOwnerProfile(alice)), location);
        AppHost.idle();
        assertNotNull(MapTest.markerOf(alice, "Bob Brown"));
        // With locate-friends off, the marker exists but the camera must not have moved onto Bob's
        // 40.7, -74.0.
        assertNotEquals(new LatLng(40.7, -74.0), MapTest.map(alice).getCameraPosition().target);
    }

    /**
     * Seeds five app views before signing in, so the start done by signIn is the one expected to
     * raise the reminder. Returns that dialog after checking it is showing.
     */
    private AlertDialog rateDialogOnStart() throws Exception {
        mainPreferences().edit().putInt(app.getString(R.string.num_of_app_views), 5).commit();
        signIn("1001", "Alice Adams");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void theRateReminderShowsAndRemembersDontRemind() throws Exception {
        AlertDialog dialog = rateDialogOnStart();
        click(dialog.findViewById(R.id.radio_no_remind));
        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(dialog.isShowing());
        assertFalse(mainPreferences().getBoolean(app.getString(R.string.preferences_rate_app_reminder), true));
        // Expects 6, one more than the five seeded views, as the view number recorded for this
        // reminder.
        assertEquals(6, mainPreferences().getInt(app.getString(R.string.num_of_rateremind_views), 0));
        // the choice holds when the app opens again, long after
        mainPreferences().edit().putInt(app.getString(R.string.num_of_app_views), 20).commit();
        AppHost.start(new Intent(app, MainActivity.class));
        // Reopening at 20 views must not show a new dialog, so the latest dialog is still the
        // dismissed one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateNowAndDonateOpenTheirLinks() throws Exception {
        // The positive button is "rate now" and should start a market intent for the listed
        // package.
        click(rateDialogOnStart().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.apps.example.friendlocation", market.getDataString());
        // The default here is false, so this passes only if the reminder setting is still stored
        // as true after rating.
        assertTrue(mainPreferences().getBoolean(app.getString(R.string.preferences_rate_app_reminder), false));
        // the next reminder comes after another five views: Donate
        mainPreferences().edit().putInt(app.getString(R.string.num_of_app_views), 11).commit();
        AppHost.start(new Intent(app, MainActivity.class));
        // The negative button of the newly shown dialog should start the donation link.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("https://payments.example/donate/4", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theCachedPictureShowsRoundInTheToolbarAndOnTheMarker() throws Exception {
        grantLocation();
        MainActivity alice = signIn("1001", "Alice Adams");
        Toolbar toolbar = alice.findViewById(R.id.toolbar);
        // no network here: the download fails and the icon is empty, without failing
        assertNull(((BitmapDrawable) toolbar.getLogo()).getBitmap());

        // A non-square red picture (80×60) makes rounding visible: the centre stays red while the
        // corners are cut away.
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        SQLDatabaseApi.storeImageByFacebookId("1001", picture, alice);
        // Asks the menu to be rebuilt so the toolbar can pick up the picture just cached for 1001.
        alice.invalidateOptionsMenu();
        // Gives a location fix so Alice's own marker, which carries the same picture, is drawn.
        fix(32.08, 34.78);
        for (Bitmap round : new Bitmap[]{((BitmapDrawable) toolbar.getLogo()).getBitmap(),
                MapTest.markerOf(alice, "Alice Adams").getIcon().getBitmap()}) {
            // A red centre and a transparent corner at (0, 0) show that each bitmap was clipped
            // round.
            assertEquals(Color.RED, round.getPixel(round.getWidth() / 2, round.getHeight() / 2));
            assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsMovesTheAppBack() throws Exception {
        MainActivity alice = signIn("1001", "Alice Adams");
        alice.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting 2100 ms, past the two-second window, makes the next press count as a fresh first
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        alice.onBackPressed();
        assertFalse(shadowOf(alice).isTaskMovedToBack());
        alice.onBackPressed();
        // Only the third press, which comes within two seconds of the second, sends the task to
        // the back.
        assertTrue(shadowOf(alice).isTaskMovedToBack());
    }

    @Test
    public void demoUsersFillTheUsersTable() throws Exception {
        MainActivity alice = signIn("1001", "Alice Adams");
        // Called with null first; the test only needs that call not to throw.
        TestUtil.insertFakeData(null);
        TestUtil.insertFakeData(new DatabaseCreatorHelper<>(alice, UsersSchema.class).getWritableDatabase());
        // A null filter reads every row, and five users are expected in all.
        assertEquals(5, SQLDatabaseApi.readQueryData(UsersSchema.class, alice, null).size());
    }
}

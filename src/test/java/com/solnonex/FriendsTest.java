/*
 * Runs friend search, requests, confirmation, ignoring, deletion and the friends list end to end,
 * with several users taking turns on one device by signing in and out. The helpers build on each
 * other: aliceAndCarolThenBob creates three users, requestFromBobToAlice sends Bob's request and
 * switches to Alice, aliceConfirmsBob confirms it from the Notifications tab, and
 * aliceAndBobAreFriends lets Bob's sign-in take the confirmation before Alice returns. Rows are
 * read from the laid-out children of a RecyclerView after the main looper idles, so a click or
 * remote write shows up only once the looper has run. Assertions check the screens, the remote
 * database and the local SQL tables together.
 */
package com.solnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.activities.SearchResultsActivity;
import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.firebase.codecs.FriendsRequestsCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.schemas.SentFriendsRequestsSchema;
import com.solnonex.schemas.UsersSchema;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Search, friend requests, notifications and the friends list, between two users. */
public class FriendsTest extends AppTest {

    /**
     * Idles first so that adapter updates posted by database listeners are laid out. Only the
     * children attached to the RecyclerView are returned, so a row scrolled out of view would not
     * be among them.
     */
    private List<View> rows(RecyclerView list) {
        AppHost.idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Matches the name text exactly and returns null when no row bears it; tests use the null to
     * assert absence, and callers that chain findViewById on the result throw if the name is
     * missing.
     */
    private View row(RecyclerView list, int nameId, String name) {
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * The intent is bound to the app's package so that AppHost.start resolves it to the app's
     * search activity; the result is cast to SearchResultsActivity through the return type.
     */
    private SearchResultsActivity search(String query) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName())
                .putExtra(SearchManager.QUERY, query);
        return AppHost.start(intent);
    }

    /**
     * Finds the Add button in the search row for the given full name; that name must be listed, or
     * findViewById is called on null.
     */
    private Button addButton(SearchResultsActivity results, String name) {
        RecyclerView list = results.findViewById(R.id.friends_search_result);
        return row(list, R.id.fullname_search_textview, name).findViewById(R.id.add_search_button);
    }

    /** Each signs in once, so the users exist; Bob stays signed in. */
    private MainActivity aliceAndCarolThenBob() throws Exception {
        // The Facebook ids 1001, 3003 and 2002 become the keys under users/ that uidOf reads, and
        // signing in once is what writes each entry.
        logOut(signIn("1001", "Alice Adams"));
        logOut(signIn("3003", "Carol Cole"));
        return signIn("2002", "Bob Brown");
    }

    /** Bob asks Alice to be his friend through the search, then Alice signs in. */
    private MainActivity requestFromBobToAlice() throws Exception {
        MainActivity bob = aliceAndCarolThenBob();
        // The search screen stays running while Bob logs out; only the request it sent is carried
        // over to Alice's sign-in.
        click(addButton(search("Alice"), "Alice Adams"));
        logOut(bob);
        return signIn("1001", "Alice Adams");
    }

    /**
     * Clicks a bottom navigation item and returns the same activity, so calls can be chained.
     */
    private MainActivity openTab(MainActivity main, int item) {
        click(main.findViewById(item));
        return main;
    }

    /** Alice confirms Bob from the Notifications tab. */
    private MainActivity aliceConfirmsBob() throws Exception {
        // Alice's sign-in brings Bob's pending request, which the Notifications tab lists as a
        // two-button row.
        MainActivity alice = openTab(requestFromBobToAlice(), R.id.navigation_notifications);
        RecyclerView list = alice.findViewById(R.id.all_notifications_list_view);
        // In a request row the primary button confirms.
        click(row(list, R.id.fullname_twobuttons_textview, "Bob Brown").findViewById(R.id.primary_twobuttons_button));
        return alice;
    }

    /** After Alice confirmed Bob and Bob's device took the confirmation, Alice signs in again. */
    private MainActivity aliceAndBobAreFriends() throws Exception {
        // Bob signs in between so that his device's services take the CONFIRMED_FRIEND_REQUEST
        // addressed to him before Alice comes back.
        logOut(aliceConfirmsBob());
        logOut(signIn("2002", "Bob Brown"));
        return signIn("1001", "Alice Adams");
    }

    @Test
    public void searchListsUsersFromTheQueryOnWithTheirButtons() throws Exception {
        MainActivity bob = aliceAndCarolThenBob();
        // Results run from the query on in name order: with "B", Bob Brown and Carol Cole are
        // listed, and Alice Adams, sorting before "B", is not.
        SearchResultsActivity results = search("B");
        RecyclerView list = results.findViewById(R.id.friends_search_result);
        assertEquals(2, list.getAdapter().getItemCount());
        Button me = addButton(results, "Bob Brown");
        // The signed-in user's own row turns its button into "Me" and sends nothing, so no
        // notifications node is created.
        click(me);
        assertEquals("Me", me.getText().toString());
        assertNull(remote("notifications"));
        assertEquals("Add", addButton(results, "Carol Cole").getText().toString());
        assertNull(row(list, R.id.fullname_search_textview, "Alice Adams"));
        // a user who signs up meanwhile shows up in the open results
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference()
                .child("users/4004").setValue(new UserCodec("4004", "uid-dan", "Dan Dale"));
        // Dan Dale also sorts after "B", so a user written to users/ while the results are open is
        // added to the list.
        assertEquals("Add", addButton(results, "Dan Dale").getText().toString());
        // a later search in the same screen, with nothing to find
        AppHost.newIntent(results, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Zed"));
        // "Zed" sorts after every name, so the same screen, reused through a new intent, ends with
        // zero items.
        assertEquals(0, ((RecyclerView) results.findViewById(R.id.friends_search_result)).getAdapter().getItemCount());
        // a first search with nothing to find leaves no spinner up
        search("Zed");
        // A fresh screen's first search with no matches must still dismiss its progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addSendsTheRequestAndCancelTakesItBack() throws Exception {
        MainActivity bob = aliceAndCarolThenBob();
        SearchResultsActivity results = search("Alice");
        Button add = addButton(results, "Alice Adams");
        // Requests for Alice are stored under her Firebase uid, which uidOf reads from users/1001.
        String requests = "notifications/" + uidOf("1001");
        click(add);
        assertEquals("Cancel", add.getText().toString());
        // The key is sender, receiver and type joined by dashes: 2002-1001-ADD_FRIEND_REQUEST.
        Map<?, ?> request = (Map<?, ?>) ((Map<?, ?>) remote(requests)).get("2002-1001-ADD_FRIEND_REQUEST");
        assertEquals("Bob Brown", request.get("fullname"));
        // Sending the request also opens a location-share entry for Bob under Alice's uid, not yet
        // granted.
        assertEquals(Boolean.FALSE, ((Map<?, ?>) remote("my-friends-locations/" + uidOf("1001") + "/2002")).get("permissionGranted"));
        // With a null third field the codec works as a query on sender 2002 and receiver 1001
        // only.
        FriendsRequestsCodec sent = new FriendsRequestsCodec("2002", "1001", null);
        assertEquals(1, SQLDatabaseApi.readQueryData(SentFriendsRequestsSchema.class, bob, sent).size());

        // A second click on the same button cancels, removing the remote request (the node reads
        // back null once empty) and the local sent row.
        click(add);
        assertEquals("Add", add.getText().toString());
        assertNull(remote(requests));
        assertEquals(0, SQLDatabaseApi.readQueryData(SentFriendsRequestsSchema.class, bob, sent).size());
    }

    @Test
    public void aRequestIsStoredBadgedAndNotified() throws Exception {
        MainActivity alice = requestFromBobToAlice();
        TextView badge = alice.findViewById(R.id.notifications_badge);
        // The badge counts pending requests: one from Bob.
        assertEquals("1", badge.getText().toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob Brown wants to follow you on the map",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Actions are in the order Confirm then Ignore; the ignore test sends actions[1] for that
        // reason.
        assertEquals("Confirm", shown.actions[0].title.toString());
        assertEquals("Ignore", shown.actions[1].title.toString());
    }

    @Test
    public void requestsArrivingWhileTheTabIsOpenAreListed() throws Exception {
        MainActivity alice = openTab(signIn("1001", "Alice Adams"), R.id.navigation_notifications);
        RecyclerView list = alice.findViewById(R.id.all_notifications_list_view);
        UserCodec owner = MetadataManager.getOwnerProfile(alice);
        // Writes the request straight through FirebaseApi with Alice as receiver, standing for
        // Bob's device, while her tab is open.
        FirebaseApi.getInstance().sendAddFriendRequest(new UserCodec("2002", "uid-bob", "Bob Brown"), owner);
        assertNotNull(row(list, R.id.fullname_twobuttons_textview, "Bob Brown"));
        FirebaseApi.getInstance().sendAddFriendRequest(new UserCodec("3003", "uid-carol", "Carol Cole"), owner);
        // A second request arriving later adds a row instead of replacing the first.
        assertEquals(2, rows(list).size());
    }

    @Test
    public void aPendingRequestIsBadgedAgainAfterARestart() throws Exception {
        MainActivity alice = requestFromBobToAlice();
        // the app's process ends, its listeners with it, and the app starts again
        alice.finish();
        AppHost.idle();
        // Dropping the Firebase listeners makes the restarted MainActivity register them again, as
        // after a real process end.
        com.solnonex.api.FirebaseApi.getInstance().stopListenning();
        MainActivity again = AppHost.start(new Intent(app, MainActivity.class));
        AppHost.startServices();
        // The badge is rebuilt from the request still pending, not from state kept by the finished
        // activity.
        assertEquals("1", ((TextView) again.findViewById(R.id.notifications_badge)).getText().toString());
    }

    @Test
    public void confirmingInTheTabMakesBobAFriendOnBothSides() throws Exception {
        MainActivity alice = aliceConfirmsBob();
        // Confirming stores Bob in Alice's local users table and in her remote friends list, and
        // clears her notifications node.
        assertEquals(1, SQLDatabaseApi.readQueryData(UsersSchema.class, alice, new UserCodec("2002", null, null)).size());
        assertNotNull(remote("my-friends-list/" + uidOf("1001") + "/2002"));
        assertNull(remote("notifications/" + uidOf("1001")));
        // The confirmation is addressed to Bob, with the ids reversed from the request:
        // 1001-2002-CONFIRMED_FRIEND_REQUEST.
        assertNotNull(remote("notifications/" + uidOf("2002") + "/1001-2002-CONFIRMED_FRIEND_REQUEST"));
        // Bob's device takes the confirmation: Alice becomes his friend
        logOut(alice);
        MainActivity bob = signIn("2002", "Bob Brown");
        assertEquals(1, SQLDatabaseApi.readQueryData(UsersSchema.class, bob, new UserCodec("1001", null, null)).size());
        assertNotNull(remote("my-friends-list/" + uidOf("2002") + "/1001"));
    }

    @Test
    public void theSystemNotificationsIgnoreRemovesTheRequest() throws Exception {
        MainActivity alice = requestFromBobToAlice();
        NotificationManager manager = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // actions[1] is Ignore; its PendingIntent asks for a service, which only runs when
        // startServices is called.
        shown.actions[1].actionIntent.send();
        AppHost.startServices();
        assertNull(remote("notifications/" + uidOf("1001")));
        // Ignoring stores no friend locally and cancels the system notification.
        assertEquals(0, SQLDatabaseApi.readQueryData(UsersSchema.class, alice, null).size());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void theFriendsListTracksSwitchesAndForgets() throws Exception {
        MainActivity alice = aliceAndBobAreFriends();
        // Carol, who never shared a location, becomes a friend too
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference()
                .child("my-friends-list/" + uidOf("1001") + "/3003").setValue(new UserCodec("3003", uidOf("3003"), "Carol Cole"));
        openTab(alice, R.id.navigation_dashboard);
        RecyclerView list = alice.findViewById(R.id.all_friends_list_view);
        // The title counts every tracked friend, Bob and Carol, whether or not they shared a
        // location.
        assertEquals("Tracked Friends(2)", ((TextView) alice.findViewById(R.id.allfriends_textview)).getText().toString());
        View bobRow = row(list, R.id.fullname_twobuttons_textview, "Bob Brown");
        assertTrue(((TextView) bobRow.findViewById(R.id.notification_msg_twobuttons_text)).getText().toString()
                .startsWith("Last updated: "));

        // For a friend with no stored coordinates the primary button shows a toast instead of
        // opening the map.
        click(row(list, R.id.fullname_twobuttons_textview, "Carol Cole").findViewById(R.id.primary_twobuttons_button));
        assertEquals("Sorry, No location for Carol Cole", ShadowToast.getTextOfLatestToast());

        // The switch stops Alice updating Bob: both sides' remote flags and her local row turn
        // false.
        click(bobRow.findViewById(R.id.switch_update));
        assertEquals(Boolean.FALSE, remote("my-friends-list/" + uidOf("2002") + "/1001/friendUpdatingMe"));
        assertEquals(Boolean.FALSE, remote("my-friends-list/" + uidOf("1001") + "/2002/meUpdatingFriend"));
        assertFalse(SQLDatabaseApi.<UsersSchema, UserCodec>readQueryData(UsersSchema.class, alice,
                new UserCodec("2002", null, null)).get(0).isMeUpdatingFriend());

        // For Bob, who has a location, the primary button shows the map tab with his marker.
        click(row(list, R.id.fullname_twobuttons_textview, "Bob Brown").findViewById(R.id.primary_twobuttons_button));
        assertTrue(alice.findViewById(R.id.maps_title_textview).isShown());
        assertNotNull(MapTest.markerOf(alice, "Bob Brown"));

        openTab(alice, R.id.navigation_dashboard);
        // The list is looked up again after switching tabs because the earlier view may no longer
        // be the one shown.
        bobRow = row(list = alice.findViewById(R.id.all_friends_list_view), R.id.fullname_twobuttons_textview, "Bob Brown");
        // The secondary button deletes the friend: only Carol is left, Alice's remote entry for
        // Bob goes, and Bob is sent 1001-2002-DELETED_FRIEND.
        click(bobRow.findViewById(R.id.secondary_twobuttons_button));
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(remote("my-friends-list/" + uidOf("1001") + "/2002"));
        assertNotNull(remote("notifications/" + uidOf("2002") + "/1001-2002-DELETED_FRIEND"));
        // Bob's device takes the deletion: Alice is no longer his friend
        logOut(alice);
        MainActivity bob = signIn("2002", "Bob Brown");
        // Bob's sign-in takes that notification and removes Alice from his local table.
        assertEquals(0, SQLDatabaseApi.readQueryData(UsersSchema.class, bob, new UserCodec("1001", null, null)).size());
    }

    @Test
    public void theUsersTableFollowsTheRemoteFriendsList() throws Exception {
        MainActivity alice = aliceConfirmsBob();
        String list = "my-friends-list/" + uidOf("1001");
        // These remote writes stand for changes made elsewhere; the listeners on Alice's friends
        // list must copy them into her users table.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference()
                .child(list + "/2002/friendUpdatingMe").setValue(false);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference()
                .child(list + "/3003").setValue(new UserCodec("3003", uidOf("3003"), "Carol Cole"));
        AppHost.idle();
        ArrayList<UserCodec> friends = SQLDatabaseApi.readQueryData(UsersSchema.class, alice, null);
        // Two rows, Bob and Carol, and Bob's row carries the friendUpdatingMe value written
        // remotely.
        assertEquals(2, friends.size());
        assertFalse(SQLDatabaseApi.readQueryData(UsersSchema.class, alice, new UserCodec("2002", null, null)).get(0).isFriendUpdatingMe());
    }
}

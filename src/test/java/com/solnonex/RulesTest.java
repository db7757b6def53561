/*
 * Checks the rules the screens rely on. SQLDatabaseApi reads, deletes and counts rows using a
 * codec as the filter, where null fields are left out and the given fields must all match. Other
 * tests cover notification ids and equality, equals between codec types, the notification badge's
 * text and removal, and ManagerSubject's observer calls. The @Before method stores Alice (1001) as
 * the owner profile before each test, for code that needs an owner.
 */
package com.solnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.api.ManagerSubject;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.commons.NotificationUtils;
import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.FriendsRequestsCodec;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.interfaces.IObserver;
import com.solnonex.profiles.OwnerProfile;
import com.solnonex.schemas.CoordinatesSchema;
import com.solnonex.schemas.NotificationsSchema;
import com.solnonex.schemas.SentFriendsRequestsSchema;
import com.solnonex.schemas.UsersSchema;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules the screens rest on: the local tables' filters, notification ids, the badge, the subjects. */
public class RulesTest extends AppTest {

    @Before
    public void owner() {
        OwnerProfile owner = new OwnerProfile();
        owner.setFacebookId("1001");
        owner.setFirebaseId("uid-alice");
        owner.setFullName("Alice Adams");
        MetadataManager.setOwnerProfile(owner, app);
    }

    /**
     * Derives the sender's Firebase uid as "uid-" plus the Facebook id, in line with the users
     * used elsewhere.
     */
    private NotificationCodec notification(String from, String to, String name, ENotification type) {
        return new NotificationCodec(from, to, "uid-" + from, name, type);
    }

    @Test
    public void usersAreFoundAndDeletedByEachGivenField() {
        // The apostrophe in "O'Neil" checks that a quote inside a filter value still matches.
        for (UserCodec user : new UserCodec[]{new UserCodec("2002", "uid-bob", "Bob O'Neil"),
                new UserCodec("3003", "uid-carol", "Carol Cole")}) {
            SQLDatabaseApi.insertToDatabase(UsersSchema.class, user.getSchemaContentValues(), app);
        }
        assertEquals("2002", SQLDatabaseApi.<UsersSchema, UserCodec>readQueryData(UsersSchema.class, app,
                new UserCodec(null, null, "Bob O'Neil")).get(0).getFacebookId());
        // Bob's Facebook id paired with Carol's uid matches nobody, which shows the given fields
        // are combined rather than tried one at a time.
        assertEquals(0, SQLDatabaseApi.readQueryData(UsersSchema.class, app, new UserCodec("2002", "uid-carol", null)).size());
        assertEquals(2, SQLDatabaseApi.readQueryData(UsersSchema.class, app, null).size());
        // Deleting by Facebook id alone removes only Carol, so one row remains.
        SQLDatabaseApi.delete(UsersSchema.class, app, new UserCodec("3003", null, null));
        assertEquals(1, SQLDatabaseApi.countRecords(UsersSchema.class, app));
    }

    @Test
    public void notificationsAreKeyedBySenderReceiverAndType() {
        NotificationCodec request = notification("2002", "1001", "Bob Brown", ENotification.ADD_FRIEND_REQUEST);
        // The id joins sender, receiver and type with dashes.
        assertEquals("2002-1001-ADD_FRIEND_REQUEST", request.getId());
        // Equality ignores the display name: the same sender, receiver and type compare equal even
        // under another name.
        assertEquals(request, notification("2002", "1001", "Someone", ENotification.ADD_FRIEND_REQUEST));
        assertFalse(request.equals(notification("2002", "1001", "Bob Brown", ENotification.DELETED_FRIEND)));

        SQLDatabaseApi.insertToDatabase(NotificationsSchema.class, request.getSchemaContentValues(), app);
        // the same notification again breaks the id's uniqueness and is not stored
        SQLDatabaseApi.insertToDatabase(NotificationsSchema.class, request.getSchemaContentValues(), app);
        SQLDatabaseApi.insertToDatabase(NotificationsSchema.class,
                notification("3003", "1001", "Carol Cole", ENotification.CONFIRMED_FRIEND_REQUEST).getSchemaContentValues(), app);
        // Two rows: Bob's request stored once, plus Carol's confirmation.
        assertEquals(2, SQLDatabaseApi.countRecords(NotificationsSchema.class, app));

        // Starts from an empty codec, so only the type and sender id set below act as the filter.
        NotificationCodec filter = new NotificationCodec();
        filter.setRequestType(ENotification.ADD_FRIEND_REQUEST);
        filter.setFacebookId("2002");
        ArrayList<NotificationCodec> found = SQLDatabaseApi.readQueryData(NotificationsSchema.class, app, filter);
        assertEquals(1, found.size());
        assertEquals(request.getId(), found.get(0).getId());
        // Compared in whole seconds, so only second precision needs to survive the round trip
        // through the table.
        assertEquals(request.getTimestamp() / 1000, found.get(0).getTimestamp() / 1000);
        filter.setFacebookId("3003");
        // Carol has a notification, but of another type, so the add-friend filter for 3003 finds
        // nothing.
        assertEquals(0, SQLDatabaseApi.readQueryData(NotificationsSchema.class, app, filter).size());
    }

    @Test
    public void requestsNeedBothIdsToMatchAndNoCodecEqualsAnotherType() {
        FriendsRequestsCodec request = new FriendsRequestsCodec("1001", "2002", null);
        assertEquals(request, new FriendsRequestsCodec("1001", "2002", null));
        // Differing in only the sender id is enough to make two requests unequal.
        assertFalse(request.equals(new FriendsRequestsCodec("3003", "2002", null)));
        for (Object codec : new Object[]{request, notification("2002", "1001", "Bob Brown", ENotification.ADD_FRIEND_REQUEST),
                new UserCodec("2002", "uid-bob", "Bob Brown"), new UserLocationCodec(null, "2002")}) {
            // Each of the four codec types must return false when compared with a plain String,
            // not throw.
            assertFalse(codec.equals("2002"));
        }
    }

    @Test
    public void locationsReadTheNewestAndCountPermittedUsers() {
        // Each row holds the Facebook id, latitude, last-update time and whether location sharing
        // is permitted. Bob has an older row (5000) and a newer one (9000).
        for (Object[] row : new Object[][]{{"2002", 1.0, 5000L, true}, {"2002", 2.0, 9000L, true},
                {"3003", 3.0, 9000L, false}}) {
            Location location = new Location("");
            location.setLatitude((Double) row[1]);
            UserLocationCodec codec = new UserLocationCodec(location, (String) row[0]);
            codec.setLastUpdated((Long) row[2]);
            codec.setPermissionGranted((Boolean) row[3]);
            SQLDatabaseApi.insertToDatabase(CoordinatesSchema.class, codec.getSchemaContentValues(), app);
        }
        ArrayList<UserLocationCodec> bob = SQLDatabaseApi.readQueryData(CoordinatesSchema.class, app,
                new UserLocationCodec(null, "2002"));
        assertEquals(1, bob.size());
        // Bob's single result carries latitude 2.0, which comes from the newer row.
        assertEquals(2.0, bob.get(0).getLat(), 0);
        // Expects 1: Carol's row is not permitted, and Bob's two rows count once.
        assertEquals(1, SQLDatabaseApi.countRecords(CoordinatesSchema.class, app));
    }

    @Test
    public void sentRequestsAreFoundByBothEnds() {
        SQLDatabaseApi.insertToDatabase(SentFriendsRequestsSchema.class,
                new FriendsRequestsCodec("1001", "2002", null).getSchemaContentValues(), app);
        ArrayList<FriendsRequestsCodec> sent = SQLDatabaseApi.readQueryData(SentFriendsRequestsSchema.class, app,
                new FriendsRequestsCodec("1001", "2002", null));
        assertEquals("1001", sent.get(0).getFromFacebookId());
        // The same pair in the other direction finds nothing, so the filter respects who sent the
        // request.
        assertEquals(0, SQLDatabaseApi.readQueryData(SentFriendsRequestsSchema.class, app,
                new FriendsRequestsCodec("2002", "1001", null)).size());
    }

    @Test
    public void theBadgeShowsUpToNineThenNinePlusAndGoesAtZero() throws Exception {
        // Starts the main screen directly, without signing in, because only the badge views are
        // needed.
        Activity main = AppHost.start(new android.content.Intent(app, MainActivity.class));
        ViewGroup item = main.findViewById(R.id.navigation_notifications);
        NotificationUtils.showBadge(7, main);
        AppHost.idle();
        assertEquals("7", ((TextView) main.findViewById(R.id.notifications_badge)).getText().toString());
        // The badge is hidden before being shown again with 12.
        NotificationUtils.hideBadge(main);
        NotificationUtils.showBadge(12, main);
        AppHost.idle();
        // Counts above nine are shown as "9+".
        assertEquals("9+", ((TextView) main.findViewById(R.id.notifications_badge)).getText().toString());
        NotificationUtils.showBadge(0, main);
        AppHost.idle();
        assertNull(main.findViewById(R.id.notifications_badge));
        // At zero the badge view is removed, not just hidden, leaving the navigation item with its
        // two own children.
        assertEquals(2, item.getChildCount());
    }

    @Test
    public void aSubjectTellsItsObserversOfEachChangeUntilUnregistered() {
        List<String> heard = new ArrayList<>();
        // Records each callback as text, so the list shows both the order of events and the name
        // the codec had at each one.
        IObserver<UserCodec> observer = new IObserver<UserCodec>() {
            @Override
            public void onAdded(UserCodec codec) {
                heard.add("added " + codec.getFullName());
            }

            @Override
            public void onDeleted(UserCodec codec) {
                heard.add("deleted " + codec.getFullName());
            }

            @Override
            public void onUpdated(UserCodec codec) {
                heard.add("updated " + codec.getFullName());
            }
        };
        ManagerSubject<UserCodec> subject = new ManagerSubject<>();
        subject.register(observer);
        subject.addCodec(new UserCodec("2002", "uid-bob", "Bob"));
        subject.updateCodec(new UserCodec("2002", "uid-bob", "Bobby"));
        subject.deleteCodec(new UserCodec("2002", "uid-bob", "Bobby"));
        subject.unregister(observer);
        subject.addCodec(new UserCodec("3003", "uid-carol", "Carol"));
        // Carol's addition is missing because it came after unregister.
        assertEquals(List.of("added Bob", "updated Bobby", "deleted Bobby"), heard);
    }
}

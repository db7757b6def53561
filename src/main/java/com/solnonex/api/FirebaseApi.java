/*
 * Wraps a Firebase Realtime Database root reference with the writes and listeners for users,
 * friend lists, locations and notifications. Most tables are keyed first by a user's Firebase id
 * and then by a facebookId or a notification id; the user table is keyed by facebookId alone. One
 * lazily created instance holds the root reference and one reference per listened node. Each
 * listen method attaches its listeners only once and records a matching removal runnable in
 * listenerRemovals. stopListenning() runs those runnables and drops the instance. Changes reach
 * callers through Consumer callbacks, and single-child updates or removals also go to the
 * ManagerSubject that SubjectsLib returns.
 */
package com.solnonex.api;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.solnonex.commons.Constants;
import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.profiles.OwnerProfile;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

public class FirebaseApi {
    /**
     * Null until the first getInstance() call, and null again after stopListenning().
     */
    private static FirebaseApi instance;
    private DatabaseReference mDatabase;
    /**
     * Each of these three references is non-null once its listen method has attached listeners.
     * That non-null value is the guard that rejects a second attachment.
     */
    private DatabaseReference friendsListChangesRef;
    private DatabaseReference friendsLocationChangesRef;
    private DatabaseReference notificationsChangesRef;
    /**
     * Holds one undo action per attached listener; stopListenning() runs them in the order they
     * were added.
     */
    private final ArrayList<Runnable> listenerRemovals = new ArrayList<>();

    /**
     * Takes the root reference once for the write methods. The listen methods fetch their own
     * references from FirebaseDatabase rather than from this field.
     */
    private FirebaseApi() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }


    /**
     * Creates the object on the first call and again after stopListenning() has reset it.
     */
    public static FirebaseApi getInstance() {
        if (instance == null) {
            instance = new FirebaseApi();
        }

        return instance;
    }

    /**
     * Removes the listeners added through this object and drops the references, so getInstance()
     * builds a fresh object next time.
     */
    public void stopListenning(){
        // The removals must run before the reference fields are nulled. Each removal lambda reads
        // its field when it runs rather than holding a copy, so nulling first would leave the
        // listeners attached.
        listenerRemovals.forEach(Runnable::run);
        friendsListChangesRef = null;
        notificationsChangesRef = null;
        friendsLocationChangesRef = null;
        // Once mDatabase is null this object can no longer write, so callers must get a new one
        // through getInstance().
        mDatabase = null;
        instance = null;
    }

    public void updateMyFacebookProfileToFirebaseIdMapping(OwnerProfile ownerProfile) {
        // The user table is keyed by facebookId and holds a UserCodec built from the owner
        // profile. searchResultsQuery scans this table.
        mDatabase.child(Constants.FIREBASE_USER_TABLE).child(ownerProfile.getFacebookId()).setValue(new UserCodec(ownerProfile));
    }

    public void writeMyLocationToFirebase(UserCodec owner, Map<String, UserCodec> friends, Location location) {
        // Copies the owner's location into each friend's node of the location table, keyed by the
        // owner's facebookId, and then keeps a copy in the personal location table. A null friends
        // map writes only the personal copy.
        if (friends != null) {
            for (String key : friends.keySet()) {
                // An entry whose map key equals the owner's Firebase id gets no location write.
                if (key.equals(owner.getFirebaseId())) {
                    continue;
                }
                mDatabase.child(Constants.FIREBASE_USERS_LOCATION_TABLE).child(friends.get(key).getFirebaseId()).child(owner.getFacebookId()).setValue(new UserLocationCodec(location, owner.getFacebookId()));
            }
        }
        UserCodec ownerCodec = new UserCodec(owner.getFacebookId(), owner.getFirebaseId(), owner.getFullName());
        recordMyLocation(ownerCodec, location);
    }

    private void recordMyLocation(UserCodec owner, Location location) {
        // Stores the raw Location under the owner's Firebase id and then the owner's facebookId.
        // The entries written to friends instead wrap the location in a UserLocationCodec.
        mDatabase.child(Constants.FIREBASE_USERS_PERSONAL_LOCATION_TABLE).child(owner.getFirebaseId()).child(owner.getFacebookId()).setValue(location);
    }

    public void writeMyLocationToFriendBeforeConfirm(UserCodec owner, UserCodec friend, Location location) {
        if (friend != null) {
            UserLocationCodec codec = new UserLocationCodec(location, owner.getFacebookId());
            // Writes to the same path as writeMyLocationToFirebase but with permissionGranted set
            // to false. A later write there replaces this entry. A null friend writes nothing.
            codec.setPermissionGranted(false);
            mDatabase.child(Constants.FIREBASE_USERS_LOCATION_TABLE).child(friend.getFirebaseId()).child(owner.getFacebookId()).setValue(codec);
        }
    }

    /**
     * Guarded like downloadMyFriends: only one listener is attached; later calls are ignored until
     * stopListenning() clears the reference.
     */
    public void listenToFriendsLocationChanges(UserCodec owner, Consumer<ArrayList<UserLocationCodec>> onLocationChanged) {
        if (friendsLocationChangesRef != null) {
            Log.w(this.getClass().getName(), "Will not start listenning to friends location changes as a listenner is already initialized");
            return;
        }
        // Listens on the owner's own node in the location table, where each friend's entry sits
        // under that friend's facebookId.
        friendsLocationChangesRef = FirebaseDatabase.getInstance().getReference().child(Constants.FIREBASE_USERS_LOCATION_TABLE).child(owner.getFirebaseId());
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // When the node does not exist nothing is delivered, unlike downloadMyFriends,
                // which sends an empty list in that case.
                if (snapshot.exists()) {
                    Log.d(this.getClass().getName(), "detected location changes...");
                    ArrayList locations = new ArrayList();
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        try {
                            // An entry that fails to convert is logged and left out, so the
                            // callback still receives the remaining locations.
                            locations.add(ds.getValue(UserLocationCodec.class));
                        }catch(Exception ex) {
                            ex.printStackTrace();
                            Log.e(getClass().getName(),"Failed to convert location due to err");
                        }
                    }
                    onLocationChanged.accept(locations);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(this.getClass().getName(), "loadPost:onCancelled", databaseError.toException());
            }
        };

        friendsLocationChangesRef.addValueEventListener(eventListener);
        // Added to listenerRemovals so that stopListenning() can detach this listener.
        listenerRemovals.add(() -> friendsLocationChangesRef.removeEventListener(eventListener));
    }

    public void downloadMyFriends(UserCodec owner, Consumer<ArrayList<UserCodec>> onLoadDone) {
        if (friendsListChangesRef != null) {
            Log.w(this.getClass().getName(), "Will not start listenning to friends list changes as a listenner is already initialized");
            return;
        }
        // This check runs after the guard, so a null owner leaves friendsListChangesRef null and a
        // later call can still attach.
        if (owner == null) {
            Log.e(this.getClass().getName(), "Error - profile of the owner is null! should not happen...need to logout...");
            return;
        }

        friendsListChangesRef = FirebaseDatabase.getInstance().getReference().child(Constants.FIREBASE_FRIENDS_LIST_TABLE)
                .child(owner.getFirebaseId());

        // Delivers the full friends list on every change, an empty list once the node is gone. On
        // cancel it delivers an empty list so callers are not left waiting.
        ValueEventListener onLoadDoneFriendsList = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Log.d(this.getClass().getName(), "detected location changes...");

                    ArrayList friends = new ArrayList();
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        // Each child is a UserCodec stored under the friend's facebookId, as
                        // addToMyFriendsList writes it.
                        friends.add(ds.getValue(UserCodec.class));
                    }
                    onLoadDone.accept(friends);
                } else {
                    onLoadDone.accept(new ArrayList<>());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(this.getClass().getName(), "loadPost:onCancelled", databaseError.toException());
                onLoadDone.accept(new ArrayList<>());
            } //onCancelled

        };

        // Only onChildChanged acts; added, removed and moved children are just logged.
        ChildEventListener onFriendListChanged = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.w(this.getClass().getName(), "onChildAdded");
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.w(this.getClass().getName(), "onChildChanged");
                Log.d(this.getClass().getName(), "detected notificaitons changes...");
                try {
                    UserCodec userCodec = dataSnapshot.getValue(UserCodec.class);
                    // The changed friend entry is decoded and passed to the shared UserCodec
                    // subject, whose updateCodec notifies observers through onUpdated. A decoding
                    // failure is logged and skipped.
                    SubjectsLib.getInstance().get(UserCodec.class).updateCodec(userCodec);
                } catch (Exception ex) {
                    Log.e(this.getClass().getName(), "Failed to delete " + dataSnapshot);
                    ex.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.w(this.getClass().getName(), "onChildRemoved");
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Log.w(this.getClass().getName(), "onChildMoved");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w(this.getClass().getName(), "onCancelled");
            }
        };
        // Both listeners sit on the same node. A change to one friend therefore delivers the full
        // list to onLoadDone and also passes that friend to the subject.
        friendsListChangesRef.addValueEventListener(onLoadDoneFriendsList);
        friendsListChangesRef.addChildEventListener(onFriendListChanged);
        listenerRemovals.add(() -> friendsListChangesRef.removeEventListener(onLoadDoneFriendsList));
        listenerRemovals.add(() -> friendsListChangesRef.removeEventListener(onFriendListChanged));
    }

    public Query searchResultsQuery(String name) {
        // Orders users by fullName and starts at the given name, with no end bound. Every name
        // that sorts at or after it is returned, not only names with that prefix. For example,
        // "Dan" also returns "Zoe".
        return mDatabase.child(Constants.FIREBASE_USER_TABLE).orderByChild("fullName").startAt(name);
    }

    public NotificationCodec sendAddFriendRequest(UserCodec from, UserCodec to) {
        // Returns null without writing when the receiver's ids or the sender are missing.
        if (to == null || to.getFirebaseId() == null || to.getFacebookId() == null || from == null) {
            Log.e(this.getClass().getName(), "will not send request as input data is null");
            return null;
        }
        // Returns null without writing when sender and receiver share a facebookId, so a user
        // cannot send a request to itself.
        if (to.getFacebookId().equals(from.getFacebookId())) {
            return null;
        }

        NotificationCodec notificationCodec = new NotificationCodec(from.getFacebookId(), to.getFacebookId(), from.getFirebaseId(), from.getFullName(), ENotification.ADD_FRIEND_REQUEST);
        // Stored under the receiver's Firebase id and keyed by the notification's id. The returned
        // codec carries that id, so the caller can later pass it to removeNotification.
        mDatabase.child(Constants.FIREBASE_NOTIFICATIONS_TABLE).child(to.getFirebaseId()).child(String.valueOf(notificationCodec.getId())).setValue(notificationCodec);
        return notificationCodec;
    }

    public void listenToNotifications(UserCodec owner, Consumer<ArrayList<NotificationCodec>> onLoadDone) {
        if (notificationsChangesRef != null) {
            Log.w(this.getClass().getName(), "Will not start listenning to friends notificaitons changes as a listenner is already initialized");
            return;
        }
        notificationsChangesRef = FirebaseDatabase.getInstance().getReference().child(Constants.FIREBASE_NOTIFICATIONS_TABLE)
                .child(owner.getFirebaseId());

        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d(this.getClass().getName(), "detected notificaitons changes...");
                // When the last notification is removed the node disappears and nothing is
                // delivered here. The removal then reaches observers only through onChildRemoved
                // below.
                if (snapshot.exists()) {
                    ArrayList notifications = new ArrayList();
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        NotificationCodec notification = ds.getValue(NotificationCodec.class);
                        // Notifications read from the live node are flagged as not deleted.
                        // onChildRemoved flags removed ones as deleted.
                        notification.isDeletedFromFirebase(false);
                        notifications.add(notification);
                    }
                    onLoadDone.accept(notifications);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(this.getClass().getName(), "loadPost:onCancelled", databaseError.toException());
            }
        };

        // Only removals act here: each removed child is decoded, flagged as deleted and passed to
        // the NotificationCodec subject's deleteCodec.
        ChildEventListener onNotificationsChanged = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.w(this.getClass().getName(), "onChildRemoved");
                Log.d(this.getClass().getName(), "detected notificaitons changes...");
                try {
                    NotificationCodec notificationCodec = dataSnapshot.getValue(NotificationCodec.class);
                    notificationCodec.isDeletedFromFirebase(true);
                    SubjectsLib.getInstance().get(NotificationCodec.class).deleteCodec(notificationCodec);
                } catch (Exception ex) {
                    Log.e(this.getClass().getName(), "Failed to delete " + dataSnapshot);
                    ex.printStackTrace();
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        notificationsChangesRef.addValueEventListener(eventListener);
        notificationsChangesRef.addChildEventListener(onNotificationsChanged);
        listenerRemovals.add(() -> notificationsChangesRef.removeEventListener(eventListener));
        listenerRemovals.add(() -> notificationsChangesRef.removeEventListener(onNotificationsChanged));
    }

    /**
     * Answers a request by sending a CONFIRMED_FRIEND_REQUEST notification from toProfile to the
     * requester. The requester's facebookId and Firebase id come from the incoming notification.
     * This method writes nothing to the friends list table.
     */
    public void confirmFriendRequest(NotificationCodec fromNotification, UserCodec toProfile) {
        NotificationCodec confirmNotification = new NotificationCodec(toProfile.getFacebookId(),
                fromNotification.getFacebookId(),
                toProfile.getFirebaseId(),
                toProfile.getFullName(),
                ENotification.CONFIRMED_FRIEND_REQUEST);
        Log.d(FirebaseApi.class.getName(), "confirming friend request for " + fromNotification + " First will delete the user. ");
        // The Task returned by removeNotification is not awaited. The deletion of the owner's
        // request and the confirm write below are issued one after the other without waiting for
        // either to finish.
        removeNotification(fromNotification.getId(), toProfile.getFirebaseId());
        Log.d(FirebaseApi.class.getName(), "Will send confirm to the other user ");
        mDatabase.child(Constants.FIREBASE_NOTIFICATIONS_TABLE).child(fromNotification.getFirebaseId()).child(String.valueOf(confirmNotification.getId())).setValue(confirmNotification);

        Log.d(FirebaseApi.class.getName(), "Add to my friends list");
    }

    /**
     * Deletes notifications/uid/notificationId. The returned Task lets the caller wait for the
     * removal or observe its result.
     */
    public Task<Void> removeNotification(String notificationId, String uid) {
        return mDatabase.child(Constants.FIREBASE_NOTIFICATIONS_TABLE).child(uid).child(notificationId).removeValue();
    }

    public void declineFriendRequest(NotificationCodec fromNotification, UserCodec toProfile) {
        removeNotification(fromNotification.getId(), toProfile.getFirebaseId());
    }

    /**
     * Stores the friend's codec under the owner's friends node, keyed by the friend's facebookId.
     * Writing the same friend again replaces the whole entry.
     */
    public void addToMyFriendsList(UserCodec newFriend, OwnerProfile ownerOfList) {
        mDatabase.child(Constants.FIREBASE_FRIENDS_LIST_TABLE).child(ownerOfList.getFirebaseId()).child(String.valueOf(newFriend.getFacebookId())).setValue(newFriend);
    }

    public void deleteFriendFromFriendsList(UserCodec friendToRemove, UserCodec ownerOfList) {
        mDatabase.child(Constants.FIREBASE_FRIENDS_LIST_TABLE).child(ownerOfList.getFirebaseId()).child(String.valueOf(friendToRemove.getFacebookId())).removeValue();
    }

    /**
     * Copies the friend's meUpdatingFriend value into the list owner's entry for that friend, as
     * friendUpdatingMe. For example, if A has meUpdatingFriend true, calling this with owner B and
     * friend A sets friendsList/B's Firebase id/A's facebookId/friendUpdatingMe to true.
     */
    public void updateMeFlagOnFriendList(UserCodec ownerOfList, OwnerProfile friendToUpdate) {
        mDatabase.child(Constants.FIREBASE_FRIENDS_LIST_TABLE).child(ownerOfList.getFirebaseId()).child(String.valueOf(friendToUpdate.getFacebookId())).child("friendUpdatingMe").setValue(friendToUpdate.isMeUpdatingFriend());
    }

    /**
     * Writes the codec's own meUpdatingFriend value into the owner's entry for that friend, under
     * the field of the same name.
     */
    public void updateMeFlagOnOwnerFriendsList(UserCodec friendToUpdate, OwnerProfile ownerOfList) {
        mDatabase.child(Constants.FIREBASE_FRIENDS_LIST_TABLE).child(ownerOfList.getFirebaseId()).child(String.valueOf(friendToUpdate.getFacebookId())).child("meUpdatingFriend").setValue(friendToUpdate.isMeUpdatingFriend());
    }

    /**
     * The notification is written into from's node, with from as the receiver and to's ids and
     * name filling the sender fields.
     */
    public void sendDeleteFriendNotification(UserCodec from, UserCodec to) {
        NotificationCodec notification = new NotificationCodec();
        notification.setReceiverFacebookId(from.getFacebookId());
        notification.setFacebookId(to.getFacebookId());
        notification.setFirebaseId(to.getFirebaseId());
        notification.setFullname(to.getFullName());
        notification.setRequestType(ENotification.DELETED_FRIEND);
        mDatabase.child(Constants.FIREBASE_NOTIFICATIONS_TABLE).child(from.getFirebaseId()).child(String.valueOf(notification.getId())).setValue(notification);
    }

    /**
     * Removes the entry kept under friendToRemove's node for the user whose facebookId the
     * location carries. This is the same path that writeMyLocationToFirebase writes to.
     */
    public void deleteFriendFromFriendsLocation(UserLocationCodec fromLocation, UserCodec friendToRemove) {
        mDatabase.child(Constants.FIREBASE_USERS_LOCATION_TABLE).child(friendToRemove.getFirebaseId()).child(fromLocation.getFacebookId()).removeValue();
    }
}

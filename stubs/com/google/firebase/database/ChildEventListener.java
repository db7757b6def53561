// Stand-in for Firebase Realtime Database's ChildEventListener: gets one call per child that is
// added, changed, removed or moved at a location or query. previousChildName is the key of the
// child just before it in order, or null when it comes first.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}

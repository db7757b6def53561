// Stand-in for Firebase Realtime Database's ValueEventListener: gets the whole data at a
// location or query, once when added and again after each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}

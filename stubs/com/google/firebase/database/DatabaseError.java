// Stand-in for Firebase Realtime Database's DatabaseError: the reason given to onCancelled.
// The in-memory database never cancels a listener, so nothing creates one here.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}

/*
 * Stand-in for the Firebase Realtime Database SDK's DatabaseError (see FirebaseDatabase). The
 * stand-in denies no read, so nothing reports one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

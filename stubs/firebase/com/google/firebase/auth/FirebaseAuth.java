/*
 * Stand-in for Firebase Auth, which no registry here serves. The app signs nobody in; it only signs
 * out, which the stand-in takes and does nothing with.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void signOut() {
    }
}

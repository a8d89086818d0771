package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's FirebaseUser (com.google.firebase:firebase-auth, not served here). A
 * signed-in Firebase user.
 */
public abstract class FirebaseUser {

    public abstract String getEmail();

    public abstract String getUid();

    public abstract String getDisplayName();
}

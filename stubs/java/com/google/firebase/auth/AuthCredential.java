package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthCredential (com.google.firebase:firebase-auth, not served here).
 * A credential handed to FirebaseAuth.signInWithCredential.
 */
public class AuthCredential {

    AuthCredential() {
    }
}

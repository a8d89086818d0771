package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's GoogleAuthProvider (com.google.firebase:firebase-auth, not served
 * here). Turns a Google sign-in's tokens into a Firebase credential.
 */
public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}

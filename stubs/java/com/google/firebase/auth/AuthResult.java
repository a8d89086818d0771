package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthResult (com.google.firebase:firebase-auth, not served here).
 * Result of a sign-in; the app reads nothing from it.
 */
public interface AuthResult {
}

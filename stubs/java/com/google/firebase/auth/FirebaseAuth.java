package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase:firebase-auth, not served here):
 * no one is ever signed in, and signing in fails.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Always null: no Firebase user signs in here.
     */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /**
     * Returns a task that has already failed.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new Exception("Firebase Auth is not available."));
    }
}

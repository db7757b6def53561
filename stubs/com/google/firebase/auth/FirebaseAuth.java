// Stand-in for Firebase Auth's FirebaseAuth: signs in locally with a Facebook credential. Any
// non-empty token succeeds; the uid is derived from the whole token string, so the same token
// always gives the same uid and different tokens give different uids.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * The signed-in user, or null before any successful sign-in.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns an already completed task. On success the user is current before this returns;
     * on failure (empty token) the current user is left as it was.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.facebookToken;
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The Facebook access token is empty"));
        }
        byte[] name = ("facebook.com:" + token).getBytes(StandardCharsets.UTF_8);
        FirebaseUser user = new FirebaseUser(UUID.nameUUIDFromBytes(name).toString().replace("-", ""));
        currentUser = user;
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }
}

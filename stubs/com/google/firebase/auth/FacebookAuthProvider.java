// Stand-in for Firebase Auth's FacebookAuthProvider: turns a Facebook access token into a
// credential for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}

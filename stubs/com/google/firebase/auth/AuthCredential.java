// Stand-in for Firebase Auth's AuthCredential: the proof of identity given to
// FirebaseAuth.signInWithCredential; here always a Facebook access token.
package com.google.firebase.auth;

public class AuthCredential {
    final String facebookToken;

    AuthCredential(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}

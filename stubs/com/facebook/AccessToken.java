// Stand-in for the Facebook SDK's AccessToken: the token a Facebook sign-in hands out, plus the
// process-wide "current" token. The token string is "token-<user id>".
package com.facebook;

public class AccessToken {
    // A new token stays valid for 60 days unless it is revoked first.
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static volatile AccessToken currentAccessToken;

    private final String userId;
    private final String userName;
    private final String token;
    private final long expiresAtMs;
    private volatile boolean revoked;

    public AccessToken(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
        this.token = "token-" + userId;
        this.expiresAtMs = System.currentTimeMillis() + LIFETIME_MS;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return revoked || System.currentTimeMillis() >= expiresAtMs;
    }

    String getUserId() {
        return userId;
    }

    String getUserName() {
        return userName;
    }

    // Called when the account's permissions are revoked through a Graph request.
    void revoke() {
        revoked = true;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " userId:" + userId + " expired:" + isExpired() + "}";
    }
}

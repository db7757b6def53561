// Stand-in for the Facebook SDK's LoginManager: opens the sign-in screen (FacebookActivity) for a
// result, and turns that result, handed back through a CallbackManager, into a call on the
// registered FacebookCallback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    // Request code of the sign-in screen (within the 16 bits FragmentActivity allows).
    public static final int REQUEST_CODE = 0x0FB1;

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> {
            deliver(resultCode, data, callback);
            return true;
        });
    }

    // The permissions are not checked: every sign-in grants what the app asks for.
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new FacebookException("Unexpected sign-in result code " + resultCode));
            return;
        }
        String userId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
        String userName = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_USER_NAME);
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName)) {
            callback.onError(new FacebookException("The sign-in screen returned no account"));
            return;
        }
        AccessToken token = new AccessToken(userId, userName);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}

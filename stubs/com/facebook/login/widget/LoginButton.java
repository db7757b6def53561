// Stand-in for the Facebook SDK's LoginButton: a plain button reading "Continue with Facebook"
// that starts the Facebook sign-in for the activity it sits in.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {
    private static final List<String> READ_PERMISSIONS = Collections.singletonList("public_profile");

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setOnClickListener(v -> LoginManager.getInstance()
                .logInWithReadPermissions(findActivity(getContext()), READ_PERMISSIONS));
    }

    // Layout inflation may wrap the activity in other contexts, so unwrap until it is found.
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new FacebookException("LoginButton is not inside an activity");
    }
}

// Stand-in for the Facebook SDK's FacebookActivity: the sign-in screen. It offers
// "Continue as <name>" and "Cancel", and finishes with RESULT_OK (the account in the extras) or
// RESULT_CANCELED. The account comes from the system properties "facebook.user.id" and
// "facebook.user.name", read each time the screen opens.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookActivity extends Activity {
    public static final String USER_ID_PROPERTY = "facebook.user.id";
    public static final String USER_NAME_PROPERTY = "facebook.user.name";
    public static final String DEFAULT_USER_ID = "100000000000001";
    public static final String DEFAULT_USER_NAME = "Test User";

    public static final String EXTRA_USER_ID = "com.facebook.FacebookActivity.USER_ID";
    public static final String EXTRA_USER_NAME = "com.facebook.FacebookActivity.USER_NAME";

    // View ids of the two buttons; they lie outside the range of resource ids.
    public static final int CONTINUE_BUTTON_ID = 0x00FB0001;
    public static final int CANCEL_BUTTON_ID = 0x00FB0002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = System.getProperty(USER_ID_PROPERTY, DEFAULT_USER_ID);
        String userName = System.getProperty(USER_NAME_PROPERTY, DEFAULT_USER_NAME);

        TextView title = new TextView(this);
        title.setText("Log in with Facebook");

        Button continueButton = new Button(this);
        continueButton.setId(CONTINUE_BUTTON_ID);
        continueButton.setText("Continue as " + userName);
        continueButton.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_USER_ID, userId);
            data.putExtra(EXTRA_USER_NAME, userName);
            setResult(RESULT_OK, data);
            finish();
        });

        Button cancelButton = new Button(this);
        cancelButton.setId(CANCEL_BUTTON_ID);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(continueButton);
        layout.addView(cancelButton);
        setContentView(layout);
    }
}

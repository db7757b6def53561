/*
 * Tests signing in through the Facebook stub screen and logging out. signIn is the inherited
 * helper, and the tests check the stored owner profile against the FirebaseAuth user and the
 * remote record at "users/1001". The cancel and continue paths are driven by clicking the stub
 * screen's fixed button ids from AppHost.forResult. Logging out is checked through the destroyed
 * screen, the emptied users table, a return to login and a cleared current Facebook token.
 */
package com.solnonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.facebook.FacebookActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.solnonex.activities.LoginActivity;
import com.solnonex.activities.MainActivity;
import com.solnonex.activities.R;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.profiles.OwnerProfile;
import com.solnonex.schemas.UsersSchema;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Signing in and logging out. */
public class SignInTest extends AppTest {

    @Test
    public void signInStoresTheProfileMapsTheUidAndOpensTheMap() throws Exception {
        MainActivity main = signIn("1001", "Alice Adams");
        assertNotNull(main);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        OwnerProfile owner = MetadataManager.getOwnerProfile(main);
        assertEquals("1001", owner.getFacebookId());
        assertEquals("Alice Adams", owner.getFullName());
        assertEquals(uid, owner.getFirebaseId());
        // The remote user record is keyed by Facebook id and stores the Firebase uid and the full
        // name.
        Map<?, ?> user = (Map<?, ?>) remote("users/1001");
        assertEquals(uid, user.get("firebaseId"));
        assertEquals("Alice Adams", user.get("fullName"));
    }

    @Test
    public void cancelToastsAndHidesTheSpinner() throws Exception {
        LoginActivity login = launch();
        click(login.findViewById(R.id.login_button));
        // The Cancel button finishes the Facebook screen with RESULT_CANCELED.
        AppHost.forResult(login, fb -> fb.findViewById(FacebookActivity.CANCEL_BUTTON_ID).performClick());
        assertEquals("You cancelled authentication with facebook!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar).getVisibility());
        // A null here means no next screen was opened after the cancel.
        assertEquals(null, AppHost.follow(login));
    }

    @Test
    public void aStoredTokenSignsInAgainOnStart() throws Exception {
        // Signing in first leaves a current Facebook token behind for the new login screen to
        // find.
        signIn("1001", "Alice Adams");
        LoginActivity login = launch();
        // no tap on the login button: the stored token starts sign-in by itself
        AppHost.forResult(login, fb -> fb.findViewById(FacebookActivity.CONTINUE_BUTTON_ID).performClick());
        assertTrue(AppHost.follow(login) instanceof MainActivity);
    }

    @Test
    public void logOutWipesTheTablesAndReturnsToLogin() throws Exception {
        MainActivity main = signIn("1001", "Alice Adams");
        SQLDatabaseApi.insertToDatabase(UsersSchema.class,
                new UserCodec("2002", "uid-bob", "Bob Brown").getSchemaContentValues(), main);
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.action_logout);
        AppHost.idle();
        assertTrue(main.isDestroyed());
        assertEquals(0, SQLDatabaseApi.readQueryData(UsersSchema.class, main, null).size());
        assertTrue(AppHost.follow(main) instanceof LoginActivity);
        // Logging out must also clear the process-wide current token.
        assertEquals(null, com.facebook.AccessToken.getCurrentAccessToken());
    }
}

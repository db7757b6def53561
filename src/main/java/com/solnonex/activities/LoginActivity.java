/*
 * Runs a login that goes from Facebook to Firebase. On a Facebook success, the activity fetches
 * the user's id and name from the Graph API, signs into Firebase with the same access token,
 * records the Facebook-profile-to-Firebase-id mapping, stores the profile and starts MainActivity.
 * The Facebook callback is registered on the callback manager in onCreate, and onActivityResult
 * forwards results to that manager so the callback can fire. A progress bar plus label and an
 * error-guide text view show state to the user. If a valid token exists at startup, login is
 * started again at once so the same chain runs.
 */
package com.solnonex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonex.api.FirebaseApi;
import com.solnonex.api.MetadataManager;
import com.solnonex.api.SQLDatabaseApi;
import com.solnonex.profiles.OwnerProfile;
import com.solnonex.schemas.CoordinatesSchema;
import com.solnonex.schemas.NotificationsSchema;
import com.solnonex.schemas.UsersSchema;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity {



    /**
     * Receives the activity results forwarded by onActivityResult and dispatches them to the
     * FacebookCallback registered in onCreate.
     */
    private CallbackManager callbackManager;

    private FirebaseAuth mAuth;
    private Context context;
    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Keeps the activity so that lambdas and helpers such as showToast and wipeDatabases can
        // use it as a Context.
        context = this;
        sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Initialize facebook callback manager
        callbackManager = CallbackManager.Factory.create();
        // Starts with the error guide hidden; the helper does nothing if the layout has no such
        // view.
        clearErrorGuide();

        // Registration happens before the isLoggedIn check below, so the automatic login started
        // there already has a callback to deliver to.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // triggered when login succeeded
            @Override
            public void onSuccess(LoginResult loginResult) {

                // Also hides the error guide, so a message from an earlier failure does not stay
                // on screen.
                showLoadingUI();

                // 1. download user data from FB
                CompletableFuture<OwnerProfile> ownerProfileCompletableFuture = downloadUserData(loginResult);
                // Runs only after the Graph callback completes the future; if the response has no
                // user object or the JSON lacks a field, the future is never completed and this
                // chain does not run.
                ownerProfileCompletableFuture.thenAccept(ownerProfile -> {
                    //2. then sign in to firebase authentication with the facebook token
                    handleFacebookAccessToken(loginResult.getAccessToken(), (firebaseUser) -> {



                        //3. map the facebook profile to the firebase id
                        ownerProfile.setFirebaseId(firebaseUser.getUid());
                        // By this point the profile holds both the Facebook id and the Firebase
                        // uid.
                        FirebaseApi.getInstance().updateMyFacebookProfileToFirebaseIdMapping(ownerProfile);

                        //4. render the next activity
                        redirectToMapsView(ownerProfile);
                    });
                });
            }

            @Override
            public void onCancel() {
                Log.w(getClass().getName(),"User cancelled login to fb");
                hideLoadingUI();
                showToast("You cancelled authentication with facebook!");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(getClass().getName(),e.getMessage());
                hideLoadingUI();
                // Deletes from the users, coordinates and notifications tables, matching the guide
                // text about a switched Facebook account.
                wipeDatabases();
                showToast(e.getMessage());
                setErrorGuide("Please logout and re-login since you switched the active account in your facebook app!");
            }
        });

        if (isLoggedIn()) {
            Log.d(getClass().getName(),"User already logged in...");
            // Starts login again with the stored token; its result returns through
            // onActivityResult to the callback above, which then runs the same download, sign-in
            // and redirect steps.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        }
    }

    private void wipeDatabases() {
        Log.v(getClass().getName(),"wipe the databases...");
        // Each delete passes null as its last argument.
        SQLDatabaseApi.delete(UsersSchema.class,context,null);
        SQLDatabaseApi.delete(CoordinatesSchema.class,context,null);
        SQLDatabaseApi.delete(NotificationsSchema.class,context,null);
    }

    private void showToast(String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Exchanges the Facebook token for a Firebase credential and signs in. The listener is bound
     * to this activity, and uidCallback runs only on success. On failure the user sees a short
     * toast, and the loading UI is left as it was.
     */
    private void handleFacebookAccessToken(final AccessToken token, Consumer<FirebaseUser> uidCallback) {
        Log.d(LoginActivity.class.getName(), "handleFacebookAccessToken:" + token);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, pass the signed-in user on
                        Log.d(LoginActivity.class.getName(), "signInWithCredential:success");
                        uidCallback.accept(mAuth.getCurrentUser());
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.e(LoginActivity.class.getName(), "signInWithCredential:failure", task.getException());
                        Toast.makeText(LoginActivity.this, "Firebase Authentication failed.",
                                Toast.LENGTH_SHORT).show();

                    }

                });
    }


    /**
     * Sends an async Graph "me" request and returns a future that completes with a profile built
     * from the id and name; email and gender are requested but not read here.
     */
    private CompletableFuture<OwnerProfile> downloadUserData(LoginResult loginResult){
        CompletableFuture<OwnerProfile> ownerProfileCompletableFuture = new CompletableFuture<>();
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
            Log.v(LoginActivity.class.getName(), response.toString());
            // With no user object, the user gets a toast and the error guide, and the future is
            // left uncompleted.
            if(object == null){
                showToast("Problem while logging to your facebook account. try to login via facebook app");
                setErrorGuide("Please logout and re-login with the new configured facebook user");
                return;
            }
            try {
                // create owner profile
                String fbId = object.getString("id");
                String fullName = object.getString("name");
                OwnerProfile ownerProfile = new OwnerProfile(fbId, null, fullName);
                ownerProfileCompletableFuture.complete(ownerProfile);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(getClass().getName(),e.getMessage());
            }

        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender");
        request.setParameters(parameters);
        // Returns at once; the callback fills the future later, so the caller gets a future that
        // has usually not completed yet.
        request.executeAsync();

        return ownerProfileCompletableFuture;
    }

    private void redirectToMapsView(OwnerProfile owner){
        Log.e(getClass().getName(),"Will redirect to maps view now redirectToMapsView");
        Intent intent = new Intent(this, MainActivity.class);
        // The profile is stored through MetadataManager before MainActivity is started.
        MetadataManager.setOwnerProfile(owner,context);

        hideLoadingUI();
        startActivity(intent);

    }

    private void showLoadingUI(){
        hideErrorGuide();

        // Looks up the views on each call rather than caching them in fields.
        ProgressBar progressBar = findViewById(R.id.progressBar);
        TextView textView = findViewById(R.id.textView);
        progressBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingUI(){
        ProgressBar progressBar = findViewById(R.id.progressBar);
        TextView textView = findViewById(R.id.textView);

        // INVISIBLE keeps the views' layout space, so the screen does not shift when loading ends.
        progressBar.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the Facebook SDK never delivers onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // False when there is no current token, for example before any login, or when the token
        // has expired.
        return accessToken != null && !accessToken.isExpired();
    }

    public void clearErrorGuide(){
        TextView errorGuide = findViewById(R.id.errorGuide);
        if(errorGuide != null)
            errorGuide.setVisibility(View.INVISIBLE);

    }
    /**
     * Does nothing if the layout has no errorGuide view; otherwise it sets the text and makes the
     * view visible.
     */
    public void setErrorGuide(String message){
        TextView errorGuide = findViewById(R.id.errorGuide);
        if(errorGuide != null) {
            errorGuide.setText(message);
            errorGuide.setVisibility(View.VISIBLE);
        }

    }
    private void hideErrorGuide (){
        TextView errorGuide = findViewById(R.id.errorGuide);
        // GONE frees the view's layout space, unlike the INVISIBLE state set by clearErrorGuide.
        if(errorGuide != null)
            errorGuide.setVisibility(View.GONE);
    }
}

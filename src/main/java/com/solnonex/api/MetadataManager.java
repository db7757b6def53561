/*
 * Saves the owner's profile and last location as JSON strings in one private SharedPreferences
 * file and reads them back. Writes use apply(), so the in-memory values change at once while the
 * disk write happens in the background. The profile read has no fallback: a missing or unparsable
 * value ends in an exception. A missing location returns null, and only an unparsable one throws.
 */
package com.solnonex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.solnonex.activities.MainActivity;
import com.solnonex.commons.Constants;
import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.profiles.OwnerProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataManager {


    private MetadataManager() {
    }

    public static OwnerProfile getOwnerProfile(Context appContext) {
        // Call this only after setOwnerProfile has stored a profile; with no stored value json is
        // null and the read fails with an exception.
        String json = restoreSharedPreferences(Constants.OWNER_SHARED_PREF, null, appContext);
        try {
            JSONObject jsonObject = new JSONObject(json);
            return OwnerProfile.fromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, which is printed first, so the message carries the
        // raw string that failed to parse.
        throw new RuntimeException("Cannot find or parse the json string for owner:" + json);
    }

    public static void setOwnerProfile(OwnerProfile profile, Context appContext) {
        storeSharedPreferences(Constants.OWNER_SHARED_PREF, profile.toJson().toString(), appContext);
    }

    public static void setOwnerLocation(Location location, Context appContext) {
        storeSharedPreferences(Constants.OWNER_LOCATION_SHARED_PREF, UserLocationCodec.toJson(location).toString(), appContext);
    }

    public static Location getOwnerLocation(Context appContext) {
        String json = restoreSharedPreferences(Constants.OWNER_LOCATION_SHARED_PREF, null, appContext);
        // A missing location is an expected state before the first fix, so it returns null instead
        // of throwing.
        if (json == null) {
            Log.e(MetadataManager.class.getName(), "No location yet!");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            return UserLocationCodec.fromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("Cannot find or parse the json string for location:" + json);
    }

    private static void storeSharedPreferences(String key, String value, Context appContext) {
        SharedPreferences.Editor editor = getSharedPreferences(appContext).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Every key lives in the same file, named after MainActivity's class name and private to the
     * app.
     */
    private static SharedPreferences getSharedPreferences(Context appContext) {
        return appContext.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    private static String restoreSharedPreferences(String key, String defaultValue, Context appContext) {
        return getSharedPreferences(appContext).getString(key, defaultValue);
    }
}

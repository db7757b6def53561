/*
 * Holds the device owner's identity as a UserCodec that can also be sent in an Android Parcel and
 * round-tripped through JSON. Both forms carry the same three strings: facebook id, full name and
 * firebase id. A profile written by one side of either pair is rebuilt by the other.
 */
package com.solnonex.profiles;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.interfaces.IProfile;
import com.google.firebase.database.IgnoreExtraProperties;

import org.json.JSONException;
import org.json.JSONObject;

@IgnoreExtraProperties
public class OwnerProfile extends UserCodec implements IProfile{

    public static final Parcelable.Creator<OwnerProfile> CREATOR = new Parcelable.Creator<OwnerProfile>() {
        @Override
        public OwnerProfile createFromParcel(Parcel in) {
            return new OwnerProfile(in);
        }

        @Override
        public OwnerProfile[] newArray(int size) {
            return new OwnerProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in exactly this order: facebook id, full name, firebase id.
        // Changing the order on only one side swaps the fields.
        dest.writeString(this.getFacebookId());
        dest.writeString(this.getFullName());
        dest.writeString(this.getFirebaseId());
    }

    private OwnerProfile(Parcel in) {
        this.setFacebookId(in.readString());
        this.setFullName(in.readString());
        this.setFirebaseId(in.readString());
    }

    public static OwnerProfile fromJson(JSONObject jsonObject) {
        // All three keys must be present. A null object or any missing key falls through to the
        // RuntimeException below.
        if(jsonObject != null && jsonObject.has("full-name") && jsonObject.has("facebook-id") && jsonObject.has("firebase-id")) {
            OwnerProfile ownerProfile = null;
            try {
                ownerProfile = new OwnerProfile();
                ownerProfile.setFacebookId(jsonObject.getString("facebook-id"));
                ownerProfile.setFullName(jsonObject.getString("full-name"));
                ownerProfile.setFirebaseId(jsonObject.getString("firebase-id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If getString throws after construction, the exception is printed and the partly
            // filled profile is still returned, not null.
            return ownerProfile;
        }
        throw new RuntimeException("Should not receive json object with this value: "+ jsonObject);
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a field that is null here is
            // missing from the output, and fromJson would then throw on it.
            jsonObject.put("full-name", this.getFullName());
            jsonObject.put("facebook-id", this.getFacebookId());
            jsonObject.put("firebase-id", this.getFirebaseId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public OwnerProfile() {
        super();
    }

    public OwnerProfile(String facebookId, String firebaseId, String fullName) {
        super(facebookId, firebaseId, fullName);
    }
}

/*
 * Pairs a facebookId with a firebaseId for Firebase storage. IgnoreExtraProperties makes Firebase
 * skip unknown fields when reading. getSchemaContentValues returns null because no local table row
 * is built from it.
 */
package com.solnonex.firebase.codecs;

import android.content.ContentValues;

import com.solnonex.interfaces.ICodecs;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class UserMappingCodec implements ICodecs {
    private String facebookId;
    private String firebaseId;

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public UserMappingCodec(String facebookId, String firebaseId)
    {
        this.facebookId = facebookId;
        this.firebaseId = firebaseId;
    }

    @Exclude
    @Override
    public ContentValues getSchemaContentValues() {
        return null;
    }
}

/*
 * Wraps a friend's UserCodec to carry an update. Since no table row is built from it,
 * getSchemaContentValues returns null.
 */
package com.solnonex.firebase.codecs;

import android.content.ContentValues;

import com.solnonex.interfaces.ICodecs;

public class UpdateFriendCodec implements ICodecs {
    private UserCodec friend;

    public UpdateFriendCodec(UserCodec friend) {
        this.friend = friend;
    }

    public UserCodec getFriend() {
        return friend;
    }

    @Override
    public ContentValues getSchemaContentValues() {
        return null;
    }
}

/*
 * Holds the views of one search-result row and fills in the user's name and the add button's
 * label.
 */
package com.solnonex.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonex.activities.R;
import com.solnonex.enums.EAddButtonStatus;
import com.solnonex.firebase.codecs.UserCodec;

public class SearchResultCodecHolder extends RecyclerView.ViewHolder {
    public TextView fullNameView;
    public ImageView profileImage;
    public TextView userType;
    public TextView addButton;

    public SearchResultCodecHolder(View itemView) {
        super(itemView);
        fullNameView = itemView.findViewById(R.id.fullname_search_textview);
        profileImage = itemView.findViewById(R.id.profile_search_image);
        userType = itemView.findViewById(R.id.facebook_user_type);
        addButton = itemView.findViewById(R.id.add_search_button);
    }

    /**
     * Only the name and the button text are set here, and profileImage and userType are left to
     * the caller. The label is currentStatus.toString(), so it shows whatever text the enum gives.
     */
    public void bindToUser(UserCodec codec, EAddButtonStatus currentStatus) {
        fullNameView.setText(codec.getFullName());
        addButton.setText(currentStatus.toString());
    }

}

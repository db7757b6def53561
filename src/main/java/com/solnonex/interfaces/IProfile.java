/*
 * Types that implement this must be Parcelable and get no other members.
 */
package com.solnonex.interfaces;

import android.os.Parcelable;

public interface IProfile extends Parcelable {

}

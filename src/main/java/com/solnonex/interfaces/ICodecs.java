/*
 * Codecs that implement this give their field values as ContentValues, ready for an SQLite insert.
 */
package com.solnonex.interfaces;

import android.content.ContentValues;

public interface ICodecs {
    ContentValues getSchemaContentValues();
}

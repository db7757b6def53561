/*
 * Declares the SQLite table that holds one picture blob per user id, and provides a raw lookup of
 * that row. countRecords opens and closes the database through the Supplier.
 * readProfilePictureFriendId instead runs on a handle the caller passes in and returns the live
 * cursor. Closing that cursor is left to the caller.
 */
package com.solnonex.schemas;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.solnonex.interfaces.ICodecs;
import com.solnonex.interfaces.IDatabaseSchema;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class ProfilePicturesSchema implements IDatabaseSchema<ICodecs>{
    @Override
    public String getTableName() {
        return ProfilePicturesEntry.TABLE_NAME;
    }

    @Override
    public ArrayList<ICodecs> queryData(Supplier<SQLiteDatabase> getSQLiteDatabase, ICodecs codec) {
        getSQLiteDatabase.get().close();
        //TODO to be implemented
        return null;
    }

    @Override
    public void deleteWhereData(Supplier<SQLiteDatabase> getSQLiteDatabase, ICodecs codec) {

    }

    @Override
    public String generateCreateTableQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(getTableName() + " (");
        sb.append(ProfilePicturesEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
        // UNIQUE allows one picture row per user id. Storing a new picture for the same id needs
        // the old row removed or replaced.
        sb.append(ProfilePicturesEntry.COLUMN_USER_FB_ID + " TEXT NOT NULL  UNIQUE, ");
        sb.append(ProfilePicturesEntry.COLUMN_USER_IMAGE_BLOB + " BLOB, ");
        sb.append(ProfilePicturesEntry.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        sb.append("); ");
        return sb.toString();
    }

    @Override
    public int getDatabaseVersion() {
        return 1;
    }

    @Override
    public long countRecords(Supplier<SQLiteDatabase> getSQLiteDatabase){
        try(SQLiteDatabase db = getSQLiteDatabase.get()) {
            // Counts all rows, which is one per user because the id is unique.
            return DatabaseUtils.queryNumEntries(db, ProfilePicturesEntry.TABLE_NAME);
        }finally {
            getSQLiteDatabase.get().close();
        }
    }

    public Cursor readProfilePictureFriendId(SQLiteDatabase db, String profilePictureFriendId) {
        // String.valueOf turns a null id into the text null, so the lookup matches that text
        // rather than failing. sqlEscapeString quotes the value, so id ab gives WHERE id='ab'.
        String readFriendStatement = String.format("SELECT * FROM %s WHERE %s=%s", getTableName(), ProfilePicturesEntry.COLUMN_USER_FB_ID, DatabaseUtils.sqlEscapeString(String.valueOf(profilePictureFriendId)));
        return db.rawQuery(readFriendStatement, null);
    }


    public static final class ProfilePicturesEntry implements BaseColumns {
        public static final String TABLE_NAME = "profile_pics";
        public static final String COLUMN_USER_FB_ID = "id";
        public static final String COLUMN_USER_IMAGE_BLOB = "image_blob";
        public static final String COLUMN_TIMESTAMP = "timestamp";
    }
}

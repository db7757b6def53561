/*
 * Maps UserCodec objects to a SQLite users table. The nested entry class holds the table and
 * column names, and generateCreateTableQuery builds the table from them. queryData and
 * deleteWhereData share one WHERE-clause builder that turns the non-null fields of a filter codec
 * into equality tests. Each data method takes a Supplier and calls get() itself to obtain the
 * database. queryData reads every matching row back into a new codec carrying the ids, the name
 * and the two friend-update flags.
 */
package com.solnonex.schemas;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.solnonex.firebase.codecs.UserCodec;
import com.solnonex.interfaces.IDatabaseSchema;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class UsersSchema implements IDatabaseSchema<UserCodec> {

    /* Inner class that defines the table contents */
    public static final class UserEntry implements BaseColumns {
        public static final String TABLE_NAME = "users";

        public static final String COLUMN_USER_FB_ID = "facebook_id";
        public static final String COLUMN_USER_FIREBASE_ID = "firebase_id";
        public static final String COLUMN_USER_FULL_NAME = "fullname";

        /**
         * Two direction-specific update flags, declared BIT(1) in the create statement and read
         * back as ints.
         */
        public static final String COLUMN_IS_ME_UPDATES_FRIEND_NAME = "ismeupdatefriend";
        public static final String COLUMN_IS_FRIEND_UPDATES_ME_NAME = "isfriendupdatesme";

        /**
         * Filled with CURRENT_TIMESTAMP when a row is inserted without it, and used as the sort
         * key in queryData.
         */
        public static final String COLUMN_TIMESTAMP = "timestamp";

    }

    @Override
    public String getTableName() {
        return UserEntry.TABLE_NAME;
    }

    @Override
    public int getDatabaseVersion() {
        return 3;
    }

    @Override
    public long countRecords(Supplier<SQLiteDatabase> suppliedDb) {
        try (SQLiteDatabase db = suppliedDb.get()){
            // Counts every row of the table, with no filter applied.
            return DatabaseUtils.queryNumEntries(db, UserEntry.TABLE_NAME);
        } finally {
            suppliedDb.get().close();
        }
    }

    @Override
    public ArrayList<UserCodec> queryData(Supplier<SQLiteDatabase> suppliedDb, UserCodec whereQuery) {
        ArrayList<UserCodec> result = new ArrayList<>();
        SQLiteDatabase db = suppliedDb.get();
        Cursor cursor = null;
        try {
            // An empty string here, from a null filter or one with no fields set, means no
            // selection, so every row is returned.
            String whereQueryStr = genereateWhereQuery(whereQuery);
            // A null projection selects all columns, and ordering by timestamp ascending returns
            // the oldest inserted rows first.
            cursor = db.query(
                    UserEntry.TABLE_NAME,
                    null,
                    whereQueryStr,
                    null,
                    null,
                    null,
                    UserEntry.COLUMN_TIMESTAMP
            );

            while (cursor.moveToNext()) {
                String fbId = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_USER_FB_ID));
                String firebaseId = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_USER_FIREBASE_ID));
                String fullName = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_USER_FULL_NAME));
                boolean isMeUpdateFriend = cursor.getInt(cursor.getColumnIndex(UserEntry.COLUMN_IS_ME_UPDATES_FRIEND_NAME)) != 0; // any non zero value is true
                boolean isFriendUpdatesMe = cursor.getInt(cursor.getColumnIndex(UserEntry.COLUMN_IS_FRIEND_UPDATES_ME_NAME)) != 0;

                UserCodec codec = new UserCodec();
                codec.setFullName(fullName);
                codec.setFacebookId(fbId);
                codec.setFirebaseId(firebaseId);
                codec.setFriendUpdatingMe(isFriendUpdatesMe);
                codec.setMeUpdatingFriend(isMeUpdateFriend);
                result.add(codec);
            }

        } finally {
            // The cursor is closed before the database, and both are closed even if reading
            // throws, so the returned list holds only plain codecs.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    /**
     * Builds equality tests for facebook_id, firebase_id and fullname in that order, joining the
     * present ones with " and ". Single quotes inside values are doubled so they stay inside the
     * SQL literal. Example: facebookId a'b with fullName Ann gives facebook_id='a''b' and
     * fullname='Ann'. With only firebaseId x set, the result starts with a space before
     * firebase_id='x'. A null filter, or one with all three fields null, yields an empty string.
     */
    private String genereateWhereQuery(UserCodec whereQuery) {
        StringBuilder whereQueryStr = new StringBuilder();
        if (whereQuery != null) {
            boolean wherePrefix = false;

            if (whereQuery.getFacebookId() != null) {
                whereQueryStr.append(UserEntry.COLUMN_USER_FB_ID);
                whereQueryStr.append("=");
                whereQueryStr.append("'");
                whereQueryStr.append(whereQuery.getFacebookId().replace("'", "''"));
                whereQueryStr.append("'");
                wherePrefix = true;
            }

            if (whereQuery.getFirebaseId() != null) {
                whereQueryStr.append(wherePrefix ? " and " : " ");
                whereQueryStr.append(UserEntry.COLUMN_USER_FIREBASE_ID);
                whereQueryStr.append("=");
                whereQueryStr.append("'");
                whereQueryStr.append(whereQuery.getFirebaseId().replace("'", "''"));
                whereQueryStr.append("'");
                wherePrefix = true;
            }

            // This is the last clause, so the prefix flag is not needed after it.
            if (whereQuery.getFullName() != null) {
                whereQueryStr.append(wherePrefix ? " and " : " ");
                whereQueryStr.append(UserEntry.COLUMN_USER_FULL_NAME);
                whereQueryStr.append("='");
                String escapedFullname = whereQuery.getFullName().replace("'", "''");
                whereQueryStr.append(escapedFullname);
                whereQueryStr.append("'");
            }

        }
        return whereQueryStr.toString();
    }

    @Override
    public void deleteWhereData(Supplier<SQLiteDatabase> suppliedDb, UserCodec deleteDataFilter) {
        SQLiteDatabase db = suppliedDb.get();
        if (db != null) {
            // The builder's output is the where clause, so an empty string deletes every row of
            // the table.
            db.delete(getTableName(), genereateWhereQuery(deleteDataFilter), null);
        }
    }

    @Override
    public String generateCreateTableQuery() {
        // facebook_id is UNIQUE and NOT NULL, so a second row with the same Facebook id breaks the
        // constraint. Both ids and the name are required, while the two flags may be NULL.
        return "CREATE TABLE " + UserEntry.TABLE_NAME + " (" +
                UserEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                UserEntry.COLUMN_USER_FB_ID + " TEXT NOT NULL  UNIQUE, " +
                UserEntry.COLUMN_USER_FIREBASE_ID + " TEXT NOT NULL , " +
                UserEntry.COLUMN_USER_FULL_NAME + " TEXT NOT NULL, " +
                UserEntry.COLUMN_IS_ME_UPDATES_FRIEND_NAME + " BIT(1), " +
                UserEntry.COLUMN_IS_FRIEND_UPDATES_ME_NAME + " BIT(1), " +
                UserEntry.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                "); ";
    }
}

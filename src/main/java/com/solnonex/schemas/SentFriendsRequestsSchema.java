/*
 * Defines the SQLite table of friend requests and maps its rows to FriendsRequestsCodec objects.
 * Each row holds a sender id, a receiver id and a request type. queryData builds a where clause
 * from the codec's set fields and reads matching rows oldest first. A finally block closes the
 * cursor and database even if parsing a row throws. deleteWhereData uses the same clause, so a
 * codec with only the receiver id set removes every request sent to that receiver.
 */
package com.solnonex.schemas;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.FriendsRequestsCodec;
import com.solnonex.interfaces.IDatabaseSchema;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.function.Supplier;

public final class SentFriendsRequestsSchema implements IDatabaseSchema<FriendsRequestsCodec>{
    public static final class SentFriendsRequestsEntry implements BaseColumns {
        public static final String TABLE_NAME = "friendsrequests";
        public static final String COLUMN_NOTIFICATION_FROM_FACEBOOK_ID= "from_fcbk_id";
        public static final String COLUMN_NOTIFICATION_TO_FACEBOOK_ID= "to_fcbk_id";
        public static final String COLUMN_NOTIFICATION_TYPE = "notif_type";
        public static final String COLUMN_TIMESTAMP = "timestamp";
    }

    @Override
    public long countRecords(Supplier<SQLiteDatabase> getSQLiteDatabase) {
        try(SQLiteDatabase db = getSQLiteDatabase.get()) {
            // Counts every request row, whatever its sender or type.
            return DatabaseUtils.queryNumEntries(db, SentFriendsRequestsEntry.TABLE_NAME);
        }finally {
            getSQLiteDatabase.get().close();
        }
    }

    @Override
    public ArrayList<FriendsRequestsCodec> queryData(Supplier<SQLiteDatabase> getSQLiteDatabase, FriendsRequestsCodec friendsRequestCodec) {

        SQLiteDatabase db = getSQLiteDatabase.get();
        // An empty where string, from a null codec or one with no filters set, selects every row.
        Cursor cursor = db.query(getTableName(), null, genereateWhereQuery(friendsRequestCodec), null, null, null, SentFriendsRequestsEntry.COLUMN_TIMESTAMP);
        ArrayList<FriendsRequestsCodec> requestCodecs = new ArrayList<>();
        try{
        while (cursor.moveToNext()) {

            String fromFbId = cursor.getString(cursor.getColumnIndex(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_FROM_FACEBOOK_ID));
            String toFbId = cursor.getString(cursor.getColumnIndex(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_TO_FACEBOOK_ID));
            // Timestamp.valueOf parses the CURRENT_TIMESTAMP default text, and any other form
            // throws IllegalArgumentException.
            Timestamp timeStamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(SentFriendsRequestsEntry.COLUMN_TIMESTAMP)));

            // ENotification.valueOf throws for text that is not a constant name. The finally block
            // below still closes the cursor and database.
            ENotification requestType = ENotification.valueOf(cursor.getString(cursor.getColumnIndex(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_TYPE)));
            FriendsRequestsCodec codec =  new FriendsRequestsCodec();
            codec.setTimestamp(timeStamp.getTime());
            codec.setFromFacebookId(fromFbId);
            codec.setToFacebookId(toFbId);
            requestCodecs.add(codec);
        }
        }finally {
            cursor.close();
            db.close();
        }
        return requestCodecs;
    }

    @Override
    public void deleteWhereData(Supplier<SQLiteDatabase> getSQLiteDatabase, FriendsRequestsCodec friendsRequestCodec) {
        getSQLiteDatabase.get().delete(getTableName(), genereateWhereQuery(friendsRequestCodec), null);
    }

    /**
     * Joins each non-null field as column='value' with and, in the order receiver, type, sender.
     * When the receiver is missing, the first clause gets a leading space. For example, from a1
     * and to b2 give "to_fcbk_id='b2' and from_fcbk_id='a1'".
     */
    private String genereateWhereQuery(FriendsRequestsCodec friendsRequestCodec) {
        StringBuffer sb = new StringBuffer();
        boolean appended = false;
        if(friendsRequestCodec != null) {
            if(friendsRequestCodec.getToFacebookId() != null) {
                appended = true;
                sb.append(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_TO_FACEBOOK_ID);
                sb.append("=");
                sb.append(DatabaseUtils.sqlEscapeString(friendsRequestCodec.getToFacebookId()));
            }
            if(friendsRequestCodec.getRequestType() != null) {
                sb.append(appended ? " and " : " ");
                appended = true;
                sb.append(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_TYPE);
                sb.append("=");
                sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(friendsRequestCodec.getRequestType())));
            }

            // This is the last possible clause, so the appended flag is left unchanged.
            if(friendsRequestCodec.getFromFacebookId() != null) {
                sb.append(appended ? " and " : " ");
                sb.append(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_FROM_FACEBOOK_ID);
                sb.append("=");
                sb.append(DatabaseUtils.sqlEscapeString(friendsRequestCodec.getFromFacebookId()));
            }

        }

        return sb.toString();
    }

    @Override
    public String generateCreateTableQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(getTableName() + " (");
        sb.append(SentFriendsRequestsEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
        // Both ids are NOT NULL, so the table rejects a row that lacks either one.
        sb.append(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_FROM_FACEBOOK_ID + " TEXT NOT NULL, ");
        sb.append(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_TO_FACEBOOK_ID + " TEXT NOT NULL, ");
        // Stored as text, and queryData expects it to be an ENotification constant name.
        sb.append(SentFriendsRequestsEntry.COLUMN_NOTIFICATION_TYPE + " TEXT NOT NULL, ");
        sb.append(SentFriendsRequestsEntry.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        sb.append("); ");
        return sb.toString();
    }

    @Override
    public int getDatabaseVersion() {
        return 1;
    }

    @Override
    public String getTableName() {
        return SentFriendsRequestsEntry.TABLE_NAME;
    }
}

/*
 * Defines the SQLite notifications table and converts rows to NotificationCodec objects, using a
 * codec's set fields as the filter. queryData gets the database from the Supplier and builds a
 * where clause from the non-null fields. It then reads every matching row, oldest first, and
 * closes the cursor and the database. deleteWhereData uses the same clause, so a codec that finds
 * rows also selects what a delete would remove.
 */
package com.solnonex.schemas;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.solnonex.enums.ENotification;
import com.solnonex.firebase.codecs.NotificationCodec;
import com.solnonex.interfaces.IDatabaseSchema;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.function.Supplier;

public final class NotificationsSchema implements IDatabaseSchema<NotificationCodec> {

    public static final class NotificationEntry implements BaseColumns {
        public static final String TABLE_NAME = "notifications";
        /**
         * This is the notification's own id, separate from the autoincrement _ID. The table makes
         * it unique.
         */
        public static final String COLUMN_NOTIFICATION_ID = "id";
        public static final String COLUMN_NOTIFICATION_TYPE = "notif_type";
        /**
         * This column is in the table but is not read by queryData and not used in filters.
         */
        public static final String COLUMN_NOTIFICATION_READ = "is_read";
        public static final String COLUMN_NOTIFICATION_SENDER_USER_FACEBOOK_ID = "trgt_fb_id";
        public static final String COLUMN_NOTIFICATION_RECEIVER_USER_FACEBOOK_ID = "rceiver_fb_id";
        public static final String COLUMN_NOTIFICATION_SENDER_USER_FIREBASE_ID = "reqstr_firbs_id";
        public static final String COLUMN_NOTIFICATION_SENDER_USER_FULLNAME = "targetname";
        public static final String COLUMN_TIMESTAMP = "timestamp";
    }

    @Override
    public long countRecords(Supplier<SQLiteDatabase> getSQLiteDatabase){
        try(SQLiteDatabase db = getSQLiteDatabase.get()) {
            // Counts every row, whatever its type, sender or read state.
            return DatabaseUtils.queryNumEntries(db, NotificationEntry.TABLE_NAME);
        }finally {
            getSQLiteDatabase.get().close();
        }
    }

    @Override
    public ArrayList<NotificationCodec> queryData(Supplier<SQLiteDatabase> getSQLiteDatabase, NotificationCodec notificationCodec) {

        SQLiteDatabase db = getSQLiteDatabase.get();
        // Ascending timestamp order returns the oldest notification first. A null codec, or one
        // with every field null, gives an empty where string and so every row.
        Cursor cursor = db.query(getTableName(), null, genereateWhereQuery(notificationCodec), null, null, null, NotificationEntry.COLUMN_TIMESTAMP);
        ArrayList<NotificationCodec> codecs = new ArrayList<>();

        while (cursor.moveToNext()) {
            // ENotification.valueOf throws IllegalArgumentException when the stored text is not a
            // constant name, and that exception ends the query.
            ENotification requestType = ENotification.valueOf(cursor.getString(cursor.getColumnIndex(NotificationEntry.COLUMN_NOTIFICATION_TYPE)));
            String id = cursor.getString(cursor.getColumnIndex(NotificationEntry.COLUMN_NOTIFICATION_ID));
            // Timestamp.valueOf parses the CURRENT_TIMESTAMP text, and text in any other form
            // throws.
            Timestamp timeStamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(NotificationEntry.COLUMN_TIMESTAMP)));
            String targetFacebookId = cursor.getString(cursor.getColumnIndex(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FACEBOOK_ID));
            String targetFullName = cursor.getString(cursor.getColumnIndex(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FULLNAME));
            String requestorFirebaseId =cursor.getString(cursor.getColumnIndex(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FIREBASE_ID));
            String receiverFacebookId = cursor.getString(cursor.getColumnIndex(NotificationEntry.COLUMN_NOTIFICATION_RECEIVER_USER_FACEBOOK_ID));
            NotificationCodec codec =  new NotificationCodec();
            codec.setTimestamp(timeStamp.getTime());
            codec.setId(id);
            // The sender columns fill the same facebookId, firebaseId and fullname fields that the
            // where builder filters on. Passing a returned codec back in therefore matches rows
            // with the same sender, type and receiver, because id and timestamp are not filters.
            codec.setFacebookId(targetFacebookId);
            codec.setFullname(targetFullName);
            codec.setRequestType(requestType);
            codec.setFirebaseId(requestorFirebaseId);
            codec.setReceiverFacebookId(receiverFacebookId);
            codecs.add(codec);
        }
        cursor.close();
        db.close();

        return codecs;
    }

    @Override
    public void deleteWhereData(Supplier<SQLiteDatabase> getSQLiteDatabase, NotificationCodec notificationCodec) {
        getSQLiteDatabase.get().delete(getTableName(), genereateWhereQuery(notificationCodec), null);
    }

    /**
     * Each non-null field adds column='value', and clauses are joined with and. When an earlier
     * clause is missing, the first one written starts with a space instead. For example, a codec
     * with only fullname x and receiver r1 set gives " targetname='x' and rceiver_fb_id='r1'".
     */
    private String genereateWhereQuery(NotificationCodec notificationCodec) {
        StringBuffer sb = new StringBuffer();
        boolean appended = false;
        if(notificationCodec != null) {
            if(notificationCodec.getFacebookId() != null) {
                appended = true;
                sb.append(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FACEBOOK_ID);
                sb.append("=");
                sb.append(DatabaseUtils.sqlEscapeString(notificationCodec.getFacebookId()));
            }
            if(notificationCodec.getFirebaseId() != null) {
                sb.append(appended ? " and " : " ");
                appended = true;
                sb.append(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FIREBASE_ID);
                sb.append("=");
                sb.append(DatabaseUtils.sqlEscapeString(notificationCodec.getFirebaseId()));
            }
            if(notificationCodec.getFullname() != null) {
                sb.append(appended ? " and " : " ");
                appended = true;
                sb.append(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FULLNAME);
                sb.append("=");
                sb.append(DatabaseUtils.sqlEscapeString(notificationCodec.getFullname()));
            }

            if(notificationCodec.getRequestType() != null) {
                sb.append(appended ? " and " : " ");
                appended = true;
                sb.append(NotificationEntry.COLUMN_NOTIFICATION_TYPE);
                sb.append("=");
                // The type is compared as String.valueOf of the enum, and queryData reads the same
                // column back with ENotification.valueOf.
                sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(notificationCodec.getRequestType())));
            }

            // This is the last possible clause, so the appended flag is not updated.
            if(notificationCodec.getReceiverFacebookId() != null) {
                sb.append(appended ? " and " : " ");
                sb.append(NotificationEntry.COLUMN_NOTIFICATION_RECEIVER_USER_FACEBOOK_ID);
                sb.append("=");
                sb.append(DatabaseUtils.sqlEscapeString(notificationCodec.getReceiverFacebookId()));
            }
        }

        return sb.toString();


    }

    @Override
    public String generateCreateTableQuery() {

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(getTableName() + " (");
        sb.append(NotificationEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
        // UNIQUE rejects a second row that carries the same notification id.
        sb.append(NotificationEntry.COLUMN_NOTIFICATION_ID + " TEXT NOT NULL UNIQUE, ");
        sb.append(NotificationEntry.COLUMN_NOTIFICATION_TYPE + " TEXT NOT NULL, ");
        // SQLite has no BIT type, so this column takes numeric affinity. It may also be null.
        sb.append(NotificationEntry.COLUMN_NOTIFICATION_READ + " BIT(1), ");
        sb.append(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FACEBOOK_ID + " TEXT NOT NULL, ");
        sb.append(NotificationEntry.COLUMN_NOTIFICATION_RECEIVER_USER_FACEBOOK_ID + " TEXT NOT NULL, ");
        // This is the only nullable sender column, so queryData can return a null firebase id.
        sb.append(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FIREBASE_ID + " TEXT, ");
        sb.append(NotificationEntry.COLUMN_NOTIFICATION_SENDER_USER_FULLNAME + " TEXT NOT NULL, ");
        // This default text is the form that queryData parses with Timestamp.valueOf.
        sb.append(NotificationEntry.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        sb.append("); ");
        return sb.toString();
    }

    @Override
    public String getTableName() {
        return NotificationEntry.TABLE_NAME;
    }

    @Override
    public int getDatabaseVersion() {
        return 1;
    }
}

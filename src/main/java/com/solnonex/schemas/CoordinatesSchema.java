/*
 * Defines the SQLite table of location history rows and turns rows back into UserLocationCodec
 * objects. Each method gets the database from the supplied Supplier. A lookup filters on the
 * codec's user id and sorts by timestamp, newest first. queryData therefore returns at most one
 * entry, the latest for that user, or the latest in the whole table when no id is given.
 * Timestamps are written by the table's CURRENT_TIMESTAMP default and parsed back with
 * Timestamp.valueOf.
 */
package com.solnonex.schemas;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.provider.BaseColumns;

import com.solnonex.firebase.codecs.UserLocationCodec;
import com.solnonex.interfaces.IDatabaseSchema;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.function.Supplier;

public final class CoordinatesSchema implements IDatabaseSchema<UserLocationCodec> {

    public static final class CoordinatesHistoryEntry implements BaseColumns {
        public static final String TABLE_NAME = "coordinatesHistory";
        public static final String COLUMN_USER_FB_ID = "id";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        /**
         * Stored as an integer. queryData reads 1 as granted and any other value as not granted,
         * and new rows default to 1.
         */
        public static final String PERMISSION_GRANTED = "permsion_flag";
        public static final String COLUMN_TIMESTAMP = "timestamp";
    }

    @Override
    public long countRecords(Supplier<SQLiteDatabase> getSQLiteDatabase){
        try(SQLiteDatabase db = getSQLiteDatabase.get()) {
            // Counts distinct user ids among rows with the flag set to 1. For example, three
            // granted rows for one user plus one for another give 2.
            return DatabaseUtils.longForQuery(db, MessageFormat.format("select count(DISTINCT {0}) from {1} where {2} == 1", CoordinatesHistoryEntry.COLUMN_USER_FB_ID, CoordinatesHistoryEntry.TABLE_NAME, CoordinatesHistoryEntry.PERMISSION_GRANTED),null);
        }finally {
            getSQLiteDatabase.get().close();
        }
    }

    @Override
    public ArrayList<UserLocationCodec> queryData(Supplier<SQLiteDatabase> getSQLiteDatabase, UserLocationCodec locationCodec) {

        SQLiteDatabase db = getSQLiteDatabase.get();
        // Descending timestamp order puts the newest row first, and that is the row the loop
        // keeps. An empty where string adds no filter, so every user's rows compete.
        Cursor cursor = db.query(getTableName(), null, genereateWhereQuery(locationCodec), null, null, null, CoordinatesHistoryEntry.COLUMN_TIMESTAMP+" DESC");
        ArrayList<UserLocationCodec> locationCodecs = new ArrayList<>();

        // only the latest row is read
        while (cursor.moveToNext()) {
            String friendId = cursor.getString(cursor.getColumnIndex(CoordinatesHistoryEntry.COLUMN_USER_FB_ID));
            Double altitude = cursor.getDouble(cursor.getColumnIndex(CoordinatesHistoryEntry.ALTITUDE));
            Double latitude = cursor.getDouble(cursor.getColumnIndex(CoordinatesHistoryEntry.LATITUDE));
            Double longitude = cursor.getDouble(cursor.getColumnIndex(CoordinatesHistoryEntry.LONGITUDE));
            Boolean permissionGranted = cursor.getInt(cursor.getColumnIndex(CoordinatesHistoryEntry.PERMISSION_GRANTED)) == 1;
            // Timestamp.valueOf accepts the yyyy-mm-dd hh:mm:ss text that CURRENT_TIMESTAMP
            // writes. Text in any other form throws IllegalArgumentException.
            Timestamp timeStamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(CoordinatesHistoryEntry.COLUMN_TIMESTAMP)));

            // The provider name is empty. Only the coordinates and the time come from the row.
            Location location = new Location("");
            location.setAltitude(altitude);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(timeStamp.getTime());
            UserLocationCodec userLocationCodec =  new UserLocationCodec(location,friendId);
            // The location time and lastUpdated both get the row's epoch milliseconds.
            userLocationCodec.setLastUpdated(timeStamp.getTime());
            userLocationCodec.setPermissionGranted(permissionGranted);
            locationCodecs.add(userLocationCodec);
            break;
        }
        cursor.close();
        db.close();

        return locationCodecs;
    }

    @Override
    public void deleteWhereData(Supplier<SQLiteDatabase> getSQLiteDatabase, UserLocationCodec userLocationCodec) {
        // With a null codec or a null id the where string is empty, which Android treats as no
        // clause, so every row is deleted.
        getSQLiteDatabase.get().delete(getTableName(), genereateWhereQuery(userLocationCodec), null);
    }

    private String genereateWhereQuery(UserLocationCodec userLocationCodec) {
        StringBuffer sb = new StringBuffer();

        // The result is either an empty string or one id clause. sqlEscapeString quotes the value
        // and doubles any inner quotes, so an id of ab gives id='ab'.
        if(userLocationCodec != null) {
            if(userLocationCodec.getFacebookId() != null) {
                sb.append(CoordinatesHistoryEntry.COLUMN_USER_FB_ID);
                sb.append("=");
                sb.append(DatabaseUtils.sqlEscapeString(userLocationCodec.getFacebookId()));
            }
        }

        return sb.toString();
    }

    @Override
    public String generateCreateTableQuery() {

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(getTableName() + " (");
        sb.append(CoordinatesHistoryEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(CoordinatesHistoryEntry.COLUMN_USER_FB_ID + " TEXT NOT NULL, ");
        sb.append(CoordinatesHistoryEntry.LATITUDE + " REAL NOT NULL, ");
        sb.append(CoordinatesHistoryEntry.LONGITUDE + " REAL NOT NULL, ");
        sb.append(CoordinatesHistoryEntry.ALTITUDE + " REAL NOT NULL, ");
        sb.append(CoordinatesHistoryEntry.PERMISSION_GRANTED + " INTEGER DEFAULT 1, ");
        // Rows inserted without a timestamp get the current time as text, which queryData parses
        // back.
        sb.append(CoordinatesHistoryEntry.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        sb.append("); ");
        return sb.toString();
    }

    @Override
    public String getTableName() {
        return CoordinatesHistoryEntry.TABLE_NAME;
    }

    @Override
    public int getDatabaseVersion() {
        // Reports 2, where the other schemas shown report 1.
        return 2;
    }
}

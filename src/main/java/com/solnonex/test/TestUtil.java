/*
 * Replaces every row of the users table with five hard-coded rows, each holding a full name, a
 * numeric id and a string id. The rows are built first, then the delete and the inserts run in one
 * transaction, so an error that escapes rolls the table back to its earlier rows.
 */
package com.solnonex.test;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solnonex.schemas.UsersSchema;

import java.util.ArrayList;
import java.util.List;

public class TestUtil {
	public static void insertFakeData(SQLiteDatabase db) {
		// With no database the call does nothing and seeds nothing.
		if (db == null) {
			return;
		}
		List<ContentValues> list = new ArrayList<ContentValues>();

		ContentValues cv = new ContentValues();
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FULL_NAME, "Phillip Arnold");
		// The string id on the next line is the numeric id behind a fixed prefix, so 1232412
		// becomes "fake-firebase-1232412".
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FB_ID, 1232412);
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FIREBASE_ID, "fake-firebase-1232412");
		list.add(cv);

		cv = new ContentValues();
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FULL_NAME, "Bernadette Nash");
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FB_ID, 1221);
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FIREBASE_ID, "fake-firebase-1221");
		list.add(cv);
		
		cv = new ContentValues();
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FULL_NAME, "Faith May");
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FB_ID, 1232);
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FIREBASE_ID, "fake-firebase-1232");
		list.add(cv);
		

		cv = new ContentValues();
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FULL_NAME, "Garrett Patton");
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FB_ID, 12324);
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FIREBASE_ID, "fake-firebase-12324");
		list.add(cv);
		

		cv = new ContentValues();
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FULL_NAME, "Moses Long");
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FB_ID, 123);
		cv.put(UsersSchema.UserEntry.COLUMN_USER_FIREBASE_ID, "fake-firebase-123");
		list.add(cv);
		

		// insert users
		try {
			db.beginTransaction();
			// A null where clause deletes every row, so repeated calls don't pile up duplicates.
			db.delete(UsersSchema.UserEntry.TABLE_NAME, null, null);
			for (ContentValues row : list) {
				db.insert(UsersSchema.UserEntry.TABLE_NAME, null, row);
			}

			
			// Without this mark, endTransaction rolls back both the delete and the inserts; an
			// SQLException skips this line, so it is rethrown after the rollback.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			throw e;
		} finally {
			// releasing the database transaction
			db.endTransaction();
		}

	}
}

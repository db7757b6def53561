package com.solnonex.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solnonex.commons.DatabaseCreatorHelper;
import com.solnonex.interfaces.ICodecs;
import com.solnonex.interfaces.IDatabaseSchema;
import com.solnonex.schemas.ProfilePicturesSchema;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * used for accessing the sql lite database with simple operations
 */
public class SQLDatabaseApi {

    /**
     * inserts new record to the database
     *
     * @param schemaClass  used for generating the database table
     * @param data         the data to insert to the table
     * @param context      the context of the app
     * @param <D> A Schema Type where the save will be invoked by the schema type implementation
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static <D extends IDatabaseSchema> void insertToDatabase(Class<D> schemaClass, ContentValues data, Context context) {
        Log.d(SQLDatabaseApi.class.getName()," will insert  reocrd of data to database ");
        DatabaseCreatorHelper<D> helper;
        SQLiteDatabase db = null;
        try {
            helper = new DatabaseCreatorHelper<>(context, schemaClass);
            db = helper.getWritableDatabase();
            // The insert only commits if setTransactionSuccessful runs; any exception before it
            // leaves the transaction to be rolled back by endTransaction in the finally block.
            db.beginTransaction();
            D schema = schemaClass.newInstance();
            // SQLiteDatabase.insert returns the new row id, or -1 on failure without throwing, so
            // a failed insert still reaches setTransactionSuccessful.
            long result = db.insert(schema.getTableName(), null, data);
            Log.d(SQLDatabaseApi.class.getName()," inserting row to database " + schemaClass.newInstance().getTableName() +" resulted with " + result);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Every failure, including schema instantiation, is swallowed here; callers get no
            // signal that nothing was written.
            e.printStackTrace();
        } finally {
            // db stays null if the helper or getWritableDatabase throws, so there is no
            // transaction to end.
            if (db != null) {
                // endTransaction must come before close; it commits or rolls back depending on
                // whether setTransactionSuccessful was reached.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * deletes a record from the database given it's class and the id
     *
     * @param schemaClass  used for generating the database table
     * @param context      the context of the app
     * @param element      the codec object to delete by
     * @param <D> A Schema Type where the save will be invoked by the schema type implementation
     * @param <C> A generic codec sub class
     */
    public static <D extends IDatabaseSchema, C extends ICodecs> void delete(Class<D> schemaClass, Context context, C element) {

        DatabaseCreatorHelper<D> helper = null;
        try {
            helper = new DatabaseCreatorHelper<>(context, schemaClass);
            SQLiteDatabase db = helper.getWritableDatabase();
            D schema = schemaClass.newInstance();
            // The schema receives a supplier of the open database and decides the WHERE clause
            // from the codec itself.
            schema.deleteWhereData(() -> db, element);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * reads query data given an Id or codec
     *
     * @param schemaClass  used for generating the database table
     * @param context      the context of the app
     * @param element      the codec object to retrieve by
     * @param <D> A Schema Type where the save will be invoked by the schema type implementation
     * @param <C> A generic codec sub class
     */
    public static <D extends IDatabaseSchema, C extends ICodecs> ArrayList<C> readQueryData(Class<D> schemaClass, Context context, C element) {
        DatabaseCreatorHelper<D> helper = null;
        try {
            helper = new DatabaseCreatorHelper<>(context, schemaClass);
            SQLiteDatabase db = helper.getWritableDatabase();
            D schema = schemaClass.newInstance();
            // The schema builds the result list; the database is not closed here.
            return schema.queryData(() -> db, element);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // Null is returned only when the schema class cannot be instantiated, not for an empty
        // result.
        return null;
    }

    /**
     * counts records using a given Schema class
     *
     * @param schemaClass  used for generating the database table
     * @param context      the context of the app
     * @param <D> A Schema Type where the save will be invoked by the schema type implementation
     */
    public static <D extends IDatabaseSchema> long countRecords(Class<D> schemaClass, Context context) {
        DatabaseCreatorHelper<D> helper;
        try {
            helper = new DatabaseCreatorHelper<>(context, schemaClass);
            SQLiteDatabase db = helper.getWritableDatabase();
            D schema = schemaClass.newInstance();
            // The schema owns the counting query; only the open database is handed over.
            return schema.countRecords(() -> db);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 marks a failure, distinct from a real count of zero.
        return -1;
    }

    /**
     * retrieves a bitmap object stored on the local database
     *
     * @param facebookId  the facebook id of the requested image
     * @param context      the context of the app
     */
    public static Bitmap retrieveImageByFacebookId(String facebookId, Context context) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            // The database name depends on the owner profile, so images stored under one owner are
            // not seen under another.
            database = new DatabaseCreatorHelper<>(context, ProfilePicturesSchema.class).getWritableDatabase();
            ProfilePicturesSchema schema = ProfilePicturesSchema.class.newInstance();
            cursor = schema.readProfilePictureFriendId(database, facebookId);
            // Only the first matching row is used; no match falls through to return null.
            if (cursor.moveToNext()) {
                byte[] blob = cursor.getBlob(cursor.getColumnIndex(ProfilePicturesSchema.ProfilePicturesEntry.COLUMN_USER_IMAGE_BLOB));
                // decodeByteArray returns null if the blob cannot be decoded.
                return BitmapFactory.decodeByteArray(blob, 0, blob.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cursor is closed before the database it reads from.
            if (cursor != null)
                cursor.close();
            if (database != null)
                database.close();
        }
        return null;
    }

    /**
     * stores a bitmap object to the local database
     *
     * @param facebookId  the facebook id of the requested image
     * @param bitmap      the bitmap object to store
     * @param context      the context of the app
     */
    public static void storeImageByFacebookId(String facebookId, Bitmap bitmap, Context context) {
        ContentValues cv = new ContentValues();
        cv.put(ProfilePicturesSchema.ProfilePicturesEntry.COLUMN_USER_FB_ID, facebookId);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bitMapData = stream.toByteArray();
        cv.put(ProfilePicturesSchema.ProfilePicturesEntry.COLUMN_USER_IMAGE_BLOB, bitMapData);
        // This is a plain insert, so storing the same id again follows the table's own
        // constraints.
        insertToDatabase(ProfilePicturesSchema.class, cv, context);
    }




    /**
     * clear all data from the database
     *
     * @param schemaClass  used for generating the database table
     * @param context      the context of the app
     * @param <D> A Schema Type where the save will be invoked by the schema type implementation
     */
    public static <D extends IDatabaseSchema> void clearDatabase(Class<D> schemaClass, Context context) {
        Log.d(SQLDatabaseApi.class.getName(), "Deleting the database");
        try {
            context.deleteDatabase(DatabaseCreatorHelper.genDatabaseName(context, schemaClass));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}

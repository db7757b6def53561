/*
 * Opens one SQLite database per schema class and owner: the file name is the owner's Facebook id
 * followed by the schema's table name, and the version comes from the schema. Each time a table
 * name, version or create statement is needed, a new schema instance is made by reflection. An
 * upgrade drops the table and runs onCreate again, so stored rows are discarded.
 */
package com.solnonex.commons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solnonex.api.MetadataManager;
import com.solnonex.interfaces.IDatabaseSchema;
import com.solnonex.profiles.OwnerProfile;

import java.util.Optional;

/**
 * Used for configuring and creating a new database
 */
public class DatabaseCreatorHelper<D extends IDatabaseSchema> extends SQLiteOpenHelper {


    private final Class<D> schema;

    public DatabaseCreatorHelper(Context context, Class<D> schema) throws IllegalAccessException, InstantiationException {
        // Name and version come from throwaway schema instances, so the schema class needs an
        // accessible no-argument constructor; reflection failures propagate to the caller.
        super(context, genDatabaseName(context, schema), null, schema.newInstance().getDatabaseVersion());
        this.schema = schema;
    }

    public static <D extends IDatabaseSchema> String genDatabaseName(Context context, Class<D> schema) {
        String databaseName;
        try {
            databaseName = schema.newInstance().getTableName();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // With no stored owner profile, an Anonymous profile stands in when building the name.
        OwnerProfile ownerProfile = Optional.ofNullable(
                MetadataManager.getOwnerProfile(context))
                .orElse(new OwnerProfile("Anonymous", null, null));
        // The owner prefix gives each user's data its own file, and SQLDatabaseApi.clearDatabase
        // deletes by this same name.
        databaseName = ownerProfile.getFacebookId() + databaseName;
        return databaseName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlCreate = null;
        try {
            sqlCreate = schema.newInstance().generateCreateTableQuery();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.d(DatabaseCreatorHelper.class.getName(), "Will upgrade for ");
            db.execSQL("DROP TABLE IF EXISTS " + this.schema.newInstance().getTableName());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        this.onCreate(db);
    }
}

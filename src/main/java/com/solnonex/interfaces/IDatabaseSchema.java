/*
 * Describes one SQLite table for codec type D: its name, its create statement, and query, count
 * and delete operations. These take a Supplier of the database, so obtaining it is left to the
 * caller.
 */
package com.solnonex.interfaces;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.function.Supplier;

public interface IDatabaseSchema<D extends ICodecs> {

    /**
     * Every schema that does not override this reports version 4.
     */
    default int getDatabaseVersion() {
        return 4;
    }

    String getTableName();

    String generateCreateTableQuery();

    ArrayList<D> queryData(Supplier<SQLiteDatabase> database, D codecs);

    long countRecords(Supplier<SQLiteDatabase> database);

    void deleteWhereData(Supplier<SQLiteDatabase> database, D codec);

}

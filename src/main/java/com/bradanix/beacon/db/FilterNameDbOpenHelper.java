/*
 * Opens and versions the SQLite file that stores filter names, a single table filter_name holding
 * an auto-increment id and a text name. SQLiteOpenHelper calls onCreate the first time the file is
 * opened and onUpgrade when the stored version is below the requested one; both run their
 * statements inside a transaction.
 */
package com.bradanix.beacon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FilterNameDbOpenHelper extends SQLiteOpenHelper {

    public FilterNameDbOpenHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Fixed file name and version 1; raising this number is what makes SQLiteOpenHelper call
     * onUpgrade.
     */
    public FilterNameDbOpenHelper(Context context) {
        super(context, "namefilter.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            StringBuilder sqlBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
            sqlBuilder.append("filter_name");
            sqlBuilder.append('(');
            sqlBuilder.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            sqlBuilder.append(',');
            sqlBuilder.append("name").append(" TEXT ");
            sqlBuilder.append(')');
            db.execSQL(sqlBuilder.toString());
            db.setTransactionSuccessful();
        } catch (final Exception exception) {
            db.endTransaction();
        }
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Dropping the table discards every stored name before onCreate rebuilds an empty one.
            db.execSQL("DROP TABLE IF EXISTS filter_name");
            db.setTransactionSuccessful();
        } catch (final Exception exception) {
            db.endTransaction();
        }
        db.endTransaction();
        onCreate(db);
    }
}

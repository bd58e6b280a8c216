/*
 * Opens and versions whitelist.db, whose table table_ibeacon_new keeps only a name and a UUID
 * string for each row under an auto-increment id; NewIBeaconDao builds its queries on these column
 * names. Creation and upgrade follow the same transaction pattern as the other helpers, with
 * version 1 fixed in the one-argument constructor.
 */
package com.bradanix.beacon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewIBeaconDbOpenHelper extends SQLiteOpenHelper {

    /**
     * This constructor lets a caller choose the file name, cursor factory and version.
     */
    public NewIBeaconDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public NewIBeaconDbOpenHelper(Context context) {
        super(context, "whitelist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            StringBuilder sqlBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
            sqlBuilder.append("table_ibeacon_new");
            sqlBuilder.append('(');
            sqlBuilder.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            sqlBuilder.append(',');
            sqlBuilder.append("name").append(" TEXT ");
            sqlBuilder.append(',');
            sqlBuilder.append("uuid").append(" TEXT ");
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
            // A version bump loses every stored row, because onCreate recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS table_ibeacon_new");
            db.setTransactionSuccessful();
        } catch (final Exception exception) {
            db.endTransaction();
        }
        db.endTransaction();
        onCreate(db);
    }
}

/*
 * Opens and versions the SQLite file abibeacon.db, whose one table table_ibeacon stores a name, a
 * UUID string, major, minor and power for each row under an auto-increment id. IBeaconDao reads
 * and writes the column names built here, so renaming a column means changing both places.
 */
package com.bradanix.beacon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IBeaconDbOpenHelper extends SQLiteOpenHelper {

    public IBeaconDbOpenHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public IBeaconDbOpenHelper(Context context) {
        super(context, "abibeacon.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // No column other than id is unique or indexed, so identical beacon rows can be stored
            // more than once.
            StringBuilder sqlBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
            sqlBuilder.append("table_ibeacon");
            sqlBuilder.append('(');
            sqlBuilder.append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            sqlBuilder.append(',');
            sqlBuilder.append("name").append(" TEXT ");
            sqlBuilder.append(',');
            sqlBuilder.append("uuid").append(" TEXT ");
            sqlBuilder.append(',');
            sqlBuilder.append("major").append(" INTEGER ");
            sqlBuilder.append(',');
            sqlBuilder.append("minor").append(" INTEGER ");
            sqlBuilder.append(',');
            sqlBuilder.append("power").append(" INTEGER");
            sqlBuilder.append(')');

            db.execSQL(sqlBuilder.toString());
            // Marks the transaction to commit, so endTransaction then keeps the new table.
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
            // An upgrade discards all saved beacons: the table is dropped, and onCreate recreates
            // it empty.
            db.execSQL("DROP TABLE IF EXISTS table_ibeacon");
            db.setTransactionSuccessful();
            
        } catch (final Exception exception) {
            db.endTransaction();
        }
        db.endTransaction();
        onCreate(db);
    }
}

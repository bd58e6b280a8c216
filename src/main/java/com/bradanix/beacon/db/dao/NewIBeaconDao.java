/*
 * Manages rows of table_ibeacon_new, the name and UUID pairs stored through
 * NewIBeaconDbOpenHelper. As in the other DAOs, each call opens the database, runs one bound
 * statement or query and closes it, holding nothing open afterwards. Lookups and deletes can key
 * on the UUID alone, on name and UUID together, or on the row id.
 */
package com.bradanix.beacon.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradanix.beacon.db.NewIBeaconDbOpenHelper;
import com.bradanix.beacon.domain.NewIBeaconEntity;

import java.util.ArrayList;
import java.util.List;

public class NewIBeaconDao {

    private NewIBeaconDbOpenHelper dbHelper;

    public NewIBeaconDao(Context context) {
        dbHelper = new NewIBeaconDbOpenHelper(context);
    }

    public void add(String name, String uuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Nothing checks for an existing UUID first; a caller that wants one row per UUID has to
        // call find beforehand.
        db.execSQL("insert into table_ibeacon_new (name,uuid) values (?,?)",
                new Object[]{name, uuid});
        db.close();
    }


    public void delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from table_ibeacon_new where id=? ", new Object[]{id});
        db.close();
    }


    public void delete(String name, String uuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from table_ibeacon_new where name=? and uuid=?",
                new Object[]{name, uuid});
        db.close();
    }


    public void delete(String uuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes every row with this UUID whatever its name, whereas the two-argument form also
        // needs the name to match.
        db.execSQL("delete from table_ibeacon_new where uuid=?",
                new Object[]{uuid});
        db.close();
    }


    public void update(long id, String newName, String newUuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update table_ibeacon_new set name =?, uuid =? where id=? ",
                new Object[]{newName, newUuid, id});
        db.close();
    }


    public void update(String oldName, String oldUuid, String newName, String newUuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The placeholders take the new name and new UUID first, then the old name and old UUID,
        // in the same order as the array.
        db.execSQL("update table_ibeacon_new set name =?, uuid =? where name=? and uuid=? ",
                new Object[]{newName, newUuid, oldName, oldUuid});
        db.close();
    }


    public boolean find(String uuid) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Matching is exact string equality, so the same UUID written in a different letter case
        // counts as a different value.
        Cursor cursor = db.rawQuery("select * from table_ibeacon_new where uuid=?", new String[]{uuid});
        result = cursor.moveToNext();
        cursor.close();
        db.close();
        return result;
    }


    public List<NewIBeaconEntity> findAll() {
        List<NewIBeaconEntity> entries = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("table_ibeacon_new", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Each row becomes a NewIBeaconEntity carrying its id, which is what the id-based
            // delete and update take.
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            entries.add(new NewIBeaconEntity(id, name, uuid));
        }
        cursor.close();
        db.close();
        return entries;
    }


    public List<String> findAllUUID() {
        List<String> uuids = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Fetches every column but reads only uuid; repeated UUIDs stay in the list, and no order
        // is set.
        Cursor cursor = db.query("table_ibeacon_new", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            uuids.add(uuid);
        }
        cursor.close();
        db.close();
        return uuids;
    }

}

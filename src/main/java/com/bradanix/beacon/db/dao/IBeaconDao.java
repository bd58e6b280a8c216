/*
 * Reads and writes beacon records in table_ibeacon through IBeaconDbOpenHelper. Each method opens
 * its own database handle, runs one statement with ? placeholders bound from the arguments, and
 * closes the handle before returning; findAll turns each row into an IBeaconEntity. Rows can be
 * addressed either by id or by matching all five stored values at once.
 */
package com.bradanix.beacon.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradanix.beacon.db.IBeaconDbOpenHelper;
import com.bradanix.beacon.domain.IBeaconEntity;

import java.util.ArrayList;
import java.util.List;

public class IBeaconDao {

    private IBeaconDbOpenHelper dbHelper;

    public IBeaconDao(Context context) {
        dbHelper = new IBeaconDbOpenHelper(context);
    }

    public void add(String name, String uuid, int major, int minor, int power) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("insert into table_ibeacon (name,uuid,major,minor,power) values (?,?,?,?,?) ",
                new Object[]{name, uuid, major, minor, power});
        db.close();
    }


    public void delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from table_ibeacon where id=? ", new Object[]{id});
        db.close();
    }


    public void delete(String name, String uuid, int major, int minor, int power) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A row is removed only if all five values match, and every matching duplicate goes; under
        // SQL equality a null argument matches no row.
        db.execSQL("delete from table_ibeacon where name=? and uuid=? and major=? and minor=? and power=?",
                new Object[]{name, uuid, major, minor, power});
        db.close();
    }


    public void update(long id, String newName, String newUuid, int newMajor, int newMinor, int newPower) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update table_ibeacon set name =?, uuid =?, major =?, minor =?,power =? where id=? ",
                new Object[]{newName, newUuid, newMajor, newMinor, newPower, id});
        db.close();
    }


    public void update(String oldName, String oldUuid, int oldMajor, int oldMinor, int oldPower,
                       String newName, String newUuid, int newMajor, int newMinor, int newPower) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The argument order must follow the placeholders: the five new values for SET, then the
        // five old values for WHERE.
        db.execSQL("update table_ibeacon set name =?, uuid =?, major =?, minor =?,power =? " +
                        "where name=? and uuid=? and major=? and minor=? and power=? ",
                new Object[]{newName, newUuid, newMajor, newMinor, newPower, oldName, oldUuid, oldMajor, oldMinor, oldPower});
        db.close();
    }


    public boolean find(String uuid, int major, int minor) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // rawQuery takes only string arguments, so major and minor become decimal text (major 5
        // gives "5"); SQLite applies the INTEGER column affinity to that text and compares it as a
        // number. Name and power play no part in this match.
        Cursor cursor = db.rawQuery("select * from table_ibeacon where uuid=? and major=? and minor=?", new String[]{uuid, "" + major, "" + minor});
        result = cursor.moveToNext();
        cursor.close();
        db.close();
        return result;
    }


    public List<IBeaconEntity> findAll() {
        List<IBeaconEntity> beacons = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Selecting all columns with no filter or ordering returns every stored beacon; columns
        // are looked up by name, so these names must match the schema in IBeaconDbOpenHelper.
        Cursor cursor = db.query("table_ibeacon", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            int major = cursor.getInt(cursor.getColumnIndex("major"));
            int minor = cursor.getInt(cursor.getColumnIndex("minor"));
            int power = cursor.getInt(cursor.getColumnIndex("power"));
            beacons.add(new IBeaconEntity(id, name, uuid, major, minor, power));
        }
        cursor.close();
        db.close();
        return beacons;
    }
}

/*
 * Gives read and write access to the filter_name table through FilterNameDbOpenHelper. Each method
 * opens the database, runs one parameterised statement or query, and closes it again before
 * returning, so no connection or cursor is kept between calls.
 */
package com.bradanix.beacon.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradanix.beacon.db.FilterNameDbOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class FilterNameDao {

    private FilterNameDbOpenHelper dbHelper;

    public FilterNameDao(Context context) {
        dbHelper = new FilterNameDbOpenHelper(context);
    }

    public void add(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The name is bound as a parameter rather than pasted into the SQL; nothing prevents the
        // same name from being added twice.
        db.execSQL("insert into filter_name (name) values (?)", new Object[]{name});
        db.close();
    }


    public void delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from filter_name where id=? ", new Object[]{id});
        db.close();
    }

    public void delete(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row with this name, so any duplicates are removed together.
        db.execSQL("delete from filter_name where name=?", new Object[]{name});
        db.close();
    }

    public void update(long id, String newName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("update filter_name set name =? where id=? ", new Object[]{newName, id});
        db.close();
    }

    public void update(String oldName, String newName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Renames every row that carries oldName; matching zero rows is not an error.
        db.execSQL("update filter_name set name =? where name=? ",
                new Object[]{newName, oldName});
        db.close();
    }

    public boolean findOne(String name) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from filter_name where name=?", new String[]{name});
        // Returns true as soon as one matching row exists; the row contents are never read.
        result = cursor.moveToNext();
        cursor.close();
        db.close();
        return result;
    }


    public List<String> findAllName() {
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No ORDER BY is given, so the list follows whatever order SQLite returns; a null name in
        // the table comes back as a null entry.
        Cursor cursor = db.query("filter_name", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            names.add(name);
        }
        cursor.close();
        db.close();
        return names;
    }
}

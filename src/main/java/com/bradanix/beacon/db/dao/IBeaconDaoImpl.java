/*
 * Subclass that adds no operations of its own, so IBeaconDao handles every call against
 * table_ibeacon.
 */
package com.bradanix.beacon.db.dao;

import android.content.Context;

import com.bradanix.beacon.db.IBeaconDbOpenHelper;

public class IBeaconDaoImpl extends IBeaconDao {

    private IBeaconDbOpenHelper dbHelper;

    public IBeaconDaoImpl(Context context) {
        super(context);
        dbHelper = new IBeaconDbOpenHelper(context);
    }

}

/*
 * Exercises the beacon storage through the test Context: the first four methods go through
 * IBeaconEngine, and the rest call NewIBeaconDao directly. Each method builds its own engine or
 * DAO, so no state is kept on the test object between methods. Nothing asserts; results only reach
 * the log, tagged with the test name from getName().
 */
package com.bradanix.beacon.test;

import android.test.AndroidTestCase;
import android.util.Log;

import com.bradanix.beacon.constant.Constants;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.IBeaconEntity;
import com.bradanix.beacon.domain.NewIBeaconEntity;
import com.bradanix.beacon.engine.IBeaconEngine;

import java.util.ArrayList;
import java.util.List;

public class BeaconDbTest extends AndroidTestCase {
    /**
     * 测试插入数据
     */
    public void dbTestAdd() {
        IBeaconEngine engine = new IBeaconEngine(getContext());
        // Every argument comes from the Constants defaults, so repeated runs pass identical
        // values.
        engine.add(Constants.DEFAULT_TRANSMITTER_NAME_APRILBEACON, Constants.DEFAULT_TRANSMITTER_UUID_1,
                Constants.DEFAULT_TRANSMITTER_MAJOR, Constants.DEFAULT_TRANSMITTER_MINOR, Constants.DEFAULT_TRANSMITTER_POWER);
    }

    /**
     * 测试删除数据
     */
    public void dbTestDelete() {
        IBeaconEngine engine = new IBeaconEngine(getContext());
        engine.delete(1L);
    }

    /**
     * 测试更新数据
     */
    public void dbTestUpdate() {
        IBeaconEngine engine = new IBeaconEngine(getContext());
        engine.update(2L, "bbb", "99", 8, 6, 4);
    }

    public void find() {
        IBeaconEngine engine = new IBeaconEngine(getContext());
        // The boolean outcome is only logged as text; neither branch fails the test.
        boolean found = engine.findOne("00", 8, 8);
        if(found) {
            Log.i(getName(), "true");
        } else {
            Log.i(getName(), "false");
        }
    }

    /**
     * 遍历所有的信息
     */
    public void findAll() {
        IBeaconEngine engine = new IBeaconEngine(getContext());
        // Only the first entry is read, so an empty result makes list.get(0) throw
        // IndexOutOfBoundsException.
        ArrayList<IBeaconEntity> list = engine.findAll();
        Log.i(getName(), "id:" + list.get(0).getId());
        Log.i(getName(), "name:" + list.get(0).getName());
        Log.i(getName(), "uuid:" + list.get(0).getUuid());
        Log.i(getName(), "major:" + list.get(0).getMajor());
        Log.i(getName(), "minor:" + list.get(0).getMinor());
        Log.i(getName(), "power:" + list.get(0).getPower());
    }

    /**
     * 新建IBeacon表测试插入数据
     */
    public void newDbTestAdd() {
        NewIBeaconDao dao = new NewIBeaconDao(getContext());
        dao.add("12345", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
    }

    /**
     * 新建IBeacon表测试更新数据
     */
    public void newDbTestUpdate() {
        NewIBeaconDao dao = new NewIBeaconDao(getContext());
        // The first name and UUID pair is the one newDbTestAdd passes, and the second pair is the
        // one newDbTestDelete passes. So these three methods depend on running as add, then
        // update, then delete.
        dao.update("12345", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "22222", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E1");
    }

    /**
     * 新建IBeacon表测试删除数据
     */
    public void newDbTestDelete() {
        NewIBeaconDao dao = new NewIBeaconDao(getContext());
        dao.delete("22222", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E1");
    }

    /**
     * 新建IBeacon表遍历所有的信息
     */
    public void newFindAll() {
        NewIBeaconDao dao = new NewIBeaconDao(getContext());
        // As in findAll, at least one row must exist or get(0) throws.
        List<NewIBeaconEntity> list = dao.findAll();
        Log.i(getName(), "id:" + list.get(0).getId());
        Log.i(getName(), "name:" + list.get(0).getName());
        Log.i(getName(), "uuid:" + list.get(0).getUuid());
    }

    /**
     * 新建IBeacon表遍历所有的UUID
     */
    public void newFindAllUUID() {
        NewIBeaconDao dao = new NewIBeaconDao(getContext());
        List<String> uuids = dao.findAllUUID();
        // Throws NullPointerException if findAllUUID returns null instead of an empty list.
        for(String uuid : uuids) {
            Log.i(getName(), uuid);
        }
    }
}

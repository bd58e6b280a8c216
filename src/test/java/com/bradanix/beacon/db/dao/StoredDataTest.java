/*
 * Checks the beacon stores by writing rows and reading them back through a second object on the
 * same tables. The stores covered are a fixed call sequence on BeaconDbTest, the IBeaconEngine and
 * IBeaconDaoImpl pair, the whitelist NewIBeaconDao and the FilterNameDao. Ids come out 1, 2, 3 in
 * insert order. The assertions pin down which updates and deletes match: a row changes only when
 * every value passed as a match key equals it, and string matching is case-sensitive.
 */
package com.bradanix.beacon.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradanix.beacon.domain.IBeaconEntity;
import com.bradanix.beacon.domain.NewIBeaconEntity;
import com.bradanix.beacon.engine.IBeaconEngine;
import com.bradanix.beacon.test.BeaconDbTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {
    private static final String U0 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String U1 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E1";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Joins id, name, uuid, major, minor and power with single spaces, so one string compares a
     * whole record, e.g. "2 bbb 99 8 6 4".
     */
    private static String row(IBeaconEntity e) {
        return e.getId() + " " + e.getName() + " " + e.getUuid() + " " + e.getMajor() + " "
                + e.getMinor() + " " + e.getPower();
    }

    @Test
    public void beaconDbTestMethodsRunInOrder() {
        BeaconDbTest t = new BeaconDbTest();
        t.setContext(context);
        t.dbTestAdd();
        t.dbTestAdd();
        t.findAll();
        t.dbTestUpdate();
        t.find();
        t.dbTestDelete();
        List<IBeaconEntity> rows = new IBeaconEngine(context).findAll();
        assertEquals(1, rows.size());
        assertEquals("2 bbb 99 8 6 4", row(rows.get(0)));

        t.newDbTestAdd();
        t.newFindAll();
        t.newDbTestUpdate();
        t.newFindAllUUID();
        assertEquals(Arrays.asList(U1), new NewIBeaconDao(context).findAllUUID());
        assertEquals("22222", new NewIBeaconDao(context).findAll().get(0).getName());
        t.newDbTestDelete();
        assertTrue(new NewIBeaconDao(context).findAll().isEmpty());
    }

    @Test
    public void iBeaconEngineAndDaoMatchOnAllGivenValues() {
        IBeaconEngine engine = new IBeaconEngine(context);
        // IBeaconDaoImpl and the engine write to the same table, so this row gets id 1 and the
        // engine's two rows get ids 2 and 3.
        new IBeaconDaoImpl(context).add("a", U0, 5, 7, -59);
        engine.add("a", U0, 5, 7, -59);
        engine.add("b", U1, 5, 8, -60);
        // findOne matches name, major and minor; passing the uuid as the name finds nothing.
        assertTrue(engine.findOne("a", 5, 7));
        assertFalse(engine.findOne("a", 5, 8));
        assertFalse(engine.findOne(U0, 5, 7));

        // Power -58 matches no row, so nothing changes. The next call matches both identical rows
        // 1 and 2 and rewrites them together.
        engine.update("a", U0, 5, 7, -58, "x", U1, 1, 1, 1);
        engine.update("a", U0, 5, 7, -59, "c", U0, 6, 7, -40);
        engine.update(3L, "d", U1, 9, 9, -70);
        assertEquals(Arrays.asList("1 c " + U0 + " 6 7 -40", "2 c " + U0 + " 6 7 -40",
                "3 d " + U1 + " 9 9 -70"), rowsOf(engine));

        // Power -41 differs from the stored -40, so three rows remain; with -40 both rows 1 and 2
        // go.
        engine.delete("c", U0, 6, 7, -41);
        assertEquals(3, engine.findAll().size());
        engine.delete("c", U0, 6, 7, -40);
        assertEquals(Arrays.asList("3 d " + U1 + " 9 9 -70"), rowsOf(engine));
        engine.delete(3L);
        // IBeaconDao reads the same table, so the engine's deletes show through it.
        assertTrue(new IBeaconDao(context).findAll().isEmpty());
    }

    private static List<String> rowsOf(IBeaconEngine engine) {
        List<String> out = new ArrayList<>();
        for (IBeaconEntity e : engine.findAll()) out.add(row(e));
        return out;
    }

    @Test
    public void whitelistDaoMatchesPairsOrUuid() {
        NewIBeaconDao dao = new NewIBeaconDao(context);
        dao.add("a", U0);
        dao.add("b", U0);
        dao.add("c", U1);
        assertTrue(dao.find(U0));
        // Uuid lookup is case-sensitive.
        assertFalse(dao.find(U0.toLowerCase()));
        assertEquals(Arrays.asList(U0, U0, U1), dao.findAllUUID());

        // Update by name and uuid needs both to match: a holds U0, so this call changes nothing,
        // while b with U0 matches row 2. The later delete("c", U0) likewise misses c, which holds
        // U1.
        dao.update("a", U1, "x", U1);
        dao.update("b", U0, "b2", U1);
        dao.update(1L, "a2", U0);
        dao.delete("c", U0);
        List<NewIBeaconEntity> all = dao.findAll();
        assertEquals(3, all.size());
        assertEquals("a2 b2 c", all.get(0).getName() + " " + all.get(1).getName() + " "
                + all.get(2).getName());
        assertEquals(Arrays.asList(U0, U1, U1), dao.findAllUUID());

        // Deleting by uuid alone removes both U1 rows, leaving only row 1.
        dao.delete(U1);
        assertEquals(Arrays.asList(U0), dao.findAllUUID());
        dao.delete(all.get(0).getId());
        assertTrue(dao.findAll().isEmpty());
    }

    @Test
    public void filterNameDaoMatchesExactNames() {
        FilterNameDao dao = new FilterNameDao(context);
        dao.add("PROX");
        dao.add("O'Neil");
        // The duplicate PROX gets its own row, id 3.
        dao.add("PROX");
        assertTrue(dao.findOne("O'Neil"));
        // Name lookup is exact, with no case folding and no prefix match.
        assertFalse(dao.findOne("prox"));
        assertFalse(dao.findOne("PRO"));

        // Every row with the old name is renamed, here ids 1 and 3.
        dao.update("PROX", "Tag");
        assertEquals(Arrays.asList("Tag", "O'Neil", "Tag"), dao.findAllName());
        dao.update(2L, "Key");
        // Removes rows 1 and 3; row 2 now holds Key after the update by id.
        dao.delete("Tag");
        assertEquals(Arrays.asList("Key"), dao.findAllName());
        dao.delete(2L);
        assertTrue(dao.findAllName().isEmpty());
    }
}

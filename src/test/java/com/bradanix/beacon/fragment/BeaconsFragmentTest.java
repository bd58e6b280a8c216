/*
 * Drives the beacons tab of MainActivity through ranging cycles and checks what it lists. Each
 * test registers StandInBeacon devices, stores whitelist uuids through NewIBeaconDao and opens the
 * tab. It then calls range to deliver one advertising round before the scan window closes. The
 * list, the count label and the static GlobalVariables.beacons list must agree: only beacons with
 * a whitelisted uuid get rows, a pull or a switch to another tab empties them, and the next
 * ranging round fills them again. Launching, idling, row reading, pulling and tapping use the
 * static helpers of DevicesFragmentTest.
 */
package com.bradanix.beacon.fragment;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.activity2.MainActivity;
import com.bradanix.beacon.activity2.WhiteAddActivity;
import com.bradanix.beacon.activity2.WhiteListActivity;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.globalvariables.GlobalVariables;
import com.bradanix.beacon.standin.StandInBeacon;
import com.bradanix.beacon.standin.StandInPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static com.bradanix.beacon.fragment.DevicesFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconsFragmentTest {
    private static final String U1 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String U2 = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ListView list;

    @Before
    public void phone() {
        StandInPhone.setUp();
        // GlobalVariables.beacons is static and outlives a test, so without this, rows ranged in
        // an earlier test would show up here.
        GlobalVariables.beacons.clear();
    }

    private void openBeaconsTab() {
        main = launch();
        main.findViewById(R.id.ll_tab_beacons).performClick();
        idle(0);
        list = main.findViewById(R.id.lv_beacons);
    }

    /** Advertises during the running scan, then ends it (MainActivity scans 1000 ms, waits 2000 ms). */
    private void range() {
        StandInPhone.advertise();
        idle(1000);
    }

    /**
     * Builds a model 0 device numbered n, named "PROX_IoT n", with the given uuid and major.
     * restart() follows the field changes here, and also in every caller that changes a field
     * afterwards.
     */
    private static StandInBeacon ibeacon(int n, String uuid, int major, int rssi) {
        StandInBeacon b = put(n, "PROX_IoT " + n, 0, rssi);
        b.uuid = UUID.fromString(uuid);
        b.major = major;
        b.restart();
        return b;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String started() {
        // Returns null when no activity was started, so a test can assert that a click started
        // nothing.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void listsRangedWhitelistedBeaconsAndOpensDetail() {
        // With rssi -79 the row shows Distance:10.0m. The detail intent for position 0 must carry
        // this beacon's uuid, major and minor.
        StandInBeacon b = ibeacon(1, U1, 5, -79);
        b.minor = 6;
        b.restart();
        new NewIBeaconDao(app).add("A", U1);
        openBeaconsTab();
        range();
        assertEquals(Arrays.asList("PROX_IoT 1 | Mac:" + MAC + "1 | UUID:" + U1
                + " | Major:5 | Minor:6 | Rssi:-79 | Distance:10.0m"), rows(list));
        assertEquals("Count: 1", text(R.id.tv_beaocnsfragment_count));

        Intent detail = tap(main, list, 0);
        assertEquals("iBeacon", detail.getStringExtra("broadModel"));
        assertEquals(U1, detail.getStringExtra("uuid").toUpperCase());
        assertEquals(5, detail.getIntExtra("major", -1));
        assertEquals(6, detail.getIntExtra("minor", -1));
        main.findViewById(R.id.btn_beacons_toFilter).performClick();
        assertEquals(WhiteListActivity.class.getName(), started());
    }

    @Test
    public void pullShowsAnEmptyListUntilTheNextRanging() {
        ibeacon(1, U1, 5, -79);
        new NewIBeaconDao(app).add("A", U1);
        openBeaconsTab();
        range();
        assertEquals(1, list.getCount());
        // A pull clears both the shared list and the adapter at once, and the count label follows.
        pull(list);
        assertTrue(GlobalVariables.beacons.isEmpty());
        assertEquals(0, list.getCount());
        assertEquals("Count: 0", text(R.id.tv_beaocnsfragment_count));
        // Waits out the pause between scans so that the next range call falls inside a fresh scan.
        idle(2000);
        range();
        assertEquals(1, list.getCount());
        assertEquals("Count: 1", text(R.id.tv_beaocnsfragment_count));
    }

    @Test
    public void emptyWhitelistShowsNoticeWithAddLinkAndFilterToasts() {
        // No uuid is whitelisted, so the ranged beacon gets no row and the notice shows instead.
        ibeacon(1, U1, 1, -60);
        openBeaconsTab();
        range();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_fragment_beacons_nobeacons).getVisibility());
        assertEquals(main.getString(R.string.whitelist_none), text(R.id.tv_fragment_beacons_nobeacons_notice));
        assertEquals(0, list.getAdapter().getCount());
        main.findViewById(R.id.tv_beacons_list_item_fragment_nobeacons_add).performClick();
        assertEquals(WhiteAddActivity.class.getName(), started());
        // With an empty whitelist the filter button only shows a toast and starts no activity.
        main.findViewById(R.id.btn_beacons_toFilter).performClick();
        assertEquals(main.getString(R.string.whitelist_none), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void rangingKeepsOneSortedRowPerWhitelistedBeaconAndOtherTabsClearIt() {
        new NewIBeaconDao(app).add("A", U1);
        new NewIBeaconDao(app).add("B", U2);
        // Beacon 4's uuid is not whitelisted and beacon 5 uses model 2, so neither gets a row. The
        // three listed rows put the two U1 beacons, major 4 before major 9, ahead of the U2
        // beacon.
        StandInBeacon moving = ibeacon(1, U2, 1, -60);
        ibeacon(2, U1, 9, -60);
        ibeacon(3, U1, 4, -60);
        ibeacon(4, "11111111-2222-3333-4444-555555555555", 1, -60);
        put(5, "PROX_IoT 5", 2, -60);
        openBeaconsTab();
        range();
        assertEquals(Arrays.asList(MAC + "3 4 -60", MAC + "2 9 -60", MAC + "1 1 -60"), beacons());
        assertEquals("Count: 3", text(R.id.tv_beaocnsfragment_count));
        // After a second round the moving beacon keeps its single row, with only its rssi changed
        // to -70.
        moving.rssi = -70;
        idle(2000);
        range();
        assertEquals(Arrays.asList(MAC + "3 4 -60", MAC + "2 9 -60", MAC + "1 1 -70"), beacons());

        // Leaving for the settings tab empties the shared list. On return the adapter stays empty
        // until the next ranging round.
        main.findViewById(R.id.ll_tab_set).performClick();
        idle(0);
        assertTrue(GlobalVariables.beacons.isEmpty());
        main.findViewById(R.id.ll_tab_beacons).performClick();
        idle(0);
        list = main.findViewById(R.id.lv_beacons);
        assertEquals(0, list.getAdapter().getCount());
        range();
        assertEquals(3, list.getAdapter().getCount());
    }

    private List<String> beacons() {
        List<String> out = new ArrayList<String>();
        for (String row : rows(list)) {
            // Each row splits on " | " into name, Mac:, UUID:, Major:, Minor:, Rssi: and Distance:
            // fields. The prefixes are cut off, so "Mac:X" becomes X, "Major:4" becomes 4 and
            // "Rssi:-60" becomes -60, giving e.g. MAC + "3 4 -60".
            String[] f = row.split(" \\| ");
            out.add(f[1].substring(4) + " " + f[3].substring(6) + " " + f[5].substring(5));
        }
        return out;
    }
}

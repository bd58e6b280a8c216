/*
 * Exercises the devices tab that MainActivity shows first, plus the static helpers that
 * BeaconsFragmentTest reuses. Tests register StandInBeacon devices whose addresses end in their
 * number, launch the activity and fetch the device list. StandInPhone.advertise then delivers scan
 * results, and rows are read back as their visible texts. The tests cover which devices get rows,
 * how header clicks reorder them, pulling to empty the list, and long-press whitelisting of an
 * iBeacon uuid with its one-time broadcast. They also check that each tab visit runs one refresh
 * thread and that each frame type builds its own detail intent.
 */
package com.bradanix.beacon.fragment;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.activity2.AprilBeaconDetailActivity;
import com.bradanix.beacon.activity2.MainActivity;
import com.bradanix.beacon.db.dao.FilterNameDao;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.NewIBeaconEntity;
import com.bradanix.beacon.standin.StandInBeacon;
import com.bradanix.beacon.standin.StandInPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {
    /**
     * Address prefix; put appends the beacon number, so put(3, ...) gives an address ending :03.
     */
    static final String MAC = "C8:FD:19:00:00:0";
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ListView list;

    @Before
    public void phone() {
        StandInPhone.setUp();
    }

    /**
     * Builds MainActivity from a launcher intent through setup(), which runs it up to resumed. It
     * then runs the main looper's pending tasks so the first tab is in place before a test reads
     * it.
     */
    static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle(0);
        return main;
    }

    /**
     * Advances the main looper's clock by millis and runs each task due by then; idle(0) runs only
     * what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Registers a device at address MAC + n, e.g. n = 2 gives an address ending :02. The model
     * selects which frame type it advertises (0, 1 or 2 in these tests), and rssi is set after
     * registration.
     */
    static StandInBeacon put(int n, String name, int model, int rssi) {
        StandInBeacon b = StandInPhone.put(new StandInBeacon(MAC + n, name, model));
        b.rssi = rssi;
        return b;
    }

    /** Each row as its visible texts joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row for position i, apart from
            // whatever is on screen. substring(3) drops the leading " | " that texts puts before
            // the first text.
            rows.add(texts(list.getAdapter().getView(i, null, list)).substring(3));
        }
        return rows;
    }

    private static String texts(View v) {
        // A hidden view adds nothing, and neither do its children, since the recursion stops here.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return " | " + ((TextView) v).getText();
        }
        StringBuilder sb = new StringBuilder();
        // A view that is neither text nor group fails the loop test at once and adds nothing.
        // Groups are walked depth-first in child order, so the texts join in layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static void pull(ListView list) {
        // A single drag downward from y 10 to y 800 over 100 ms, with every event sharing the same
        // down time; idle(0) then runs whatever the gesture posted.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 800, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 800, 0));
        idle(0);
    }

    /** Taps a row and checks the detail screen opens for the beacon numbered position + 1. */
    static Intent tap(MainActivity main, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AprilBeaconDetailActivity.class.getName(), next.getComponent().getClassName());
        // This holds only when rows are ordered by beacon number, as the callers arrange.
        assertEquals(MAC + (position + 1), next.<BluetoothDevice>getParcelableExtra("device").getAddress());
        return next;
    }

    private void open() {
        main = launch();
        // The devices list is looked up right after launch, before any tab click, because this is
        // the tab MainActivity shows first.
        list = main.findViewById(R.id.lv_fragment_devices_devicelist);
        StandInPhone.advertise();
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (String row : rows(list)) {
            // The name is the text before the first " |", e.g. "PROX_IoT C" from "PROX_IoT C |
            // Mac:...".
            names.add(row.substring(0, row.indexOf(" |")));
        }
        return names;
    }

    private String count() {
        return ((TextView) main.findViewById(R.id.tv_devicesfragment_count)).getText().toString();
    }

    private void longPress(int position) {
        // Calls the list's long-click listener directly with a freshly built row view, not through
        // a touch sequence.
        AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
        l.onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void listsNamedBeaconsSortsByHeaderAndPullEmptiesUntilNextScan() {
        // Storing Kitchen lets "A Kitchen tag" be listed, while "Other" gets no row.
        new FilterNameDao(app).add("Kitchen");
        // An Eddystone-TLM frame first: no row of its own, and no stop to the rows after it.
        put(0, "PROX_IoT A", 0, -70).adv = Arrays.asList(ByteBuffer.allocate(62).put(new byte[]{2, 1, 6,
                3, 3, (byte) 0xAA, (byte) 0xFE, 17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x20}).array());
        // The row must show major 300 and minor 65535 exactly as set.
        StandInBeacon ib = put(1, "PROX_IoT B", 0, -80);
        ib.major = 300;
        ib.minor = 65535;
        ib.restart();
        put(2, "PROX_IoT C", 2, -50);
        put(3, "A Kitchen tag", 1, -60);
        put(4, "Other", 0, -40);
        open();
        // Before any header click the rows match name order: A Kitchen tag, PROX_IoT B, PROX_IoT
        // C.
        assertEquals(Arrays.asList(
                "A Kitchen tag | Mac:" + MAC + "3 | UID : 0102030405060708090a000000000001 | Model : uid | Rssi:-60",
                "PROX_IoT B | Mac:" + MAC + "1 | UUID:" + UUID + " | Major:300 | Minor:65535 | Rssi:-80",
                "PROX_IoT C | Mac:" + MAC + "2 | URL : https://bradanix.com | Model : url | Rssi:-50"), rows(list));
        assertEquals("Count: 3", count());

        // An advertise follows each header click before the order is read. The rssi header puts
        // the strongest first (-50, -60, -80), and the name header brings back name order.
        main.findViewById(R.id.tv_header_devices_rssi).performClick();
        StandInPhone.advertise();
        assertEquals(Arrays.asList("PROX_IoT C", "A Kitchen tag", "PROX_IoT B"), names());
        main.findViewById(R.id.tv_header_devices_name).performClick();
        StandInPhone.advertise();
        assertEquals(Arrays.asList("A Kitchen tag", "PROX_IoT B", "PROX_IoT C"), names());

        // A pull empties the list and the count; the next advertise brings back all three rows.
        pull(list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Count: 0", count());
        StandInPhone.advertise();
        assertEquals("Count: 3", count());
    }

    @Test
    public void longPressWhitelistsUuidUpperCaseOnce() {
        put(1, "PROX_IoT B", 0, -60);
        put(2, "PROX_IoT C", 2, -60);
        open();
        // Row 0 is the iBeacon; its device name and its uuid in upper case are stored.
        longPress(0);
        assertEquals(main.getString(R.string.whitrlist_add_success), ShadowToast.getTextOfLatestToast());
        List<NewIBeaconEntity> stored = new NewIBeaconDao(app).findAll();
        assertEquals(1, stored.size());
        assertEquals("PROX_IoT B", stored.get(0).getName());
        assertEquals(UUID, stored.get(0).getUuid());
        // A second long-press on the same uuid adds nothing and shows the exists toast. Row 1 is a
        // model 2 device, which neither stores an entry nor shows a toast, so the total stays at
        // two toasts.
        longPress(0);
        assertEquals(main.getString(R.string.whitelist_exist), ShadowToast.getTextOfLatestToast());
        longPress(1);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, new NewIBeaconDao(app).findAll().size());
    }

    @Test
    public void theTabRunsOneRefreshThreadWhateverItsViewsBefore() throws Exception {
        // Threads alive before launch are left out, so only threads started by the tab visits are
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        main = launch();
        main.findViewById(R.id.ll_tab_set).performClick();
        idle(0);
        main.findViewById(R.id.ll_tab_devices).performClick();
        idle(0);
        // Gives the new threads time to start running DevicesFragment code before their stacks are
        // sampled.
        Thread.sleep(200);
        int running = 0;
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // A thread counts when DevicesFragment appears anywhere in its stack. Leaving for the
            // settings tab and coming back must still leave exactly one such thread.
            if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains(DevicesFragment.class.getName())) {
                running++;
            }
        }
        assertEquals(1, running);
    }

    @Test
    public void addingToEmptyWhitelistAnnouncesItAddingToNonEmptyDoesNot() {
        put(1, "PROX_IoT B", 0, -60);
        open();
        longPress(0);
        // The first add to an empty whitelist sends one ACTION_WHITE_LIST_NOT_NONE broadcast.
        assertEquals(1, announced());
        // This uuid is removed but another entry is added, so the next add finds the whitelist
        // non-empty and sends no second broadcast.
        new NewIBeaconDao(app).delete(UUID);
        new NewIBeaconDao(app).add("x", "11111111-2222-3333-4444-555555555555");
        longPress(0);
        assertEquals(main.getString(R.string.whitrlist_add_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new NewIBeaconDao(app).find(UUID));
        assertEquals(1, announced());
    }

    private int announced() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Counts every broadcast sent with this action during the whole test.
            n += DevicesFragment.ACTION_WHITE_LIST_NOT_NONE.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void rowTapOpensDetailWithEachFrameIdentity() {
        StandInBeacon ib = put(1, "PROX_IoT 1", 0, -60);
        ib.major = 7;
        ib.minor = 8;
        ib.restart();
        put(2, "PROX_IoT 2", 1, -60);
        put(3, "PROX_IoT 3", 2, -60);
        open();
        // Rows follow beacon number, so positions 0, 1 and 2 are the model 0, 1 and 2 devices.
        Intent i = tap(main, list, 0);
        assertEquals("iBeacon", i.getStringExtra("broadModel"));
        assertEquals(UUID, i.getStringExtra("uuid").toUpperCase());
        assertEquals(7, i.getIntExtra("major", -1));
        assertEquals(8, i.getIntExtra("minor", -1));
        i = tap(main, list, 1);
        assertEquals("uid", i.getStringExtra("broadModel"));
        assertEquals("0102030405060708090a000000000001", i.getStringExtra("uid"));
        // The uid intent carries no uuid extra.
        assertFalse(i.hasExtra("uuid"));
        i = tap(main, list, 2);
        assertEquals("url", i.getStringExtra("broadModel"));
        assertEquals("https://bradanix.com", i.getStringExtra("url"));
    }
}

/*
 * Checks the batch screen that writes one set of settings to every beacon registered with
 * StandInPhone, reading the results back from the StandInBeacon fields. putBeacons registers two
 * beacons before each test. open() must run before set() and tick(), which fill in the form.
 * start() clicks the modify-all button, answers the password dialog and then calls
 * StandInPhone.advertise(); only after that are the beacon fields and the "success count:N" toast
 * checked. The tests cover values that rise by one per beacon, number checks that run before any
 * dialog, a failed link, blank fields that leave beacons unchanged, and UUIDs taken in order from
 * uuids.txt in external storage.
 */
package com.bradanix.beacon.activity2;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bradanix.beacon.R;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.standin.StandInBeacon;
import com.bradanix.beacon.standin.StandInPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SortedNewModifyAllActivityTest {
    private static final String U2 = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";
    private static final String U3 = "74278BDA-B644-4520-8F0C-720EAF059935";
    private static final String U4 = "11111111-2222-3333-4444-555555555555";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * New beacons are created for each test, so changes written in one test do not carry over.
     */
    private StandInBeacon b1, b2;
    /**
     * Set by open(). set() and tick() read it, so they fail if open() was not called first.
     */
    private SortedNewModifyAllActivity screen;

    @Before
    public void putBeacons() {
        StandInPhone.setUp();
        b1 = StandInPhone.put(new StandInBeacon("C8:FD:19:00:00:01", "PROX_IoT 1", 0));
        b2 = StandInPhone.put(new StandInBeacon("C8:FD:19:00:00:02", "PROX_IoT 2", 3));
    }

    private SortedNewModifyAllActivity open() {
        screen = Robolectric.buildActivity(SortedNewModifyAllActivity.class).setup().get();
        return screen;
    }

    private void set(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void tick(int id, boolean checked) {
        ((CheckBox) screen.findViewById(id)).setChecked(checked);
    }

    /** Starts the batch, typing each password in turn into its dialog, then lets the beacons advertise. */
    private void start(String... passwords) {
        screen.findViewById(R.id.btn_devices_modifyall).performClick();
        // Any password that is rejected leaves this same dialog open, so the next password in the
        // list goes into it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (String password : passwords) {
            assertTrue(dialog.isShowing());
            ((EditText) dialog.findViewById(R.id.et_password_dialog)).setText(password);
            dialog.findViewById(R.id.btn_password_ok).performClick();
        }
        // The dialog must be closed after the last password. Otherwise the batch has not started.
        assertFalse(dialog.isShowing());
        // The writes show on the beacons only after this call, so results are read once start()
        // returns.
        StandInPhone.advertise();
    }

    @Test
    public void writesEachBeaconInTurnAndCountsTheSuccesses() {
        // Saving U2 gives the wheel picker an entry to offer.
        new NewIBeaconDao(app).add("Desk", U2);
        open();
        EditText uuid = screen.findViewById(R.id.ab_et_modifyAll_uuid);
        // Focusing the UUID field opens the wheel dialog. OK with no scrolling picks the first and
        // only saved UUID, U2.
        uuid.requestFocus();
        Dialog wheel = ShadowDialog.getLatestDialog();
        assertNotNull(wheel.findViewById(R.id.wheel_view_wv));
        wheel.findViewById(R.id.btn_wheel_ok).performClick();
        assertEquals(U2, uuid.getText().toString());
        set(R.id.ab_et_modifyAll_major, "100");
        // With the major box ticked, each beacon gets one more than the previous one: b1 gets 100
        // and b2 gets 101. Minor works the same way, giving 5 and 6.
        tick(R.id.ab_cb_modify_major, true);
        set(R.id.ab_et_modifyAll_minor, "5");
        tick(R.id.ab_cb_modify_minor, true);
        set(R.id.ab_et_mofidyAll_measuredPower, "-70");
        set(R.id.ab_et_mofidyAll_advertisingInterval, "20");
        set(R.id.ab_et_mofidyAll_password, "NewPass12345");
        ((Spinner) screen.findViewById(R.id.ab_spinner_modifyAll_txPower)).setSelection(3);

        // The blank password triggers password_not_empty and keeps the dialog open. The second
        // password starts the batch.
        start(" ", "BradaNixSetup");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.password_not_empty)));
        assertEquals("success count:2", ShadowToast.getTextOfLatestToast());
        int n = 0;
        for (StandInBeacon b : new StandInBeacon[]{b1, b2}) {
            assertEquals(UUID.fromString(U2), b.uuid);
            assertEquals(100 + n, b.major);
            assertEquals(5 + n++, b.minor);
            assertEquals(-70, b.measuredPower);
            assertEquals(20, b.advInterval);
            assertEquals(3, b.txPower);
            assertEquals("NewPass12345", b.password);
        }
        // ByteBuffer reads big-endian by default. The two bytes at offset 25 of b2's first
        // recorded advertisement give 101, its new major.
        assertEquals(101, ByteBuffer.wrap(b2.adv.get(0)).getShort(25));

        // The beacons now answer to the new password. A rerun numbers major from 100 again, so b1
        // and b2 end with the same values as before.
        start("NewPass12345");
        assertEquals(100, b1.major);
        assertEquals(101, b2.major);
    }

    @Test
    public void badNumbersAreRefusedBeforeThePassword() {
        open();
        set(R.id.ab_et_modifyAll_major, "70000");
        // 70000 parses as an int but is above 65535, so the range toast is shown.
        screen.findViewById(R.id.btn_devices_modifyall).performClick();
        assertEquals("Major should between 0 to 65535", ShadowToast.getTextOfLatestToast());
        set(R.id.ab_et_modifyAll_major, "99999999999");
        screen.findViewById(R.id.btn_devices_modifyall).performClick();
        assertEquals("Major, Minor, MeasuredPower and AdvertisingInterval should be numbers",
                ShadowToast.getTextOfLatestToast());
        // Both checks fail before any dialog opens, so the password is never asked for.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedLinkEndsOnlyItsOwnBeacon() {
        // The batch must report a failure on b1's link.
        b1.linkStatus = 133;
        StandInBeacon b3 = StandInPhone.put(new StandInBeacon("C8:FD:19:00:00:03", "PROX_IoT 3", 0));
        open();
        set(R.id.ab_et_modifyAll_minor, "7");
        start("BradaNixSetup");
        assertEquals("success count:2", ShadowToast.getTextOfLatestToast());
        // b1 keeps its starting minor of 2, while the beacons after it are still written, which
        // makes the count two.
        assertEquals(2, b1.minor);
        assertEquals(7, b2.minor);
        assertEquals(7, b3.minor);
    }

    private static void uuidsFile(String lines) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "uuids.txt");
        file.getParentFile().mkdirs();
        // Overwrites the whole file on each call, so each run sees only the lines from the latest
        // call.
        Files.write(file.toPath(), lines.getBytes());
    }

    @Test
    public void writesOnlyFilledFieldsAndTakesFileUuidsInTurn() throws Exception {
        // "not-a-uuid" is skipped, so b1 takes U2 and b2 takes the next valid line, U3.
        uuidsFile(U2 + "\nnot-a-uuid\n" + U3 + "\n");
        open();
        tick(R.id.ab_cb_modify_uuid, true);
        set(R.id.ab_et_mofidyAll_measuredPower, "-70");
        start("BradaNixSetup");
        assertEquals("success count:2", ShadowToast.getTextOfLatestToast());
        assertEquals(UUID.fromString(U2), b1.uuid);
        assertEquals(UUID.fromString(U3), b2.uuid);
        for (StandInBeacon b : new StandInBeacon[]{b1, b2}) {
            assertEquals(-70, b.measuredPower);
            // Only measured power was filled in, so the other fields keep their starting values:
            // major 1, minor 2, interval 10 and txPower 0. The password also stays the same.
            assertEquals(1, b.major);
            assertEquals(2, b.minor);
            assertEquals(10, b.advInterval);
            assertEquals(0, b.txPower);
            assertEquals("BradaNixSetup", b.password);
        }

        tick(R.id.ab_cb_modify_uuid, false);
        set(R.id.ab_et_mofidyAll_measuredPower, "");
        set(R.id.ab_et_modifyAll_minor, "7");
        set(R.id.ab_et_mofidyAll_advertisingInterval, "40");
        start("BradaNixSetup");
        assertEquals("success count:2", ShadowToast.getTextOfLatestToast());
        for (StandInBeacon b : new StandInBeacon[]{b1, b2}) {
            assertEquals(7, b.minor);
            assertEquals(40, b.advInterval);
            assertEquals(-70, b.measuredPower);
            assertEquals(1, b.major);
        }
        // With the UUID box cleared, b2 keeps the UUID it got from the file.
        assertEquals(UUID.fromString(U3), b2.uuid);

        // b2's password no longer matches the one typed in, so only b1 is written and the count is
        // one.
        b2.password = "OtherPass123";
        set(R.id.ab_et_modifyAll_minor, "8");
        start("BradaNixSetup");
        assertEquals("success count:1", ShadowToast.getTextOfLatestToast());
        assertEquals(8, b1.minor);
        assertEquals(7, b2.minor);
    }

    @Test
    public void eachFileRunStartsAtTheFirstUuidOfTheFileAsItIsThen() throws Exception {
        uuidsFile(U2 + "\n" + U3 + "\n" + U4 + "\n");
        open();
        tick(R.id.ab_cb_modify_uuid, true);
        start("BradaNixSetup");
        assertEquals(UUID.fromString(U2), b1.uuid);
        assertEquals(UUID.fromString(U3), b2.uuid);
        // The file is read again on each run. The run starts at its first line, U4, rather than
        // going on from where the previous run stopped.
        uuidsFile(U4 + "\n" + U2 + "\n");
        start("BradaNixSetup");
        assertEquals("success count:2", ShadowToast.getTextOfLatestToast());
        assertEquals(UUID.fromString(U4), b1.uuid);
        assertEquals(UUID.fromString(U2), b2.uuid);
        uuidsFile(U3 + "\n");
        start("BradaNixSetup");
        // The file has a single UUID, so only b1 is written. b2 keeps U2 and is not counted.
        assertEquals("success count:1", ShadowToast.getTextOfLatestToast());
        assertEquals(UUID.fromString(U3), b1.uuid);
        assertEquals(UUID.fromString(U2), b2.uuid);
    }
}

/*
 * Robolectric tests that drive AprilBeaconDetailActivity against the StandInBeacon registered with
 * StandInPhone. Each test opens the screen with the extras a device row sends, idles the main
 * looper so the connection and reads finish, edits fields, then presses done. recordSteps listens
 * for the write and reset broadcasts so a test can assert the exact order of the write chain, and
 * the beacon's fields are checked afterwards to see what was stored. Timing rests only on looper
 * time given through idleFor.
 */
package com.bradanix.beacon.activity2;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.globalvariables.GlobalVariables;
import com.bradanix.beacon.standin.StandInBeacon;
import com.bradanix.beacon.standin.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static com.bradanix.beacon.receiver.AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_RESET;
import static com.bradanix.beacon.receiver.AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_WRITE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AprilBeaconDetailActivityTest {
    /** Spinners notify once, after layout, as on a phone; Robolectric's own shadow notifies twice. */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    /**
     * A second proximity UUID: stored in the whitelist and picked in the wheel, or typed, as the
     * value to write.
     */
    private static final String U2 = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before every test by putBeacon, so changes made by one test do not carry over.
     */
    private StandInBeacon beacon;
    /** The write steps acknowledged, in order; "reset" for AT+RESET. */
    private final List<String> steps = new ArrayList<String>();

    @Before
    public void putBeacon() {
        StandInPhone.setUp();
        // The serial number read later, C8FD19000001, is this MAC without its colons.
        beacon = StandInPhone.put(new StandInBeacon("C8:FD:19:00:00:01", "PROX_IoT iBeacon", 0));
        // A static flag, so it is set here before each test rather than left from an earlier one.
        GlobalVariables.showWriteTxPower = false;
        // Set before any activity is built; cleared after each test so later tests in the same JVM
        // get the default spinner behaviour.
        System.setProperty(REAL_SPINNER, "true");
    }

    @After
    public void fakeSpinner() {
        System.clearProperty(REAL_SPINNER);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs every task posted to be due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the screen with the extras a Devices row sends and lets the read finish. */
    private AprilBeaconDetailActivity open() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(beacon.mac));
        // The extras mirror a Devices row: the parcelable device plus broadcast type, UUID text,
        // major and minor.
        Intent intent = new Intent(app, AprilBeaconDetailActivity.class).putExtras(bundle)
                .putExtra("broadModel", "iBeacon").putExtra("uuid", beacon.uuid.toString())
                .putExtra("major", beacon.major).putExtra("minor", beacon.minor);
        AprilBeaconDetailActivity d = Robolectric.buildActivity(AprilBeaconDetailActivity.class, intent).setup().get();
        // 100 ms of looper time is what these tests allow for the connect and all reads.
        idleFor(100);
        return d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void done(Activity a) {
        // Gives the activity a focused field, as a tap on it would, before the click.
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.et_devices_major));
        a.findViewById(R.id.btn_devices_done).performClick();
    }

    /** Confirms the password dialog, typing password unless it is null. */
    private static void confirm(String password) {
        // Takes the newest dialog, so it must follow the done() that opened the password dialog;
        // null keeps the prefilled text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (password != null) {
            ((EditText) dialog.findViewById(R.id.et_password_dialog)).setText(password);
        }
        dialog.findViewById(R.id.btn_password_ok).performClick();
        // Lets the write chain and its broadcasts run.
        idleFor(100);
    }

    private void recordSteps() {
        IntentFilter filter = new IntentFilter(ACTION_DATA_WRITE);
        filter.addAction(ACTION_DATA_RESET);
        // RECEIVER_NOT_EXPORTED still receives these, since UartService addresses its broadcasts
        // to this app's package.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reset broadcasts carry no isWhat, so they are recorded as reset.
                steps.add(ACTION_DATA_RESET.equals(intent.getAction()) ? "reset" : intent.getStringExtra("isWhat"));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void readsTheBeaconThenWritesTheChangesWithTheStoredPassword() {
        beacon.password = "Secret123456";
        // The stored password matches the beacon's, so the dialog is prefilled and AT+AUTH
        // succeeds.
        app.getSharedPreferences("PassWord", Context.MODE_PRIVATE).edit().putString("password", "Secret123456").commit();
        // This whitelist row gives the UUID wheel its choice.
        new NewIBeaconDao(app).add("Desk", U2);
        AprilBeaconDetailActivity d = open();
        assertEquals("90%", text(d, R.id.tv_devices_battery));
        assertEquals("PX-B1", text(d, R.id.tv_devices_modelnumber));
        assertEquals("C8FD19000001", text(d, R.id.tv_devices_serialnumber));
        assertEquals("2.6.0", text(d, R.id.tv_devices_fw));
        assertEquals("Bradanix", text(d, R.id.tv_devices_manufaturer));
        // Upper case, as broadcastRead formats the proximity UUID.
        assertEquals(beacon.uuid.toString().toUpperCase(), text(d, R.id.et_devices_uuid));
        assertEquals("1", text(d, R.id.et_devices_major));
        assertEquals("2", text(d, R.id.et_devices_minor));
        assertEquals("-59", text(d, R.id.et_devices_measured));
        assertEquals("10", text(d, R.id.et_devices_adver));
        // Ten namespace bytes and six instance bytes show as 20 and 12 hex digits.
        assertEquals("0102030405060708090a", text(d, R.id.et_devices_uid_namespace));
        assertEquals("000000000001", text(d, R.id.et_devices_uid_custom));
        assertTrue(text(d, R.id.tv_device_whole_url).startsWith("https://bradanix"));

        done(d);
        // No field differs from what was read yet, so done reports nothing to write.
        assertEquals(app.getString(R.string.nothing_to_write), ShadowToast.getTextOfLatestToast());

        EditText uuid = d.findViewById(R.id.et_devices_uuid);
        // Focusing the UUID field opens the wheel dialog; OK copies its selection, U2, into the
        // field.
        uuid.requestFocus();
        Dialog wheel = ShadowDialog.getLatestDialog();
        assertNotNull(wheel.findViewById(R.id.wheel_view_wv));
        wheel.findViewById(R.id.btn_wheel_ok).performClick();
        assertEquals(U2, uuid.getText().toString());
        set(d, R.id.et_devices_major, "7");
        // Recording starts only now, so the earlier done leaves no steps.
        recordSteps();
        done(d);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Secret123456", text(dialog, R.id.et_password_dialog));
        confirm(null);
        // Authentication first, then only the changed UUID and major, then the reset; the
        // unchanged minor is not written.
        assertEquals(Arrays.asList("isPassword", "isUUID", "isMajor", "reset"), steps);
        assertEquals(app.getString(R.string.toast_modify_success), ShadowToast.getTextOfLatestToast());
        // A successful chain closes the screen.
        assertTrue(d.isFinishing());
        assertEquals(UUID.fromString(U2), beacon.uuid);
        assertEquals(7, beacon.major);
        // Still 2, the value read at the start.
        assertEquals(2, beacon.minor);
    }

    @Test
    public void readsAUrlSuffixCodeAsItsText() {
        beacon.url = new byte[]{1, 'o', 'p', 'e', 'n', 's', 'h', 'o', 'p', 8};
        AprilBeaconDetailActivity d = open();
        assertEquals("openshop.org", text(d, R.id.et_device_url_content));
        assertEquals("https://www.openshop.org", text(d, R.id.tv_device_whole_url));
        done(d);
        // The decoded URL round-trips to the same field text, so it does not count as a change.
        assertEquals(app.getString(R.string.nothing_to_write), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeChainSendsEveryChangedValueInOrder() {
        AprilBeaconDetailActivity d = open();
        ((Spinner) d.findViewById(R.id.sp_device_broad_model)).setSelection(3);
        ((Spinner) d.findViewById(R.id.sp_device_url_head)).setSelection(1);
        ((Spinner) d.findViewById(R.id.sp_devices_txpower)).setSelection(3);
        // Real spinners report selections after layout, which this idle lets happen.
        idleFor(100);
        set(d, R.id.et_device_url_content, "example.com");
        set(d, R.id.et_devices_uid_namespace, "00112233445566778899");
        set(d, R.id.et_devices_uid_custom, "aabbccddeeff");
        set(d, R.id.et_devices_uuid, U2);
        set(d, R.id.et_devices_major, "300");
        set(d, R.id.et_devices_minor, "400");
        set(d, R.id.et_devices_measured, "-70");
        set(d, R.id.et_devices_adver, "20");
        set(d, R.id.et_devices_new_passcword, "NewPass12345");
        recordSteps();
        done(d);
        confirm(null);
        // Every changed value appears once, in this fixed order, between the opening
        // authentication and the closing reset.
        assertEquals(Arrays.asList("isPassword", "isChangeModel", "isChangeUrl", "isChangeUidNameSpace",
                "isChangeUidCustom", "isUUID", "isMajor", "isMinor", "isTxpower", "isMeasuredpower",
                "isAdvinterval", "isPasscode", "reset"), steps);
        assertEquals(3, beacon.model);
        // example.com is stored as scheme 1, the second spinner entry, then the body and suffix
        // code 7.
        assertArrayEquals(new byte[]{1, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 7}, beacon.url);
        // Each two hex digits become one byte, so the 20-digit namespace gives ten bytes.
        assertArrayEquals(new byte[]{0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99}, beacon.namespace);
        assertArrayEquals(new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}, beacon.instance);
        assertEquals(UUID.fromString(U2), beacon.uuid);
        assertEquals(300, beacon.major);
        assertEquals(400, beacon.minor);
        // The TX power spinner's index, 3, is what is stored.
        assertEquals(3, beacon.txPower);
        assertEquals(-70, beacon.measuredPower);
        assertEquals(20, beacon.advInterval);
        // The new passcode replaces the beacon's password.
        assertEquals("NewPass12345", beacon.password);
        assertTrue(d.isFinishing());
    }

    @Test
    public void doneListsEveryBadEditAndWritesNothing() {
        AprilBeaconDetailActivity d = open();
        set(d, R.id.et_device_url_content, "a-very-long-address.org");
        set(d, R.id.et_devices_uid_namespace, "0102");
        set(d, R.id.et_devices_uid_custom, "xyz");
        set(d, R.id.et_devices_uuid, "1234");
        set(d, R.id.et_devices_major, "70000");
        set(d, R.id.et_devices_minor, "65536");
        set(d, R.id.et_devices_measured, "5");
        set(d, R.id.et_devices_adver, "0");
        set(d, R.id.et_devices_new_passcword, "short");
        done(d);
        // The URL length problem comes as a toast, apart from the list of other errors.
        assertEquals("url is too long", ShadowToast.getTextOfLatestToast());
        // One entry per bad field after the URL, in the order these edits were made.
        int[] errors = {R.string.error_uid_namespace_format, R.string.error_uid_custom_format, R.string.error_uuid_format,
                R.string.error_major, R.string.error_minor, R.string.error_measured_power, R.string.error_advertising,
                R.string.password_not_match};
        CharSequence[] expected = new CharSequence[errors.length];
        for (int i = 0; i < errors.length; i++) {
            expected[i] = app.getString(errors[i]);
        }
        assertArrayEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        set(d, R.id.et_devices_measured, "abc");
        done(d);
        // A non-number in measured power changes only that entry, at index 5.
        expected[5] = app.getString(R.string.error_measured_input);
        assertArrayEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        set(d, R.id.et_devices_major, "99999999999");
        set(d, R.id.et_devices_minor, "99999999999");
        set(d, R.id.et_devices_adver, "99999999999");
        // Eleven-digit numbers exceed int, yet they yield the same range errors as before rather
        // than a crash.
        done(d);
        assertArrayEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // The newest dialog is still the error list, so no password dialog opened after it.
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordAndSilentBeaconToastAndKeepTheScreen() {
        AprilBeaconDetailActivity d = open();
        set(d, R.id.et_devices_major, "5");
        done(d);
        // A password the beacon rejects gives this toast.
        confirm("NotThePass12");
        assertEquals(app.getString(R.string.toast_password_error), ShadowToast.getTextOfLatestToast());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(beacon.mac);
        // Closing every GATT client the device holds cuts the link, so the next attempt gets no
        // answers.
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            gatt.close();
        }
        done(d);
        confirm(null);
        // 25 s of looper time is enough for the screen to give up and show the timeout toast.
        idleFor(25000);
        assertEquals(app.getString(R.string.operation_time_out), ShadowToast.getTextOfLatestToast());
        // Neither attempt changed the beacon.
        assertEquals(1, beacon.major);
        // Failures leave the screen open.
        assertFalse(d.isFinishing());
    }
}

/*
 * Checks how MainActivity behaves in several situations: a start from the launcher, a start where
 * StandInPhone.setUp() was never called, an NFC tag intent, back presses, and the one-time copy of
 * rows from IBeaconDao into NewIBeaconDao. MainActivity keeps its exit flag in the static field
 * isExit, which outlives any single test, so resetExit clears it by reflection before each test.
 * launch() builds the activity with a launcher intent and then drains the main looper, so work the
 * activity posted, such as dialogs and fragment commits, has already run when the assertions look
 * at the screen.
 */
package com.bradanix.beacon.activity2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanix.beacon.R;
import com.bradanix.beacon.db.dao.IBeaconDao;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.NewIBeaconEntity;
import com.bradanix.beacon.fragment.DevicesFragment;
import com.bradanix.beacon.standin.StandInPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The DAOs built on this application read the same database that the activity writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetExit() throws Exception {
        // Because isExit is static, a back press in one test could otherwise change how the first
        // back press of a later test is handled. Tests run in no fixed order.
        Field f = MainActivity.class.getDeclaredField("isExit");
        f.setAccessible(true);
        // The receiver is null because the field is static. Field.set ignores the receiver for
        // static fields.
        f.set(null, false);
    }

    private static MainActivity launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the pair the system sends for a home-screen start.
        // It sets these starts apart from the NFC intent test.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start, postCreate, resume and becoming
        // visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void launcherStartEnablesBluetoothAsksLocationShowsDevicesAndCopiesOldRows() {
        StandInPhone.setUp();
        // The old row must exist before the first launch, because the copy runs only on the first
        // start.
        new IBeaconDao(app).add("old", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2, -59);
        MainActivity main = launch();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The explanation dialog comes first. No permission has been requested while it is still
        // showing.
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explain.isShowing());
        assertNull(shadowOf(main).getLastRequestedPermission());
        explain.dismiss();
        // Dismissing the dialog posts its follow-up work, so the looper has to run before the
        // permission request can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // Coarse location is the only permission in the request.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, req.requestedPermissions);

        ImageView icon = main.findViewById(R.id.iv_tab_devices);
        // The devices tab is the selected tab at start: its icon comes from devices_selected and
        // its label uses holo_blue_light, while the beacons label does not.
        assertEquals(R.drawable.devices_selected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        int blue = main.getResources().getColor(R.color.holo_blue_light);
        assertEquals(blue, ((TextView) main.findViewById(R.id.tv_tab_devices)).getCurrentTextColor());
        assertNotEquals(blue, ((TextView) main.findViewById(R.id.tv_tab_beacons)).getCurrentTextColor());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.rl_content) instanceof DevicesFragment);

        List<NewIBeaconEntity> copied = new NewIBeaconDao(app).findAll();
        assertEquals(1, copied.size());
        assertEquals("old", copied.get(0).getName());
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", copied.get(0).getUuid());
    }

    @Test
    public void withoutBluetoothLeItSaysSoAndStartsAndStops() {
        // StandInPhone.setUp() is not called here. The activity shows bluetooth_not_support and
        // still goes through pause and stop.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().get();
        assertEquals(main.getString(R.string.bluetooth_not_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldRowsCopiedOnFirstStartOnly() {
        StandInPhone.setUp();
        IBeaconDao old = new IBeaconDao(app);
        old.add("a", "11111111-1111-1111-1111-111111111111", 1, 1, -59);
        old.add("b", "22222222-2222-2222-2222-222222222222", 1, 1, -59);
        launch();
        // Both rows that existed before the first launch are copied.
        assertEquals(2, new NewIBeaconDao(app).findAll().size());
        old.add("c", "33333333-3333-3333-3333-333333333333", 1, 1, -59);
        // Row "c" was added after the first start, so the second launch leaves the copied set at
        // two.
        launch();
        assertEquals(2, new NewIBeaconDao(app).findAll().size());
        // The default passed here is true, so reading false shows the activity stored the flag
        // after the first start.
        assertFalse(app.getSharedPreferences("AprilBeacon", 0).getBoolean("isFirstIn", true));
    }

    @Test
    public void nfcTagOpensMainAndLogsPayload() {
        StandInPhone.setUp();
        // The payload is the UTF-8 bytes of "beacon-42", and the test expects that exact string
        // back in the log.
        NdefRecord record = NdefRecord.createExternal("bradanix.com", "beacon_id",
                "beacon-42".getBytes(Charset.forName("UTF-8")));
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
                Uri.parse("vnd.android.nfc://ext/bradanix.com:beacon_id"))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});
        // The looper is not idled here, so the log line must be written during setup itself.
        Robolectric.buildActivity(MainActivity.class, tag).setup();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Details read from tag");
        // Exactly one entry under this tag shows the payload is logged once per tag intent.
        assertEquals(1, logs.size());
        assertEquals("beacon-42", logs.get(0).msg);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        StandInPhone.setUp();
        MainActivity main = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press only shows the toast_exist hint and leaves the activity running.
        assertEquals(main.getString(R.string.toast_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The 2.5 s wait is longer than the two-second window in the test name, so the next press
        // counts as a new first press.
        Thread.sleep(2500);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // A second toast shows the window had expired and the hint was shown again.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // This press comes straight after the previous one, inside the window, so the activity
        // finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}

// Stand-in for the phone's part: BLE on, UartService bound, storage mounted, beacons in range.
package com.bradanix.beacon.standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.bradanix.beacon.services.UartService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Call setUp() first in each test, put beacons in range with put(), then advertise().
 */
public class StandInPhone {
    /** The beacons in range, by MAC. */
    public static final Map<String, StandInBeacon> BEACONS = new LinkedHashMap<String, StandInBeacon>();

    /**
     * Turns the BLE feature on, binds UartService, mounts external storage, runs AsyncTask work
     * at once on the calling thread (so a scan the app starts in one is running when the task
     * returns) and empties BEACONS.
     */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
                Robolectric.buildService(UartService.class).create().get().onBind(new Intent(app, UartService.class)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BEACONS.clear();
    }

    public static StandInBeacon put(StandInBeacon beacon) {
        BEACONS.put(beacon.mac, beacon);
        return beacon;
    }

    /**
     * Sends each scan record of each beacon in range to every LE scan running, as one burst, then
     * runs the main looper's due work. Records go 210 ms apart in real time, because
     * DevicesFragment drops results within 200 ms (System.currentTimeMillis) of the last.
     */
    public static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (StandInBeacon b : BEACONS.values()) {
            BluetoothDevice device = adapter.getRemoteDevice(b.mac);
            shadowOf(device).setName(b.name);
            for (byte[] record : b.adv) {
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
                        shadowOf(adapter).getLeScanCallbacks())) {
                    cb.onLeScan(device, b.rssi, record);
                }
                try {
                    Thread.sleep(210);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

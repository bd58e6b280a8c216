// Stand-in for the vendored SDK's missing BeaconManager class.
package com.prilarex.aprilbrothersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Ranges iBeacons with an LE scan: scans for scanMillis, waits waitMillis, and repeats. At the end
 * of each scan the beacons seen in it go to the listener, per started region, on the main thread.
 */
public class BeaconManager {

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final Handler handler;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<Region> regions = new ArrayList<Region>();
    /** Latest reading of each beacon seen in the current scan. */
    private final Map<Beacon, Beacon> seen = new LinkedHashMap<Beacon, Beacon>();
    private RangingListener listener;
    private long scanMillis = 1000;
    private long waitMillis = 0;
    private boolean scanning;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] r) {
            // iBeacon prefix: Apple's company id 4C 00, type 02, length 15.
            if (r == null || r.length < 30 || (r[5] & 0xFF) != 0x4C || r[6] != 0 || r[7] != 0x02
                    || r[8] != 0x15) {
                return;
            }
            long msb = 0, lsb = 0;
            for (int i = 0; i < 8; i++) {
                msb = (msb << 8) | (r[9 + i] & 0xFF);
                lsb = (lsb << 8) | (r[17 + i] & 0xFF);
            }
            Beacon beacon = new Beacon(new UUID(msb, lsb).toString(), device.getAddress(),
                    ((r[25] & 0xFF) << 8) | (r[26] & 0xFF), ((r[27] & 0xFF) << 8) | (r[28] & 0xFF),
                    r[29], rssi);
            synchronized (seen) {
                seen.remove(beacon);
                seen.put(beacon, beacon);
            }
        }
    };

    private final Runnable startScan = new Runnable() {
        @Override
        public void run() {
            synchronized (seen) {
                seen.clear();
            }
            scanning = adapter != null && adapter.startLeScan(scanCallback);
            handler.postDelayed(endScan, scanMillis);
        }
    };

    private final Runnable endScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
            List<Beacon> found;
            synchronized (seen) {
                found = new ArrayList<Beacon>(seen.values());
            }
            for (Region region : new ArrayList<Region>(regions)) {
                List<Beacon> matching = new ArrayList<Beacon>();
                for (Beacon beacon : found) {
                    if (region.matches(beacon)) {
                        matching.add(beacon);
                    }
                }
                if (listener != null) {
                    listener.onBeaconsDiscovered(region, matching);
                }
            }
            // The listener may have disconnected.
            if (!regions.isEmpty()) {
                handler.postDelayed(startScan, waitMillis);
            }
        }
    };

    public BeaconManager(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setForegroundScanPeriod(long scanMillis, long waitMillis) {
        this.scanMillis = scanMillis;
        this.waitMillis = waitMillis;
    }

    public void setRangingListener(RangingListener listener) {
        this.listener = listener;
    }

    /** Calls back on the main thread, where ranging may be started. */
    public void connect(final ServiceReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    /** Adds the region; the first one starts the scan cycle. */
    public void startRanging(Region region) throws RemoteException {
        regions.add(region);
        if (regions.size() == 1) {
            startScan.run();
        }
    }

    /** Stops scanning and ranging and forgets the regions. */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        stopScan();
        regions.clear();
        synchronized (seen) {
            seen.clear();
        }
    }

    private void stopScan() {
        if (scanning) {
            adapter.stopLeScan(scanCallback);
            scanning = false;
        }
    }
}

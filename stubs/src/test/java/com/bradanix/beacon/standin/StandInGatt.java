// Stand-in for the phone's GATT client talking to a StandInBeacon (a Robolectric shadow).
package com.bradanix.beacon.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Answers as a real stack does: every callback is posted to the main looper, none arrives after
 * close(), reads and writes go to the beacon. A gatt not opened to a beacon keeps Robolectric's
 * own behaviour.
 */
@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    private BluetoothGatt gatt;
    private StandInBeacon beacon;

    /** Starts the connection to beacon; with none in range, nothing answers. */
    void open(BluetoothGatt gatt, StandInBeacon beacon) {
        this.gatt = gatt;
        this.beacon = beacon;
        if (beacon != null) {
            beacon.authed = false;
            for (BluetoothGattService s : beacon.services()) {
                addDiscoverableService(s);
            }
            connect();
        }
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isClosed()) {
                r.run();
            }
        });
    }

    @Implementation
    protected boolean connect() {
        if (beacon == null) {
            return super.connect();
        }
        post(() -> {
            if (beacon.linkStatus != BluetoothGatt.GATT_SUCCESS) {
                getGattCallback().onConnectionStateChange(gatt, beacon.linkStatus, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                super.connect();
            }
        });
        return true;
    }

    @Implementation
    protected void disconnect() {
        if (beacon == null) {
            super.disconnect();
            return;
        }
        post(() -> super.disconnect());
    }

    @Implementation
    protected boolean discoverServices() {
        if (beacon == null) {
            return super.discoverServices();
        }
        post(() -> super.discoverServices());
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        if (beacon == null) {
            return super.readCharacteristic(c);
        }
        post(() -> {
            byte[] value = beacon.read(c.getUuid());
            c.setValue(value);
            getGattCallback().onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        if (beacon == null) {
            return super.writeCharacteristic(c);
        }
        int status = beacon.write(c.getUuid(), c.getValue());
        post(() -> getGattCallback().onCharacteristicWrite(gatt, c, status));
        return true;
    }
}

// Stand-in for a remote Bluetooth device's connectGatt (a Robolectric shadow).
package com.bradanix.beacon.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Connects to the StandInBeacon in range with the device's address.
 */
@Implements(BluetoothDevice.class)
public class StandInDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ((StandInGatt) Shadow.extract(gatt)).open(gatt, StandInPhone.BEACONS.get(gatt.getDevice().getAddress()));
        return gatt;
    }
}

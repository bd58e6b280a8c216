// Stand-in for the vendored SDK's missing ABeaconUartService class.
package com.prilarex.aprilbrothersdk.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * Notification and writes on a connected BluetoothGatt.
 */
public class ABeaconUartService {
    private final BluetoothGatt gatt;

    public ABeaconUartService(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /** Turns on notifications of the characteristic; false when it or the descriptor is missing. */
    public boolean enableNotification(UUID serviceUuid, UUID charUuid, UUID descriptorUuid) {
        BluetoothGattCharacteristic c = findCharacteristic(serviceUuid, charUuid);
        if (c == null || !gatt.setCharacteristicNotification(c, true)) {
            return false;
        }
        BluetoothGattDescriptor d = c.getDescriptor(descriptorUuid);
        if (d == null) {
            return false;
        }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(d);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return gatt.getServices();
    }

    /** False when the characteristic is missing or the write is not started. */
    public boolean writeCharacteristic(UUID serviceUuid, UUID charUuid, byte[] value) {
        BluetoothGattCharacteristic c = findCharacteristic(serviceUuid, charUuid);
        if (c == null) {
            return false;
        }
        c.setValue(value);
        return gatt.writeCharacteristic(c);
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID charUuid) {
        BluetoothGattService s = gatt.getService(serviceUuid);
        return s == null ? null : s.getCharacteristic(charUuid);
    }
}

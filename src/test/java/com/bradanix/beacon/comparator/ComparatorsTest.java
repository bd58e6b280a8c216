/*
 * Checks the order produced by three comparators. ComparatorBeacon orders Beacon objects by
 * proximity UUID, then major, then minor. ComparatorDeviceInformation orders DeviceInfomation
 * objects by device name, and ComparatorDeviceInformationByRssi orders them by signal strength.
 * device() builds each DeviceInfomation from a BluetoothDevice taken from the default adapter,
 * with its name set through the Robolectric shadow.
 */
package com.bradanix.beacon.comparator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.bradanix.beacon.domain.DeviceInfomation;
import com.prilarex.aprilbrothersdk.Beacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {
    private static final String A = "A2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String B = "B2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    @Test
    public void beaconsSortByUuidThenMajorThenMinor() {
        List<Beacon> list = new ArrayList<>();
        // Each triple is {UUID choice, major, minor}, where 0 picks B and anything else picks A.
        int[][] ids = {{1, 2, 1}, {0, 9, 9}, {1, 1, 5}, {1, 1, 2}, {0, 1, 1}};
        for (int[] id : ids) {
            list.add(new Beacon(id[0] == 0 ? B : A, "mac", id[1], id[2], -59, -60));
        }
        Collections.sort(list, new ComparatorBeacon());
        StringBuilder order = new StringBuilder();
        for (Beacon b : list) {
            // Each label is the UUID's first letter, then major and minor.
            order.append(b.getProximityUUID().charAt(0)).append(b.getMajor()).append(b.getMinor()).append(' ');
        }
        // A21 comes after A15 even though its minor is smaller, so major is compared before minor.
        assertEquals("A12 A15 A21 B11 B99 ", order.toString());
        // An element compared with itself gives zero.
        assertEquals(0, new ComparatorBeacon().compare(list.get(0), list.get(0)));
    }

    private static DeviceInfomation device(String mac, String name, int rssi) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        DeviceInfomation info = new DeviceInfomation();
        info.setDevice(d);
        info.setRssi(rssi);
        return info;
    }

    private static String names(List<DeviceInfomation> list) {
        StringBuilder s = new StringBuilder();
        for (DeviceInfomation i : list) s.append(i.getDevice().getName()).append(' ');
        return s.toString();
    }

    @Test
    public void devicesSortByNameOrStrongestRssi() {
        List<DeviceInfomation> list = new ArrayList<>(Arrays.asList(
                device("00:00:00:00:00:01", "PROX_IoT b", -70),
                device("00:00:00:00:00:02", "PROX_IoT a", -90),
                device("00:00:00:00:00:03", "PROX_IoT B", -50)));
        Collections.sort(list, new ComparatorDeviceInformation());
        // Upper-case "B" sorts before lower-case "a" and "b", which matches character-code order,
        // where 'B' is 66 and 'a' is 97.
        assertEquals("PROX_IoT B PROX_IoT a PROX_IoT b ", names(list));
        Collections.sort(list, new ComparatorDeviceInformationByRssi());
        // The strongest signal comes first: -50, then -70, then -90.
        assertEquals("PROX_IoT B PROX_IoT b PROX_IoT a ", names(list));
    }
}

/*
 * Checks three helpers: UUID2bytesUtils conversions between uuid strings, bytes and hex;
 * RandomUtil's length and range rules; and ServiceStatusUtils matching running services by full
 * class name through the shadowed ActivityManager.
 */
package com.bradanix.beacon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static final String U = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String HEX = "e2c56db5dffb48d2b060d0f5a71096e0";

    @Test
    public void uuidBytesAndHex() {
        // The 36-character uuid becomes 16 bytes, which hex writes back as 32 lowercase digits
        // without dashes.
        assertEquals(HEX, UUID2bytesUtils.hex(UUID2bytesUtils.uuid2Bytes(U)));
        // The ABeacon form prepends two bytes, which hex as 0010.
        assertEquals("0010" + HEX, UUID2bytesUtils.hex(UUID2bytesUtils.uuid2Bytes_ABeacon(U)));
        assertEquals("", UUID2bytesUtils.hex(new byte[0]));
        assertNull(UUID2bytesUtils.hex(null));
        // A null uuid throws NullPointerException, and an eight-digit fragment throws
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> UUID2bytesUtils.uuid2Bytes(null));
        assertThrows(IllegalArgumentException.class, () -> UUID2bytesUtils.uuid2Bytes("E2C56DB5"));

        assertArrayEquals(new byte[]{(byte) 0xE2, 0x0F}, UUID2bytesUtils.hexStringToBytes("e20F"));
        // A trailing odd digit is dropped, so "ABC" yields one byte, 0xAB; the case of the input
        // does not matter.
        assertArrayEquals(new byte[]{(byte) 0xAB}, UUID2bytesUtils.hexStringToBytes("ABC"));
        assertArrayEquals(UUID2bytesUtils.uuid2Bytes(U), UUID2bytesUtils.hexStringToBytes(HEX));
        // Empty and null input both give null rather than an empty array, unlike hex, which maps
        // an empty array to an empty string.
        assertNull(UUID2bytesUtils.hexStringToBytes(""));
        assertNull(UUID2bytesUtils.hexStringToBytes(null));
    }

    @Test
    public void randomValuesStayInRange() {
        String s = RandomUtil.getRandomString(100);
        // The characters come from digits and both letter cases, in exactly the requested count.
        assertTrue(s.matches("[0-9a-zA-Z]{100}"));
        assertNotEquals(s, RandomUtil.getRandomString(100));
        assertEquals("", RandomUtil.getRandomString(0));
        // Zero and negative lengths give an empty string rather than throwing.
        assertEquals("", RandomUtil.getRandomString(-1));
        Set<Integer> seen = new HashSet<>();
        // 200 draws with bound 3 must cover every value from 0 to 2 and nothing else.
        for (int i = 0; i < 200; i++) seen.add(RandomUtil.getRandomInt(3));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
        assertThrows(IllegalArgumentException.class, () -> RandomUtil.getRandomInt(0));
    }

    @Test
    public void serviceRunningMatchesFullClassName() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String name = "com.bradanix.beacon.services.UartService";
        assertFalse(ServiceStatusUtils.isServiceRunning(context, name));
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName("x", "x.Other");
        ActivityManager.RunningServiceInfo uart = new ActivityManager.RunningServiceInfo();
        uart.service = new ComponentName(context, name);
        // The shadow's service list makes the uart service appear to be running; the entry from
        // package x does not match.
        shadowOf(am).setServices(Arrays.asList(other, uart));
        assertTrue(ServiceStatusUtils.isServiceRunning(context, name));
        // Only the full class name matches; the simple name alone is not enough.
        assertFalse(ServiceStatusUtils.isServiceRunning(context, "UartService"));
    }
}

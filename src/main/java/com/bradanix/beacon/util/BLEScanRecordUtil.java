package com.bradanix.beacon.util;

import com.prilarex.aprilbrothersdk.utils.EddystoneUtils;

public class BLEScanRecordUtil {
    /**
     * Turns the hex text of an Eddystone-URL body back into its text, two digits per byte, each
     * suffix code expanded: "676f08" gives "go.org".
     */
    public static String hexStr2Str(String hexStr) {
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return EddystoneUtils.expandUrlBody(bytes, 0, new StringBuilder());
    }
}

package com.bradanix.beacon.util;

public class BLEScanRecordUtil {
    /**
     * Turns hex text back into the string it encodes, two digits per byte: "676f" gives "go".
     */
    public static String hexStr2Str(String hexStr) {
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes);
    }
}

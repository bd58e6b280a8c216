/*
 * Converts dashed UUID strings into big-endian 16-byte arrays, with an 18-byte prefixed variant,
 * and converts between byte arrays and hex text. Both UUID methods share the same shift loop. hex
 * writes lowercase, while hexStringToBytes accepts either case because it upper-cases its input
 * before the lookup.
 */
package com.bradanix.beacon.util;

import java.util.UUID;

public class UUID2bytesUtils {
    public static byte[] uuid2Bytes(final String uuid) {
        if (uuid == null) {
            throw new NullPointerException("uuid is null");
        }
        // UUID.fromString throws IllegalArgumentException for text not in dashed UUID form.
        final java.util.UUID parsedUuid = java.util.UUID.fromString(uuid);
        final long least = parsedUuid.getLeastSignificantBits();
        final long most = parsedUuid.getMostSignificantBits();
        final byte[] uuidBytes = new byte[16];
        for(int i = 0, leastIndex = 8; i < 8; i ++, leastIndex ++) {
            //B0 B1 B2 B3 B4 B5 B6 B7 * B8 B9 B10 B11 B12 B13 B14 B15
            // 0  1  2  3  4  5  6  7 *  8  9  10  11  12  13  14  15
            int shift = 7 - i << 3;
            uuidBytes[i] = (byte)(most >>> shift & 0xFF);
            uuidBytes[leastIndex] = (byte)(least >>> shift & 0xFF);
        }
        return uuidBytes;
    }

    public static byte[] uuid2Bytes_ABeacon(final String uuid) {
        if (uuid == null) {
            throw new NullPointerException("uuid is null");
        }
        final java.util.UUID parsedUuid = java.util.UUID.fromString(uuid);
        final long least = parsedUuid.getLeastSignificantBits();
        final long most = parsedUuid.getMostSignificantBits();
        final byte[] uuidBytes = new byte[16];
        for (int index = 0, leastIndex = 8; index < 8; ++index,leastIndex++) {
            final int shift = 7 - index << 3;
            uuidBytes[index] = (byte)(most >>> shift & 0xFF);
            uuidBytes[leastIndex] = (byte)(least >>> shift & 0xFF);
        }
        // Output is the bytes 0x00 and 16, then the same 16 bytes uuid2Bytes yields.
        final byte[] result = new byte[18];
        result[0] = 0x00;
        result[1] = 16;
        for(int i = 0;i < uuidBytes.length;i++) {
            result[i + 2] = uuidBytes[i];
        }

        return result;
    }

    private static final char[] HEX = "0123456789abcdef"
            .toCharArray();

    public static String hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else if (bytes.length == 0) {
            return "";
        } else {
            char[] chars = new char[bytes.length << 1];
            for (int i = 0, index = 0; i < bytes.length; i++) {
                // Masking after int promotion drops sign extension. For byte 0xA5, (0xA5 & 0xF0)
                // >> 4 = 10 gives 'a', and 0xA5 & 0xF = 5 gives '5'.
                chars[index++] = HEX[(bytes[i] & 0XF0) >> 4];
                chars[index++] = HEX[bytes[i] & 0XF];
            }
            return new String(chars);
        }
    }

    /**
     * 十六进制字符串转换成16进制的字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        if(hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Integer division drops a trailing odd character, so "ABC" yields one byte.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] bytes = new byte[length];
        for(int i = 0;i < length;i++) {
            //每两个字符合成一个字节，前一个为高四位
            int pos = i * 2;
            // For example, "3f" becomes "3F", and 3 << 4 | 15 gives 0x3F.
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

    //将字符转换成0~15之间的数
    private static byte charToByte(char c) {
        // A character outside 0-9 and A-F makes indexOf return -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}

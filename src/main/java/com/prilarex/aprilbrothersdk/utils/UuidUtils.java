/*
 * Converts UUID strings into their 16 big-endian bytes, optionally framed with a two-byte header,
 * and renders byte arrays as lowercase hex. The methods are independent and share only the hex
 * digit table.
 */
package com.prilarex.aprilbrothersdk.utils;

import java.util.UUID;

public final class UuidUtils {
    private static final char[] HEX_DIGITS_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Malformed input makes UUID.fromString throw IllegalArgumentException. Each pass writes byte
     * i of the high half and byte i of the low half; offset runs 56, 48 … 0, so index 0 holds the
     * top byte and the array is big-endian.
     */
    public static byte[] uuidToBytes(String uuid) {
        if (uuid == null) {
            throw new NullPointerException("uuid is null");
        }
        final UUID parsedUuid = UUID.fromString(uuid);
        final long leastSignificantBits = parsedUuid.getLeastSignificantBits();
        final long mostSignificantBits = parsedUuid.getMostSignificantBits();
        byte[] buffer = new byte[16];
        for (int i = 0, j = 8; i < 8; i++, j++) {
            int offset = (7 - i) << 3;
            buffer[i] = (byte) ((mostSignificantBits >>> offset) & 0xFF);
            buffer[j] = (byte) ((leastSignificantBits >>> offset) & 0xFF);
        }
        return buffer;
    }

    /**
     * Null gives null and an empty array gives an empty string; otherwise each byte becomes two
     * lowercase digits, high nibble first, e.g. 0x3F gives "3f".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else if (bytes.length == 0) {
            return "";
        }
        final char[] chars = new char[bytes.length << 1];
        for (int i = 0, j = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xF0;
            chars[j++] = HEX_DIGITS_LOWER[v >> 4];
            v = bytes[i] & 0x0F;
            chars[j++] = HEX_DIGITS_LOWER[v];
        }
        return new String(chars);
    }

    /**
     * Returns 18 bytes: 0 at index 0, the payload size 16 at index 1, then the same big-endian
     * UUID bytes that uuidToBytes builds.
     */
    public static byte[] uuidToFramedBytes(String uuid) {
        if (uuid == null) {
            throw new NullPointerException("uuid is null");
        }

        final UUID parsedUuid = UUID.fromString(uuid);
        final long leastSignificantBits = parsedUuid.getLeastSignificantBits();
        final long mostSignificantBits = parsedUuid.getMostSignificantBits();
        byte[] buffer = new byte[16];
        for (int i = 0, j = 8; i < 8; i++, j++) {
            int offset = (7 - i) << 3;
            buffer[i] = (byte) ((mostSignificantBits >>> offset) & 0xFF);
            buffer[j] = (byte) ((leastSignificantBits >>> offset) & 0xFF);
        }

        int commandSize = 16;
        byte[] data = new byte[commandSize + 2];
        data[0] = 0x0;
        data[1] = (byte) commandSize;
        for (int i = 0; i < buffer.length; i++) {
            data[i + 2] = buffer[i];
        }
        return data;
    }
}

/*
 * Classifies a raw advertisement byte array by fixed byte positions, decodes the compressed URL or
 * namespace fields found in it, and encodes short strings into compact command byte arrays.
 * decodeUrl copies the service data out of the scan record and maps its scheme byte through
 * URL_PREFIXES. It then hands the rest to expandUrlBody, which expands URL_SUFFIXES codes, or to
 * decodeUrnUuid. The two build methods go the other way, collapsing ".com" to the single code 7
 * that URL_SUFFIXES expands. The only shared state is the static lookup tables, so no call order
 * is needed.
 */
package com.prilarex.aprilbrothersdk.utils;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.URLUtil;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class EddystoneUtils {
    private static final String TAG = "a";
    /**
     * Scheme codes read from the first byte after the frame header; codes outside 0x00–0x04 make
     * get return null.
     */
    private static final SparseArray<String> URL_PREFIXES = new SparseArray<String>() {{
        put(0x00, "http://www.");
        put(0x01, "https://www.");
        put(0x02, "http://");
        put(0x03, "https://");
        put(0x04, "urn:uuid:");
    }};
    /**
     * Codes 0x00–0x0e stand for common domain endings; each matching body byte is replaced by its
     * text, and 0x0e expands to nothing, so that byte is dropped.
     */
    private static final SparseArray<String> URL_SUFFIXES = new SparseArray<String>() {{
        put(0x0, ".com/");
        put(0x1, ".org/");
        put(0x2, ".edu/");
        put(0x3, ".net/");
        put(0x4, ".info/");
        put(0x5, ".biz/");
        put(0x6, ".gov/");
        put(0x7, ".com");
        put(0x8, ".org");
        put(0x9, ".edu");
        put(0xa, ".net");
        put(0xb, ".info");
        put(0xc, ".biz");
        put(0xd, ".gov");
        put(0xe, "");
    }};

    /**
     * Reads fixed indexes 5–11 with no length check, so a record shorter than 12 bytes can throw
     * ArrayIndexOutOfBoundsException; the first matching pattern wins and an unmatched record
     * gives an empty string.
     */
    public static String getFrameType(byte[] scanRecord) {
        if((scanRecord[5] & 0xff) == 76
                && (scanRecord[6] & 0xff) == 0
                && (scanRecord[7] & 0xff) == 2
                && (scanRecord[8] & 0xff) == 21) {
            return "iBeacon";
        }else if ((scanRecord[9] & 0xff) == 170
                && (scanRecord[10] & 0xff) == 254
                && (scanRecord[11] & 0xff) == 16){
            return "url";
        } else if ((scanRecord[9] & 0xff) == 170
                && (scanRecord[10] & 0xff) == 254
                && (scanRecord[11] & 0xff) == 0) {
            return "uid";
        } else {
            return "";
        }
    }

    /**
     * Takes the 16 bytes at indexes 13–28, so the record needs at least 29 bytes.
     */
    public static String getNamespaceUuid(byte[] scanRecord) {
        byte[] namespaceUuid = new byte[16];
        System.arraycopy(scanRecord, 13, namespaceUuid, 0, 16);
        final char[] hexDigits = new char[namespaceUuid.length * 2];
        for(int j = 0; j < namespaceUuid.length; j++) {
            int v = namespaceUuid[j] & 0xFF;
            hexDigits[j * 2] = HEX_DIGITS_UPPER[v >>> 4];
            hexDigits[j * 2 + 1] = HEX_DIGITS_UPPER[v & 0x0F];
        }
        String hex = new String(hexDigits).toLowerCase();
        // The five pieces are joined with no separator, so the result is just the full
        // 32-character lowercase hex string; e.g. bytes 0x0A 0xFF give a string starting "0aff".
        return hex.substring(0, 8) + hex.substring(8, 12) + hex.substring(12, 16) + hex.substring(16, 20) + hex.substring(20, 32);
    }

    public static String decodeUrl(byte[] scanRecord) {
        StringBuilder urlBuilder = new StringBuilder();
        // The byte at index 7 is read as a signed length; values above 127 turn negative, fail the
        // check below and give an empty string.
        int urlLength = scanRecord[7];
        if (urlLength < 6 || urlLength - 3 > scanRecord.length - 11) {
            return urlBuilder.toString();
        }
        // Service data starts at index 11 and is urlLength - 3 bytes long; e.g. urlLength 10
        // copies indexes 11–17, so the scheme byte is index 13 and the body is indexes 14–17.
        byte[] serviceData = new byte[urlLength - 3];
        System.arraycopy(scanRecord, 11, serviceData, 0, urlLength - 3);
        byte schemeCode = serviceData[2];
        String scheme = URL_PREFIXES.get(schemeCode);
        // An unknown scheme code still decodes the body, just with no prefix.
        if (TextUtils.isEmpty(scheme)) {
            return expandUrlBody(serviceData, 3, urlBuilder);
        } else {
            urlBuilder.append(scheme);
        }
        // isNetworkUrl accepts the four http/https prefixes, so only "urn:uuid:" reaches the UUID
        // branch.
        if (URLUtil.isNetworkUrl(scheme)) {
            return expandUrlBody(serviceData, 3, urlBuilder);
        } else if ("urn:uuid:".equals(scheme)) {
            return decodeUrnUuid(serviceData, urlBuilder);
        }
        return urlBuilder.toString();
    }

    /**
     * Walks from bodyBegin to the end of the array: a byte with a suffix code adds that text, and
     * any other byte is cast to a char, so the body is read as single-byte characters.
     */
    public static String expandUrlBody(byte[] serviceData, int bodyBegin, StringBuilder urlBuilder) {
        int position = bodyBegin;
        while(position < serviceData.length) {
            final byte currentByte = serviceData[position++];
            final String expansion = URL_SUFFIXES.get(currentByte);
            if (expansion != null) {
                urlBuilder.append(expansion);
            } else {
                urlBuilder.append((char) currentByte);
            }
        }
        return urlBuilder.toString();
    }

    /**
     * Needs 16 bytes after the 3-byte header, which means serviceData of at least 19 bytes
     * (urlLength 22); shorter data returns null, not the empty string decodeUrl returns elsewhere.
     */
    private static String decodeUrnUuid(byte[] serviceData, StringBuilder urlBuilder) {
        ByteBuffer buffer = ByteBuffer.wrap(serviceData);
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(3);
        long mostSignificantBits;
        long leastSignificantBits;
        try {
            mostSignificantBits = buffer.getLong();
            leastSignificantBits = buffer.getLong();
        } catch (BufferUnderflowException e) {
            Log.w(TAG, "decodeUrnUuid BufferUnderflowException!");
            return null;
        }

        UUID uuid = new UUID(mostSignificantBits, leastSignificantBits);
        urlBuilder.append(uuid.toString());
        return urlBuilder.toString();
    }

    /**
     * Collapses each ".com" to '*' before the 16-character limit is checked, so "abcd.com" counts
     * as 5 and longer input returns null. The output is the 4 head bytes followed by one byte per
     * character, with '*' (42) written as 7; e.g. "ab.com" gives 7 bytes ending 'a', 'b', 7.
     */
    public static byte[] buildHeaderedString(String data, byte type) {
        if (data.contains(".com")) {
            data = data.replace(".com", "*");
        }
        if (data.length() > 16)
            return null;
        byte[] buf = new byte[data.length() + 4];
        byte[] head = new byte[]{0x41, 0x54, 0x55, type};
        for (int i = 0; i < head.length; i++) {
            buf[i] = head[i];
        }
        byte[] dataBytes = data.getBytes();
        for (int i = 0; i < data.length(); i++) {
            if (dataBytes[i] == 42) {
                buf[head.length + i] = 7;
            } else
                buf[head.length + i] = dataBytes[i];
        }
        return buf;
    }

    /**
     * Uses the same encoding as buildHeaderedString, but the 3-byte head's second byte counts the
     * type byte plus the data; e.g. "ab.com" becomes "ab*", so the head is 0x0A, 4, type and the
     * array is 6 bytes.
     */
    public static byte[] buildLengthPrefixedString(String data, byte type) {
        if (data.contains(".com"))
            data = data.replace(".com", "*");
        if (data.length() > 16)
            return null;
        byte[] buf = new byte[data.length() + 3];
        byte[] head = new byte[]{0x0A, (byte) (data.length() + 1), type};
        for (int i = 0; i < head.length; i++) {
            buf[i] = head[i];
        }
        byte[] dataBytes = data.getBytes();
        for (int i = 0; i < data.length(); i++) {
            if (dataBytes[i] == 42) {
                buf[head.length + i] = 7; // '.com' one byte
            } else
                buf[head.length + i] = dataBytes[i];
        }
        return buf;
    }

    /**
     * Though declared last, this is still set during class initialization, before any static
     * method can run.
     */
    private static final char[] HEX_DIGITS_UPPER = "0123456789ABCDEF".toCharArray();

}

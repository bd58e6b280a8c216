/*
 * Checks how EddystoneUtils classifies and decodes hand-built scan records and how it encodes
 * URLs, plus UuidUtils' byte, hex and framed conversions. frame() builds an Eddystone service-data
 * record, and url() and uuidBody() produce the bodies placed in it.
 */
package com.prilarex.aprilbrothersdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EddystoneUtilsTest {
    /**
     * Lower-case and dashed; the hex results are compared against it with the dashes removed.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /** An Eddystone frame record: flags, the 0xFEAA list, then service data of type, tx, body. */
    private static byte[] frame(int type, int... body) {
        // The 13-byte head holds flags 2,1,6, the 16-bit UUID list 3,3,AA,FE, then service data.
        // Its length byte counts 0x16, AA, FE, the type and tx 0xEE, plus the body: a 2-byte body
        // gives 7.
        byte[] r = new byte[13 + body.length];
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, (byte) (5 + body.length), 0x16,
                (byte) 0xAA, (byte) 0xFE, (byte) type, (byte) 0xEE};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < body.length; i++) r[13 + i] = (byte) body[i];
        return r;
    }

    private static int[] url(int scheme, String text) {
        int[] b = new int[text.length() + 1];
        b[0] = scheme;
        // '~' becomes byte 7, which the decoding test expects to expand to ".com".
        for (int i = 0; i < text.length(); i++) b[i + 1] = text.charAt(i) == '~' ? 7 : text.charAt(i);
        return b;
    }

    private static int[] uuidBody(int scheme) {
        // A scheme byte followed by the 16 UUID bytes. With scheme 4 it is a urn body; without its
        // first byte it is a 16-byte UID body.
        int[] b = new int[17];
        b[0] = scheme;
        byte[] u = UuidUtils.uuidToBytes(UUID);
        for (int i = 0; i < 16; i++) b[i + 1] = u[i];
        return b;
    }

    @Test
    public void frameTypeAndUid() {
        // Bytes 9 to 11 here are AA FE 10, the same as a URL frame's, yet the Apple manufacturer
        // data makes it "iBeacon".
        byte[] ibeacon = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15, (byte) 0xAA, (byte) 0xFE, 0x10};
        assertEquals("iBeacon", EddystoneUtils.getFrameType(ibeacon));
        assertEquals("url", EddystoneUtils.getFrameType(frame(0x10, url(0, "a"))));
        byte[] uid = frame(0x00, Arrays.copyOfRange(uuidBody(0), 1, 17));
        assertEquals("uid", EddystoneUtils.getFrameType(uid));
        // An unknown frame type gives an empty string, not null.
        assertEquals("", EddystoneUtils.getFrameType(frame(0x20, 0)));
        assertEquals(UUID.replace("-", ""), EddystoneUtils.getNamespaceUuid(uid));
    }

    @Test
    public void decodeUrlExpandsSchemesAndSuffixes() {
        assertEquals("http://www.abc.com", EddystoneUtils.decodeUrl(frame(0x10, url(0, "abc~"))));
        assertEquals("https://x.org/p", EddystoneUtils.decodeUrl(frame(0x10, url(3, "x\1p"))));
        // "\15" is octal for byte 13, expected as ".gov". Scheme 9 adds no prefix at all.
        assertEquals("ab.gov", EddystoneUtils.decodeUrl(frame(0x10, url(9, "ab\15"))));
        assertEquals("urn:uuid:" + UUID, EddystoneUtils.decodeUrl(frame(0x10, uuidBody(4))));
        // Scheme 4 with only three bytes cannot form a UUID and gives null.
        assertNull(EddystoneUtils.decodeUrl(frame(0x10, url(4, "abc"))));
        assertEquals("", EddystoneUtils.decodeUrl(frame(0x10)));
        byte[] cut = frame(0x10, url(2, "abcd"));
        // Dropping the last byte leaves the record shorter than its length byte claims, which
        // gives an empty string.
        assertEquals("", EddystoneUtils.decodeUrl(Arrays.copyOf(cut, cut.length - 1)));
    }

    @Test
    public void builtStringsFoldDotComAndRefuseOver16() {
        // Expected output is three header bytes 41 54 55, the scheme, then the body with ".com"
        // folded to 7 even when "/x" follows it.
        assertArrayEquals(new byte[]{0x41, 0x54, 0x55, 2, 'a', 'b', 7, '/', 'x'},
                EddystoneUtils.buildHeaderedString("ab.com/x", (byte) 2));
        // The count byte 8 covers the scheme plus seven body bytes, with both ".com" runs folded.
        assertArrayEquals(new byte[]{0x0A, 8, 3, 'a', 7, 'b', 7, 'c', 'd', 'e'},
                EddystoneUtils.buildLengthPrefixedString("a.comb.comcde", (byte) 3));
        // The body limit is 16 bytes after folding. 15 letters plus one folded ".com" fit (3 + 1 +
        // 16 = 20); 16 letters plus ".com" make 17 and give null. Length-prefixed: 2 + 1 + 16 =
        // 19.
        assertEquals(20, EddystoneUtils.buildHeaderedString("abcdefghijklmno.com", (byte) 0).length);
        assertNull(EddystoneUtils.buildHeaderedString("abcdefghijklmnop.com", (byte) 0));
        assertEquals(19, EddystoneUtils.buildLengthPrefixedString("abcdefghijklmnop", (byte) 0).length);
        assertNull(EddystoneUtils.buildLengthPrefixedString("abcdefghijklmnopq", (byte) 0));
    }

    @Test
    public void uuidUtilsBytesAndHex() {
        // Upper-case input still yields lower-case hex.
        byte[] bytes = UuidUtils.uuidToBytes(UUID.toUpperCase());
        assertEquals(UUID.replace("-", ""), UuidUtils.bytesToHex(bytes));
        byte[] framed = UuidUtils.uuidToFramedBytes(UUID);
        assertEquals(18, framed.length);
        // Framing adds the two bytes 00 10 ahead of the 16 UUID bytes.
        assertEquals("0010" + UUID.replace("-", ""), UuidUtils.bytesToHex(framed));
        // An empty array gives "", but null gives null.
        assertEquals("", UuidUtils.bytesToHex(new byte[0]));
        assertNull(UuidUtils.bytesToHex(null));
    }
}

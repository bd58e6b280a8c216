/*
 * Checks HashCode's byte handling, hash and equality, and MoreObjects.toStringHelper's formatting.
 */
package com.prilarex.aprilbrothersdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HashCodeTest {
    static class Inner {
    }

    @Test
    public void hashCodeKeepsItsOwnBytes() {
        byte[] in = {1, 2, 3, (byte) 0xAB, 5};
        HashCode h = HashCode.fromBytes(in);
        // Changing the input array, and the array that asBytes returns, leaves the stored bytes
        // intact, so both calls copy.
        in[0] = 9;
        h.asBytes()[1] = 9;
        assertEquals("010203ab05", h.toString());
        // hashCode reads the first four bytes little-endian, so 01 02 03 AB becomes 0xAB030201;
        // with only two bytes the result is 0x0201.
        assertEquals(0xAB030201, h.hashCode());
        assertEquals(0x0201, HashCode.fromBytes(new byte[]{1, 2}).hashCode());
        assertEquals(h, HashCode.fromBytes(new byte[]{1, 2, 3, (byte) 0xAB, 5}));
        // Equality needs the same bytes and the same length, a String with the same text is not
        // equal, and an empty array is rejected.
        assertNotEquals(h, HashCode.fromBytes(new byte[]{1, 2, 3, (byte) 0xAB}));
        assertFalse(h.equals("010203ab05"));
        assertThrows(IllegalArgumentException.class, () -> HashCode.fromBytes(new byte[0]));
    }

    @Test
    public void toStringHelperUsesSimpleNameAndKeepsNulls() {
        assertEquals("Inner{a=1, b=2, c=null, d=x}", MoreObjects.toStringHelper(new Inner())
                .add("a", 1).add("b", 2L).add("c", null).add("d", "x").toString());
        assertEquals("HashCodeTest{}", MoreObjects.toStringHelper(this).toString());
        // An anonymous class has an empty simple name, so only the braces remain. Null values
        // print as null, but a null name throws.
        assertEquals("{}", MoreObjects.toStringHelper(new Object() {}).toString());
        assertThrows(NullPointerException.class, () -> MoreObjects.toStringHelper(this).add(null, 1));
    }
}

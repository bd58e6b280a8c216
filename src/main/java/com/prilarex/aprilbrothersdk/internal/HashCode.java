/*
 * Wraps a non-empty byte array as an immutable hash value with byte-wise equality, a little-endian
 * int hash and lowercase hex text. fromBytes copies the input into the array-backed subclass, and
 * that subclass hands out copies from asBytes, so callers cannot change the stored bytes.
 */
package com.prilarex.aprilbrothersdk.internal;

import java.io.Serializable;
import java.security.MessageDigest;

public abstract class HashCode
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static HashCode fromBytes(byte[] bytes)
    {
       Preconditions.checkArgument(bytes.length > 0, "A HashCode must contain at least 1 byte.");
        return new BytesHashCode(bytes.clone());
    }

    public final boolean equals(Object object)
    {
        if (object instanceof HashCode)
        {
            HashCode that = (HashCode) object;
            // MessageDigest.isEqual compares the lengths and every byte, so two codes are equal
            // exactly when their byte contents match.
            return MessageDigest.isEqual(asBytes(), that.asBytes());
        }
        return false;
    }

    public abstract int bitLength();

    public abstract byte[] asBytes();

    public abstract int asInt();

    public final int hashCode()
    {
        // With 32 bits or more, asInt has the four bytes it reads; shorter codes are packed here
        // instead, e.g. bytes {0x01, 0x02} give 0x0201.
        if (bitLength() >= 32)
        {
            return asInt();
        }
        else
        {
            byte[] bytes = asBytes();
            int val = (bytes[0] & 0xFF);
            for (int i = 1; i < bytes.length; i++)
            {
                val |= ((bytes[i] & 0xFF) << (i * 8));
            }
            return val;
        }
    }


    public final String toString()
    {
        byte[] bytes = asBytes();
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes)
        {
            // Each byte yields two characters, high nibble first; masking with 0xf drops the sign
            // bits, so byte -1 prints as "ff".
            sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return sb.toString();
    }

    private static final class BytesHashCode extends HashCode implements Serializable
    {
        final byte[] bytes;

        BytesHashCode(byte[] bytes)
        {
            this.bytes = Preconditions.checkNotNull(bytes);
        }

        public final int bitLength()
        {
            return bytes.length * 8;
        }

        public final byte[] asBytes()
        {
            return bytes.clone();
        }

        public final int asInt()
        {
            // Little-endian: byte 0 becomes the lowest eight bits, e.g. {0x01, 0x00, 0x00, 0x00}
            // gives 1.
            return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) |
                    ((bytes[3] & 0xFF) << 24);
        }
    }

}

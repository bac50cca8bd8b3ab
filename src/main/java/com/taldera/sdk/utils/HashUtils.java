package com.taldera.sdk.utils;

import com.taldera.sdk.logs.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
    /**
     * This function takes an input byte array and returns a 16-bit number derived from the data.
     *
     * The algorithm involves a Lehmer random number generator; the generator states are XORed together
     * and the result is folded down to 16 bits.
     *
     * @param data  Input data
     * @return      The final 16-bit result
     */
    public static byte[] hash16(byte[] data) {
        long state = 0xAA; // arbitrary starting-point
        int hash = 0;
        for (int i = 0; i < data.length; i++) {
            // Widens to the unsigned range 0..255, so a negative Java byte hashes the same as its
            // unsigned value.
            int unsignedByte = data[i];
            if (data[i] < 0)
                unsignedByte += 256;
            long x = state + unsignedByte;
            long x48271 = x * 48271L;
            x48271 = x48271 + 1;
            // Brings the product back under 2^32, then reduces it modulo 2^31 - 1. For a single
            // byte 0x00, the new state is 170 * 48271 + 1 = 8,206,071.
            long y = (x48271 >= 0x100000000L) ? (x48271 - 0x100000000L) : x48271;
            long y32 = y & 0xFFFFFFFFL;
            state = y32 % 2147483647L;
            hash = (int)(hash ^ state);
        }

        // Folds the 32-bit accumulator to 16 bits by XORing its halves. For the single byte 0x00,
        // 8,206,071 is 0x007D36F7, giving 0x36F7 ^ 0x007D = 0x368A. Empty input skips the loop and
        // yields 0.
        long lowHalf = hash & 0x0000FFFFL;
        long highHalf = (hash & 0xFFFF0000L) >> 16;
        long folded = lowHalf ^ highHalf;
        short value = (short)folded;

        return EndianUtils.shortToBigEndianBytes(value);
    }

    /**
     * Returns a 32-byte digest, or null if the platform has no SHA-256 provider.
     */
    public static byte[] sha256Hash(byte[] data) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            Logger.w(e);
        }
        return null;
    }

    private HashUtils() {
    }

}

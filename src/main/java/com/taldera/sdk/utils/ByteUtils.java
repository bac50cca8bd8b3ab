package com.taldera.sdk.utils;

import com.taldera.sdk.logs.Logger;

import java.util.Arrays;

/**
 * This class provides utility methods for byte array manipulation.
 */

public final class ByteUtils
{
    private ByteUtils()
    {
        // private constructor
    }

    /**
     * Convert a byte array to a hex string.
     *
     * @param bytes The bytes to convert.
     * @return A hex string of the byte array. NOTE: This will just return an empty string if you
     * pass in null!
     */
    public static String bytesToHexString(byte[] bytes)
    {
        if (bytes == null)
        {
            return "";
        }
        char[] hexes = new char[bytes.length * 2];
        for (int idx = 0; idx < bytes.length; idx++)
        {
            // Masking stops a negative byte such as -1 from indexing hexDigits with a negative
            // value.
            int val = bytes[idx] & 0xFF;    // account for negative signed constants
            hexes[idx * 2] = hexDigits[val >>> 4];      // left 4 bits
            // Output is uppercase with two characters per byte, e.g. {0x0A, 0xFF} gives "0AFF".
            hexes[idx * 2 + 1] = hexDigits[val & 0xF];  // right 4 bits
        }

        return new String(hexes);
    }

    /**
     * Compares two byte arrays for complete equality
     *
     * @param array1 The first array
     * @param array2 The second array
     * @return {@code true} if the arrays are the same length and have the same data in all positions in the array.
     */
    public static boolean containsSameData(byte[] array1, byte[] array2)
    {
        // Neither array may be null, because reading .length on null throws.
        if (array1.length != array2.length)
        {
            return false;
        }

        for (int i = 0; i < array1.length; i++)
        {
            if (array1[i] != array2[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the byte data has an active bit.
     *
     * @param value    The byte data.
     * @param bitIndex The index of the bit.
     * @return Whether bit is active or not.
     */
    public static boolean hasActiveBit(int value, int bitIndex)
    {
        // Bit 0 is the least significant. The shift binds tighter than &, so value 4 with bitIndex
        // 2 gives true.
        return (value >> bitIndex & 1) != 0;
    }

    /**
     * Convert a hex string into a byte array.
     *
     * @param hexString The hex string to convert.
     * @return A byte array from the hex string.
     */
    public static byte[] hexStringToByteArray(String hexString)
    {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        // The length must be even, because an odd length makes the last charAt(i + 1) run past the
        // end. "FF" gives {(byte) -1}.
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Checks to see if a String contains only hex characters.
     *
     * @param stringToCheck The String that is being checked.
     * @return A boolean representing whether or not the String is a valid hex String.
     */
    public static boolean isStringHexString(String stringToCheck)
    {
        // An empty string passes, since its length is even and it has no characters to reject.
        // Both letter cases are accepted.
        if (stringToCheck.length() % 2 == 0)
        {
            for (char cc : stringToCheck.toCharArray())
            {
                if (!(cc >= '0' && cc <= '9') && !(cc >= 'a' && cc <= 'f') && !(cc >= 'A' && cc <= 'F'))
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Safe way of getting a byte array copy from a received array. If any errors occur it will simply return an empty array.
     *
     * @param sourceArray The original array to copy data from.
     * @param start       The start index.
     * @param end         The end index.
     * @return The byte array of the sub data.
     */
    public static byte[] safeCopyOfRange(byte[] sourceArray, int start, int end)
    {
        // start > end passes this check, but copyOfRange then throws. The catch turns that, and a
        // negative start, into an empty array.
        if (start < sourceArray.length && end <= sourceArray.length)
        {
            try
            {
                return Arrays.copyOfRange(sourceArray, start, end);
            }
            catch (Exception e)
            {
                Logger.w(e);
            }
        }

        return new byte[0];
    }

    /**
     * Safe way of getting a byte array from a received array. If any errors occur it will simply return an empty array.
     *
     * @param sourceArray The original array to copy data from.
     * @param start       The start index.
     * @param length      The length of the subdata.
     * @return The byte array of the sub data.
     */
    public static byte[] safeSubData(byte[] sourceArray, int start, int length)
    {
        // e.g. with 30 bytes, start 27 and length 1 fits, while start 29 and length 2 does not and
        // gives an empty array. Callers check the result length for this reason.
        if (sourceArray.length >= start + length)
        {
            return safeCopyOfRange(sourceArray, start, start + length);
        }

        return new byte[0];
    }

    /**
     * Splits a byte stream into chunks of the given length; the last chunk holds the remainder.
     *
     * @param initialByteArray The entire byte array to split.
     * @param chunkLength      The size in bytes that we will split the chunks too.
     * @return A multi-dimensional byte array that has split the initial array into chunks.
     */
    public static byte[][] splitDataIntoChunks(byte[] initialByteArray, int chunkLength)
    {
        // The chunk count is rounded up, e.g. 10 bytes with chunkLength 4 gives chunks of 4, 4 and
        // 2. An empty input gives no chunks.
        byte[][] splitData = new byte[(int) Math.ceil(initialByteArray.length / (double) chunkLength)][chunkLength];
        int start = 0;

        for (int i = 0; i < splitData.length; i++)
        {
            if (i == splitData.length - 1)
            {
                // The last chunk takes whatever remains. It is a full chunkLength when the length
                // divides evenly.
                splitData[i] = Arrays.copyOfRange(initialByteArray, start, initialByteArray.length);
            }
            else
            {
                // Java evaluates arguments left to right, so the old start is the copy start and
                // start += chunkLength is both the copy end and the next start.
                splitData[i] = Arrays.copyOfRange(initialByteArray, start, start += chunkLength);
            }

        }
        return splitData;
    }

    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();
}

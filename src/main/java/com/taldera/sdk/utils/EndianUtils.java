package com.taldera.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * This class provides utility methods for converting bytes to primitive types and vice versa.
 */

public final class EndianUtils
{

    public static final int SHORT_BYTE_LEN = 2;
    public static final int MAX_INT_ONE_BYTE = 255;
    public static final int MAX_INT_TWO_BYTES = 65535;
    public static final int MAX_INT_THREE_BYTES = 16777215;
    public static final int INT_BYTE_LEN = Integer.SIZE / Byte.SIZE;
    public static final int DOUBLE_BYTE_LEN = Double.SIZE / Byte.SIZE;
    public static final int LONG_BYTE_LEN = Long.SIZE / Byte.SIZE;
    /**
     * Equals 1: one byte per boolean.
     */
    public static final int BOOL_BYTE_LEN = Byte.SIZE / Byte.SIZE;

    private EndianUtils()
    {

    }

    public static double bytesToDouble(byte[] bytes)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(DOUBLE_BYTE_LEN);
        try
        {
            // Shorter input is zero-padded on the left, so it reads as unsigned big-endian. Input
            // longer than 8 bytes reads only its first 8.
            for (int i = bytes.length; i < DOUBLE_BYTE_LEN; i++)
            {
                baos.write(new byte[1]);
            }
            // OutputStream.write(byte[]) declares IOException, so the try is needed for this to
            // compile.
            baos.write(bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
        buf.order(ByteOrder.BIG_ENDIAN);
        return buf.getDouble();
    }

    public static int bytesToInteger(byte[] bytes)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(INT_BYTE_LEN);
        try
        {
            // Left zero-padding makes {0x01, 0x02} read as 258. Only the first 4 bytes of longer
            // input are read.
            for (int i = bytes.length; i < INT_BYTE_LEN; i++)
            {
                baos.write(new byte[1]);
            }
            baos.write(bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
        buf.order(ByteOrder.BIG_ENDIAN);

        return buf.getInt();
    }

    public static short bytesToShort(byte[] bytes)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(SHORT_BYTE_LEN);
        try
        {
            // A single byte becomes 0 to 255. A full 2-byte input keeps its sign, so {0xFF, 0xFF}
            // gives -1.
            for (int i = bytes.length; i < SHORT_BYTE_LEN; i++)
            {
                baos.write(new byte[1]);
            }
            baos.write(bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
        buf.order(ByteOrder.BIG_ENDIAN);

        return buf.getShort();
    }

    public static long bytesToLong(byte[] bytes)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(LONG_BYTE_LEN);
        try
        {
            // A 2-byte input gives 0 to 65535, which is how battery levels are read.
            for (int i = bytes.length; i < LONG_BYTE_LEN; i++)
            {
                baos.write(new byte[1]);
            }
            baos.write(bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
        buf.order(ByteOrder.BIG_ENDIAN);

        return buf.getLong();
    }

    public static boolean bytesToBoolean(byte[] bytes)
    {
        // True only for exactly one nonzero byte. Null, empty or longer input gives false.
        return (bytes != null && bytes.length == BOOL_BYTE_LEN && bytes[0] != 0);
    }

    public static byte boolToBigEndian(boolean bool)
    {
        return (byte) (bool ? 1 : 0);
    }

    public static byte[] doubleToBigEndianBytes(double val)
    {
        ByteBuffer buff;
        // A new ByteBuffer starts in BIG_ENDIAN order, so both branches produce the same bytes.
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            buff = ByteBuffer.allocate(DOUBLE_BYTE_LEN);
            buff.order(ByteOrder.BIG_ENDIAN).putDouble(val);
        }
        else
        {
            buff = ByteBuffer.allocate(DOUBLE_BYTE_LEN);
            buff.putDouble(val);
        }
        return buff.array();
    }

    /**
     * Gets the minimum amount of bytes needed to accurately write out an integer.
     * 
     * @param val
     *            The number to be written out.
     * @return The number of bytes that need to be used to accurately write out
     *         the number.
     */
    public static int integerMinByteCount(int val)
    {
        // The count goes by magnitude, so -200 needs 1 byte and 256 needs 2.
        int absVal = Math.abs(val);
        if (absVal <= MAX_INT_ONE_BYTE)
        {
            return 1;
        }
        else if (absVal <= MAX_INT_TWO_BYTES)
        {
            return 2;
        }
        else if (absVal <= MAX_INT_THREE_BYTES)
        {
            return 3;
        }
        else
        {
            return 4;
        }

    }

    /**
     * Converts an integer to an array of INT_BYTE_LEN bytes.
     * 
     * @param val
     *            integer to convert.
     * @return the byte array.
     */
    public static byte[] integerToBigEndianBytes(int val)
    {

        ByteOrder nativeOrder = ByteOrder.nativeOrder();

        ByteBuffer.allocate(INT_BYTE_LEN).putInt(val);

        if (nativeOrder == ByteOrder.LITTLE_ENDIAN)
        {
            ByteBuffer buffer = ByteBuffer.allocate(INT_BYTE_LEN);
            buffer.order(ByteOrder.BIG_ENDIAN).putInt(val);
            return buffer.array();
        }
        else
        {
            ByteBuffer buffer = ByteBuffer.allocate(INT_BYTE_LEN);
            buffer.putInt(val);
            return buffer.array();
        }

    }

    /**
     * Converts an integer to an array of byteCount bytes.
     * 
     * @param val
     *            The number to be converted to a byte array.
     * @param byteCount
     *            The number of bytes the final output array should contain.
     * @return The byte array.
     */
    public static byte[] integerToBigEndianBytes(int val, int byteCount)
    {

        // Counts above 4 are capped at 4.
        byteCount = byteCount > INT_BYTE_LEN ? INT_BYTE_LEN : byteCount;

        byte[] intBytes = integerToBigEndianBytes(val);

        // Keeps the low-order bytes: 258 with 2 gives {0x01, 0x02}, and 70000 (0x011170) with 2
        // gives {0x11, 0x70}.
        return Arrays.copyOfRange(intBytes, intBytes.length - byteCount, intBytes.length);
    }

    public static byte[] shortToBigEndianBytes(short val)
    {
        ByteBuffer buff;
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            buff = ByteBuffer.allocate(SHORT_BYTE_LEN);
            buff.order(ByteOrder.BIG_ENDIAN).putShort(val);
        }
        else
        {
            buff = ByteBuffer.allocate(SHORT_BYTE_LEN);
            buff.putShort(val);
        }
        return buff.array();
    }

    public static byte[] longToBigEndianBytes(long val)
    {
        ByteBuffer buff;
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
        {
            buff = ByteBuffer.allocate(LONG_BYTE_LEN);
            buff.order(ByteOrder.BIG_ENDIAN).putLong(val);
        }
        else
        {
            buff = ByteBuffer.allocate(LONG_BYTE_LEN);
            buff.putLong(val);
        }
        return buff.array();

    }

    /**
     * Converts a byte to an integer. Used for situations where the integer is known to be a single, unsigned byte.
     *
     * @param val The byte to convert
     * @return integer value of byte
     */
    public static int byteToInteger(byte val)
    {
        ByteBuffer buffer = ByteBuffer.allocate(INT_BYTE_LEN);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        // The three leading zero bytes keep the result in 0 to 255, e.g. (byte) 0xFF gives 255.
        buffer.put(val);
        return EndianUtils.bytesToInteger(buffer.array());
    }

}

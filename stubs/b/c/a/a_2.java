package b.c.a;

import java.util.zip.CRC32;

/**
 * Stand-in for the renamed checksum class b.c.a.a_2 that BluetoothService uses to mask its frames
 * (the original library is not served by any registry). A real checksum: CRC-32 over the range;
 * the callers keep the low byte.
 */
public class a_2 {

    /** CRC-32 of data[offset..end). */
    public static int a(byte[] data, int offset) {
        return a(data, offset, data.length - offset);
    }

    /** CRC-32 of data[offset..offset+length). */
    public static int a(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return (int) crc.getValue();
    }
}

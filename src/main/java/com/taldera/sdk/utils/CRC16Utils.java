package com.taldera.sdk.utils;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) over packets and message payloads.
 */
public final class CRC16Utils {

    private CRC16Utils() {
    }

    /**
     * @return the checksum in the low 16 bits
     */
    public static int generateCRC16Checksum(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}

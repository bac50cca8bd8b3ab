/*
 * Builds the bytes the firmware expects from a command's toData output. USB commands get a header
 * with the start byte and a two-byte length, then a CRC-16 computed over header and data together.
 * Other commands get the CRC over the bare data, every DLE byte doubled, and a DLE STX ... DLE ETX
 * frame around the result. Each step catches and logs stream errors and returns whatever it had
 * written so far.
 */
package com.taldera.sdk.data.packets;

import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.CRC16Utils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;

/**
 * Constructs a raw byte array in the format expected by the taldeRa firmware
 */

final class PacketFramer {

    /**
     * Takes a complete command and returns the final framed byte array,
     * ready to hand off to the taldeRa device.
     *
     * @param command The command to frame
     * @return A byte array ready to send to the taldeRa
     */
    static byte[] encode(final GTCommand command) {
        byte[] data = command.toData();
        if (command.isUSBCommand()) {
            data = appendCrc(addUsbHeader(data));
        } else {
            // The CRC is computed before escaping, so the receiver must strip the frame and undo
            // the doubling before checking it; escaping runs before framing so the frame's own DLE
            // bytes stay single.
            data = appendCrc(data);
            data = escapeDle(data);
            data = wrapFrame(data);
        }
        return data;
    }

    private static byte[] appendCrc(final byte[] payload) {
        ByteArrayOutputStream finalByteStream = new ByteArrayOutputStream();
        try {
            finalByteStream.write(payload);
            // The checksum goes after the payload as two big-endian bytes, on both the USB and the
            // framed path.
            finalByteStream.write(EndianUtils.integerToBigEndianBytes(CRC16Utils.generateCRC16Checksum(payload), 2));
        } catch (Exception e) {
            Logger.w(e);
        }
        return finalByteStream.toByteArray();
    }

    private static byte[] escapeDle(final byte[] data) {
        ByteArrayOutputStream escapedStream = new ByteArrayOutputStream();
        try {
            final byte dleChar = ByteUtils.hexStringToByteArray(PacketConstants.gtBluetoothCodeDLE)[0];
            for (final byte b : data) {
                if (b == dleChar) {
                    // Doubling means a single DLE in the stream can only be a frame marker:
                    // payload bytes 10 03 become 10 10 03, which cannot be read as DLE ETX.
                    escapedStream.write(new byte[]{dleChar, dleChar});
                } else {
                    escapedStream.write(new byte[]{b});
                }
            }
        } catch (Exception e) {
            Logger.w(e);
        }
        return escapedStream.toByteArray();
    }

    private static byte[] wrapFrame(final byte[] data) {
        ByteArrayOutputStream finalByteStream = new ByteArrayOutputStream();
        try {
            ByteArrayOutputStream preByteStream = new ByteArrayOutputStream();
            preByteStream.write(ByteUtils.hexStringToByteArray(PacketConstants.gtBluetoothCodeDLE));
            preByteStream.write(ByteUtils.hexStringToByteArray(PacketConstants.gtBluetoothCodeSTX));

            ByteArrayOutputStream postByteStream = new ByteArrayOutputStream();
            postByteStream.write(ByteUtils.hexStringToByteArray(PacketConstants.gtBluetoothCodeDLE));
            postByteStream.write(ByteUtils.hexStringToByteArray(PacketConstants.gtBluetoothCodeETX));
            finalByteStream.write(preByteStream.toByteArray());
            finalByteStream.write(data);
            finalByteStream.write(postByteStream.toByteArray());
        } catch (Exception e) {
            Logger.w(e);
        }
        return finalByteStream.toByteArray();
    }

    private static byte[] addUsbHeader(final byte[] data) {
        ByteArrayOutputStream finalByteStream = new ByteArrayOutputStream();
        try {
            // The length counts the data plus the two CRC bytes appended afterwards, but not the
            // three header bytes: 10 data bytes give a length of 00 0C and a 15-byte packet.
            int bufferLength = data.length + 2;

            finalByteStream.write(ByteUtils.hexStringToByteArray(PacketConstants.gtUSBSTX));

            /** 2 byte length field = data length + 2 byte crc length*/
            byte[] bufferLengthInBytes = EndianUtils.integerToBigEndianBytes(bufferLength, 2);
            finalByteStream.write(bufferLengthInBytes);

            finalByteStream.write(data);
        } catch (Exception e) {
            Logger.w(e);
        }
        return finalByteStream.toByteArray();
    }

}

/*
 * Holds the sender, time and counter sent before each message payload, read from and written to a
 * fixed 15-byte big-endian form. toBytes() feeds both the header TLV and the packet id hash, so a
 * change to any field alters both.
 */
package com.taldera.sdk.data.encryption;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;
import com.taldera.sdk.utils.HashUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

public class EncryptionInfoHeader
{
    public boolean isEncrypted;
    public long senderGID;

    /**
     * Whole seconds since the epoch in a signed int, taken from the clock when a header is built
     * for sending.
     */
    int timestamp;
    short encryptionCounter;

    EncryptionInfoHeader() {}

    /**
     * Any value other than exactly 15 bytes leaves every field at its default: not encrypted, GID
     * 0, timestamp 0, counter 0.
     */
    EncryptionInfoHeader(TLVSection tlv)
    {
        if (tlv != null && tlv.getValue() != null && tlv.getValue().length == 15)
        {
            // 15 Bytes
            ByteBuffer encryptionInfoByteBuffer = ByteBuffer.allocate(15);
            encryptionInfoByteBuffer.put(tlv.getValue());
            ((Buffer) encryptionInfoByteBuffer).rewind();

            // Layout: 1 byte encrypted flag, 8 bytes sender GID, 4 bytes timestamp, 2 bytes counter
            byte[] isEncryptedData = new byte[1];
            byte[] senderGIDData = new byte[8];
            byte[] timestampData = new byte[4];
            byte[] encryptionCounterData = new byte[2];

            encryptionInfoByteBuffer.get(isEncryptedData);
            encryptionInfoByteBuffer.get(senderGIDData);
            encryptionInfoByteBuffer.get(timestampData);
            encryptionInfoByteBuffer.get(encryptionCounterData);

            int isEncryptedInt = EndianUtils.bytesToInteger(isEncryptedData);
            // Only the byte value 1 means encrypted; any other value reads as plaintext.
            isEncrypted = isEncryptedInt == 1;
            senderGID = EndianUtils.bytesToLong(senderGIDData);
            timestamp = EndianUtils.bytesToInteger(timestampData);
            encryptionCounter = EndianUtils.bytesToShort(encryptionCounterData);
        }
    }

    EncryptionInfoHeader(boolean isEncrypted, long senderGID, short counter)
    {
        this.isEncrypted = isEncrypted;
        this.senderGID = senderGID;
        long currentTimeInSeconds = System.currentTimeMillis() / 1000L;
        this.timestamp = (int) currentTimeInSeconds;
        this.encryptionCounter = counter;
    }

    byte[] toBytes()
    {
        ByteBuffer bb = ByteBuffer.allocate(15);

        byte[] isEncryptedData = EndianUtils.integerToBigEndianBytes(isEncrypted ? 1 : 0, 1);
        byte[] senderGIDData = EndianUtils.longToBigEndianBytes(senderGID);
        byte[] timestampData = EndianUtils.integerToBigEndianBytes(timestamp);
        byte[] encryptionCounterData = EndianUtils.shortToBigEndianBytes(encryptionCounter);

        bb.put(isEncryptedData);
        bb.put(senderGIDData);
        bb.put(timestampData);
        bb.put(encryptionCounterData);

        // The 15-byte buffer is filled exactly, so its whole backing array is the result.
        return bb.array();
    }

    String calculatePacketIdHash()
    {
        byte[] headerBytes = toBytes();
        byte[] packetIdHash = HashUtils.hash16(headerBytes);

        return ByteUtils.bytesToHexString(packetIdHash);
    }

    long getTimestampMillis()
    {
        // The long multiplier avoids int overflow: 3,000,000 seconds times 1000 would exceed
        // Integer.MAX_VALUE.
        return timestamp * 1000L;
    }

    byte[] toTlvData()
    {
        byte[] headerBytes = toBytes();
        return TLVSection.createDataFromTLV(TLVTypes.TLV_TYPE_ENCRYPTION_INFO, headerBytes);
    }

    short getEncryptionCounter() {
        return encryptionCounter;
    }

    /**
     * 17 is the 15-byte value plus 2 more bytes for its TLV, the amount
     * parseAndDecryptMessagePayload skips before the payload.
     */
    public int getFullTlvLength() { return 17; }
    /**
     * Decimal fields joined without separators, e.g. GID 12, timestamp 345 and counter 6 give
     * "123456".
     */
    public String getPacketId() { return String.format(Locale.US, "%d%d%d", senderGID, timestamp, encryptionCounter); }
    /**
     * The base header always reports resend id 0.
     */
    public int getResendId() { return 0; }
    public Date getTimestampAsDate() { return new Date(((long) timestamp) * 1000); }

    @Override
    public String toString()
    {
        return String.format(Locale.US, "isEncrypted: %b senderGID: %d timestamp: %d encryptionCounter: %d", isEncrypted, senderGID, timestamp, encryptionCounter);
    }
}

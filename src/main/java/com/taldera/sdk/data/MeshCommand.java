/*
 * Represents one mesh message send: the payload, the target destination, per-send flags, and the
 * hop and resend state used when the message is retried. Hop counts come from a table chosen by
 * device type. setHopCount selects the matching position, nextHop advances it, and hasMoreHops
 * reports whether a later entry remains. canResend compares resendCount with a limit taken from
 * the table's maximum hop count. toData serializes the command code, a sequence byte in Bluetooth
 * mode, then each optional section in a fixed order. toString renders the same sections, plus a
 * checksum and the packets, as readable hex.
 */
package com.taldera.sdk.data;

import com.taldera.sdk.data.encryption.EncryptionInfoHeader;
import com.taldera.sdk.data.packets.GTPacket;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.CRC16Utils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;

final class MeshCommand extends GTCommand {

    private Destination target;
    public GTSendCommandResponseListener sendResponseListener;
    private byte[] originalMessage;
    private boolean encryptionRequested;
    private int resendCount;
    private int resendId;
    private EncryptionInfoHeader encryptionHeader;
    byte[] messageHeaderData;
    byte[] publicKeyHash;
    private byte[] hopCountData;
    private String requestTag;
    private boolean ackRequested;
    private boolean pliMessage;
    private boolean singleHop;

    /**
     * Fixed at construction from the device type; hopIndex points into this array and starts at 0.
     */
    private final int[] hopCounts;
    /**
     * Upper bound for resendCount, taken from the hop-count table's maximum value rather than from
     * a count of retries.
     */
    private final int maxResends;
    private int hopIndex = 0;

    public MeshCommand(CommandMode commandMode, CommandIdentity timeouts, GTDeviceType deviceType,
                       byte[] originalMessage, Destination target, GTSendCommandResponseListener sendResponseListener,
                       GTErrorListener errorListener, boolean encryptionRequested, boolean isPliMessage) {
        super(commandMode, timeouts);
        this.originalMessage = originalMessage;
        this.target = target;
        this.sendResponseListener = sendResponseListener;
        this.errorListener = errorListener;
        this.encryptionRequested = encryptionRequested;
        this.resendCount = 0;
        this.pliMessage = isPliMessage;
        hopCounts = HopCountTable.getHopCountsForDevice(deviceType);
        maxResends = HopCountTable.getMaxHopCount();
    }

    void setResendId(int resendId) {
        this.resendId = resendId;
    }

    void setEncryptionHeader(EncryptionInfoHeader header) {
        this.encryptionHeader = header;
    }

    void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    void setAckRequested(boolean ackRequested) {
        this.ackRequested = ackRequested;
    }

    byte[] getRawData() {
        return originalMessage;
    }

    long getTargetGid() {
        return target.gid;
    }

    /**
     * Encoded as TLV type 34 with a one-byte big-endian value, which toData appends after the
     * payload.
     */
    void setHopCount(int hopCount) {
        this.hopCountData =
                TLVSection.createDataFromTLV(34,
                        EndianUtils.integerToBigEndianBytes(hopCount, 1));

        // Moves hopIndex to the first entry equal to hopCount; if the value is not in the table,
        // hopIndex keeps its previous position. For example, with a table {2, 4, 6},
        // setHopCount(4) sets hopIndex to 1.
        for (int i = 0; i < hopCounts.length; i++) {
            if (hopCounts[i] == hopCount) {
                this.hopIndex = i;
                break;
            }
        }
    }

    void setSingleHop(boolean singleHopForced) {
        singleHop = singleHopForced;
    }

    GTSendCommandResponseListener getSendResponseListener() {
        return sendResponseListener;
    }

    GTErrorListener getErrorListener() {
        return errorListener;
    }

    boolean isEncryptionRequested() {
        return encryptionRequested;
    }

    void incrementResendCount() {
        this.resendCount++;
    }

    /**
     * With resendCount 0 and maxResends 3, this allows three incrementResendCount calls before it
     * returns false.
     */
    boolean canResend() {
        return resendCount < maxResends;
    }

    @Override
    public int getResendId() {
        return resendId;
    }

    boolean isAckRequested() {
        return ackRequested;
    }

    boolean isOneToOne() {
        return target.gidType == GTGIDType.ONE_TO_ONE_GID;
    }

    String getRequestTag() {
        return requestTag;
    }

    /**
     * No bounds check is made, so callers must confirm hasMoreHops first; otherwise the next
     * getCurrentHopCount indexes past the end and throws.
     */
    void nextHop() {
        hopIndex += 1;
    }

    int getCurrentHopCount() {
        return hopCounts[hopIndex];
    }

    EncryptionInfoHeader getEncryptionHeader() {
        return encryptionHeader;
    }

    /**
     * A forced single hop always stops escalation. Otherwise, with a three-entry table, this is
     * true at indices 0 and 1 and false at index 2.
     */
    boolean hasMoreHops() {
        return !singleHop && hopIndex < hopCounts.length - 1;
    }

    boolean isPliMessage() {
        return this.pliMessage;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream commandData = new ByteArrayOutputStream();
        try {
            // Only the first byte of the hex command code is written.
            commandData.write(ByteUtils.hexStringToByteArray(commandCode)[0]);

            // The one-byte sequence number is part of the frame only in Bluetooth mode.
            if (commandMode == CommandMode.BLUETOOTH) {
                commandData.write(EndianUtils.integerToBigEndianBytes(sequenceNumber, 1));
            }

            // Sections are written only when present, in this order: raw data, header, key hash,
            // payload, hop count, then the PLI flag.
            if (rawData != null) {
                commandData.write(rawData);
            }

            if (messageHeaderData != null) {
                commandData.write(messageHeaderData);
            }

            if (publicKeyHash != null) {
                commandData.write(publicKeyHash);
            }

            if (messageData != null) {
                commandData.write(messageData);
            }

            if (hopCountData != null) {
                commandData.write(hopCountData);
            }

            // PLI messages carry an extra TLV of type 54 holding a true value.
            if (pliMessage) {
                commandData.write(
                        TLVSection.createDataFromTLV(
                                54,
                                EndianUtils.boolToBigEndian(true)));
            }
        } catch (Exception e) {
            // Any write failure is only logged, so the caller receives whatever bytes were written
            // before it.
            Logger.w(e);
        }

        return commandData.toByteArray();
    }

    /**
     * Convenience method for examining the command contents
     *
     * @return String representation of this command
     */
    @Override
    public String toString() {
        StringBuilder commandInfo = new StringBuilder();

        // Renders the sequence number as one byte in hex, the same width toData uses.
        String sequenceNumHex =
                ByteUtils.bytesToHexString(EndianUtils.integerToBigEndianBytes(sequenceNumber, 1));

        commandInfo.append(String.format("Name: %s\n\n" +
                "Command Code: %s\n\n" +
                "Sequence Number: %s\n\n", name, commandCode, sequenceNumHex));

        if (rawData != null) {
            commandInfo.append("Raw Data: ");
            commandInfo.append(ByteUtils.bytesToHexString(rawData));
            commandInfo.append("\n\n");
        }

        if (messageHeaderData != null) {
            commandInfo.append("Message Header Data: ");
            commandInfo.append(ByteUtils.bytesToHexString(messageHeaderData));
            commandInfo.append("\n\n");
        }

        if (publicKeyHash != null) {
            commandInfo.append("Public Key Hash: ");
            commandInfo.append(ByteUtils.bytesToHexString(publicKeyHash));
            commandInfo.append("\n\n");
        }

        if (messageData != null) {
            commandInfo.append("Message Payload Data: ");
            commandInfo.append(ByteUtils.bytesToHexString(messageData));
            commandInfo.append("\n\n");
        }

        if (hopCountData != null) {
            commandInfo.append("Hop Count Data: ");
            commandInfo.append(ByteUtils.bytesToHexString(hopCountData));
            commandInfo.append("\n\n");
        }

        if (pliMessage) {
            commandInfo.append("Is PLI Message: ");
            commandInfo.append(pliMessage);
            commandInfo.append("\n\n");
        }

        // The checksum and packet dump appear only once packets exist.
        if (packets != null) {
            StringBuilder packetInfo = new StringBuilder();

            for (GTPacket packet : packets) {
                packetInfo.append(packet.toString());
            }

            // The checksum is a CRC16 over toData's output, widened to CHECKSUM_BYTE_SIZE
            // big-endian bytes.
            byte[] checksum = EndianUtils.integerToBigEndianBytes(
                    CRC16Utils.generateCRC16Checksum(toData()), CHECKSUM_BYTE_SIZE);

            commandInfo.append(String.format("Checksum: %s\n\n", ByteUtils.bytesToHexString(checksum)));

            commandInfo.append(String.format("Packet Data: %s\n\n",
                    packetInfo.toString()));
        }
        return commandInfo.toString();
    }
}

package com.taldera.sdk.data;

import com.taldera.sdk.data.packets.GTPacket;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.CRC16Utils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * One request to the device. sequenceNumber is assigned once, at construction, and is kept across
 * retries.
 */
public class GTCommand {

    //region Constants

    /**
     * Size of checksum in bytes
     */
    public static final int CHECKSUM_BYTE_SIZE = 2;
    //endregion

    //region Public Variables
    public String log;

    public boolean responseReceived;

    public String commandCode;

    public byte[] messageData;

    final CommandMode commandMode;

    public String name;

    public String positiveResponse;

    public String negativeResponse;

    public GTErrorListener errorListener;

    public GTCommandResponseListener responseListener;
    public ArrayList<GTPacket> packets;

    /**
     * The amount of in milliseconds before a command expires
     */
    public long commandTimeoutAmount;
    public int queuePriority;
    boolean sendFlag;
    int sequenceNumber;
    public int timesToAttempt;

    /**
     * Raw command data
     */
    byte[] rawData;
    /**
     * The current amount of times this command has been attempted
     */
    private int attemptCount;

    //endregion

    //region Constructors

    public GTCommand(CommandMode commandMode) {
        this.commandMode = commandMode;
        this.timesToAttempt = 0;
        this.attemptCount = 0;
        // Every new command takes the next sequence byte, even a USB command that never sends it.
        this.sequenceNumber = MessageCounter.getInstance().nextSequenceByte();
    }

    public GTCommand(CommandMode commandMode, CommandIdentity timeouts) {
        this.commandMode = commandMode;
        this.timesToAttempt = 0;
        this.attemptCount = 0;
        this.sequenceNumber = MessageCounter.getInstance().nextSequenceByte();

        // Only this constructor sets a timeout; the other leaves it at 0 until
        // GTCommandTimeoutTracker.startTimeout() sets it.
        this.commandTimeoutAmount = timeouts.getTimeoutAmount();
    }
    //endregion

    public int getResendId() {

        // -1 means this command has no resend id.
        return -1;
    }

    //region Public Methods

    /**
     * Checks if this is a delete command
     *
     * @return Whether this is a delete command
     */
    public boolean isDeleteCommand() {

        return "07".equals(commandCode);
    }

    /**
     * Checks if this is a get command
     *
     * @return Whether this is a get command
     */
    public boolean isGetMessageCommand() {

        return "06".equals(commandCode);
    }

    /**
     * Checks if this is a usb command
     *
     * @return Whether this is a usb command
     */
    public boolean isUSBCommand() {

        return commandMode == CommandMode.USB;
    }

    /**
     * Prepares this command for its next attempt
     */
    public void prepareForNextAttempt() {

        // Clearing responseReceived lets the next response or timeout be handled as new.
        attemptCount++;
        responseReceived = false;
    }

    /**
     * Checks if we should retry this command again
     *
     * @return True if we should retry this command again and false if we should not
     */
    public boolean shouldRetry() {

        // timesToAttempt starts at 0, so a command retries only after the caller raises it.
        return attemptCount < timesToAttempt;
    }

    /**
     * Get the bytes of the command to send to taldeRa
     *
     * @return taldeRa formatted data to send to taldeRa
     */
    public byte[] toData() {

        // Layout: one command-code byte, a one-byte sequence number for Bluetooth only, then
        // rawData, then messageData.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            // Only the first byte of the decoded commandCode is sent.
            outputStream.write(ByteUtils.hexStringToByteArray(commandCode)[0]);

            /** Add the sequence number of the command */
            if (commandMode == CommandMode.BLUETOOTH) {
                outputStream.write(EndianUtils.integerToBigEndianBytes(sequenceNumber, 1));
            }

            if (rawData != null) {
                outputStream.write(rawData);
            }

            if (messageData != null) {
                outputStream.write(messageData);
            }
        } catch (Exception e) {
            // On failure, whatever bytes were written before the error are still returned.
            Logger.w(e);
        }

        return outputStream.toByteArray();
    }

    //region Overrides

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        String sequenceCode = ByteUtils.bytesToHexString(EndianUtils.integerToBigEndianBytes(sequenceNumber, 1));
        builder.append(String.format("Name: %s\n\nCommand Code: %s\n\nSequence Number: %s\n\n", name, commandCode, sequenceCode));

        if (rawData != null) {
            builder.append("Raw Data: ");
            builder.append(ByteUtils.bytesToHexString(rawData));
            builder.append("\n\n");
        }

        if (messageData != null) {
            builder.append("Message Payload Data: ");
            builder.append(ByteUtils.bytesToHexString(messageData));
            builder.append("\n\n");
        }

        if (packets != null) {

            StringBuilder packetBuilder = new StringBuilder();

            for (GTPacket packet : packets) {
                packetBuilder.append(packet.toString());
            }

            // The checksum is only shown when packets are set. It is a CRC16 over toData(),
            // printed as 2 big-endian bytes.
            byte[] commandData = toData();
            int checkSum = CRC16Utils.generateCRC16Checksum(commandData);
            String checkSumString = ByteUtils.bytesToHexString(EndianUtils.integerToBigEndianBytes(checkSum, CHECKSUM_BYTE_SIZE));
            builder.append(String.format("Checksum: %s\n\n", checkSumString));
            builder.append(String.format("Packet Data: %s\n\n", packetBuilder.toString()));
        }

        return builder.toString();
    }
    //endregion
    //endregion

    //region Interfaces

    /**
     * Contract for returning a command response
     */
    public interface GTCommandResponseListener {

        /**
         * Returns a command response
         *
         * @param response Response from a command
         */
        void onResponse(GTResponse response);
    }
    //endregion
}

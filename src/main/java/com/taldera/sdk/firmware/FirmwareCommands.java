package com.taldera.sdk.firmware;

import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.packets.GTPacketBuilder;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;

/**
 * Purpose: Provide a means to build all of the different firmware commands
 */
final class FirmwareCommands {

    /**
     * Generate a firmware command based on the command mode
     *
     * @return {@link GTCommand}
     */
    private static GTCommand createCommand() {
        // The command mode is read when the command is built, not when it is sent.
        return new GTCommand(GTConnectionManager.getInstance().getCommandMode());
    }

    /**
     * This will create an initiate message based on the amount of packets, and byte count during the firmware update
     *
     * @param packetCount - the integer amount of packets we alloted to the firmware
     * @param bytes       - the integer byte size of the firmware file
     */
    static GTCommand createInitiateCommand(int packetCount, int bytes) {
        GTCommand initiateCommand = createCommand();
        initiateCommand.commandCode = "08";
        // Replies echo the command code with the high bits changed: 08 gives 48 for positive and
        // C8 for negative. Write, abort and finalize follow the same pattern.
        initiateCommand.positiveResponse = "48";
        initiateCommand.negativeResponse = "C8";
        try {
            ByteArrayOutputStream messageData = new ByteArrayOutputStream();
            // The payload is the chunk count followed by the total byte length, both big-endian.
            // If writing fails, the exception is only logged and the command is returned without
            // message data.
            messageData.write(EndianUtils.integerToBigEndianBytes(packetCount));
            messageData.write(EndianUtils.integerToBigEndianBytes(bytes));
            initiateCommand.messageData = messageData.toByteArray();
        } catch (Exception ex) {
            Logger.w(ex);
        }

        initiateCommand.log = "INITIATE FIRMWARE UPDATE";
        initiateCommand.name = "INITIATE FIRMWARE UPDATE";
        // Packets are built from messageData here, so messageData must already be set.
        initiateCommand.packets = GTPacketBuilder.generatePackets(initiateCommand);
        initiateCommand.commandTimeoutAmount = 40000L;
        initiateCommand.queuePriority = 0;
        return initiateCommand;
    }

    /**
     * This will create an abort message based on the firmware version of the update
     *
     * @param fileVersion - {@link GTFirmwareVersion}
     */
    static GTCommand createAbortCommand(GTFirmwareVersion fileVersion) {
        // Without a version there is no command
        if (fileVersion == null) {
            return null;
        }
        GTCommand abortCommand = createCommand();
        // Abort and finalize share code 0A. The first payload byte tells them apart: 00 for abort,
        // FF for finalize.
        abortCommand.commandCode = "0A";
        abortCommand.positiveResponse = "4A";
        abortCommand.negativeResponse = "CA";

        try {
            ByteArrayOutputStream messageData = new ByteArrayOutputStream();
            messageData.write(ByteUtils.hexStringToByteArray("00"));
            // Only minor and build are sent, one byte each; the major revision is not in the
            // payload.
            messageData.write(EndianUtils.integerToBigEndianBytes(fileVersion.getMinorRevision(), 1));
            messageData.write(EndianUtils.integerToBigEndianBytes(fileVersion.getBuildRevision(), 1));
            abortCommand.messageData = messageData.toByteArray();
        } catch (Exception ex) {
            Logger.w(ex);
        }

        abortCommand.log = "ABORTING FIRMWARE UPDATE";
        abortCommand.name = "ABORTING FIRMWARE UPDATE";
        abortCommand.packets = GTPacketBuilder.generatePackets(abortCommand);
        abortCommand.commandTimeoutAmount = 40000L;
        abortCommand.queuePriority = 0;
        return abortCommand;
    }

    /**
     * This will create a write command based on the firmware chunk data
     *
     * @param data - byte of a chunked firmware file
     */
    static GTCommand createWriteCommand(byte[] data) {
        GTCommand writeCommand = createCommand();
        writeCommand.commandCode = "09";
        writeCommand.positiveResponse = "49";
        writeCommand.negativeResponse = "C9";
        // The chunk array is used directly, not copied.
        writeCommand.messageData = data;
        writeCommand.log = "WRITE FIRMWARE";
        writeCommand.name = "WRITE FIRMWARE";
        writeCommand.packets = GTPacketBuilder.generatePackets(writeCommand);
        // Read through shouldRetry in GTFirmwareUpdater.writeNextChunk. A failed chunk is
        // re-queued while attempts remain; after that the update aborts.
        writeCommand.timesToAttempt = 2;
        // Each chunk waits 14 seconds for its reply, while initiate, abort and finalize wait 40
        // seconds.
        writeCommand.commandTimeoutAmount = 14000L;
        writeCommand.queuePriority = 0;
        return writeCommand;
    }

    /**
     * This will create a finalize command based on the update version
     *
     * @param fileVersion - {@link GTFirmwareVersion}
     */
    static GTCommand createFinalizeCommand(GTFirmwareVersion fileVersion) {
        // Without a version there is no command
        if (fileVersion == null) {
            return null;
        }
        GTCommand finalizeCommand = createCommand();
        finalizeCommand.commandCode = "0A";
        finalizeCommand.positiveResponse = "4A";
        finalizeCommand.negativeResponse = "CA";
        try {
            ByteArrayOutputStream messageData = new ByteArrayOutputStream();
            messageData.write(ByteUtils.hexStringToByteArray("FF"));
            messageData.write(EndianUtils.integerToBigEndianBytes(fileVersion.getMinorRevision(), 1));
            messageData.write(EndianUtils.integerToBigEndianBytes(fileVersion.getBuildRevision(), 1));
            finalizeCommand.messageData = messageData.toByteArray();
        } catch (Exception ex) {
            Logger.w(ex);
        }

        finalizeCommand.log = "FINALIZE FIRMWARE UPDATE";
        finalizeCommand.name = "FINALIZE FIRMWARE UPDATE";
        finalizeCommand.packets = GTPacketBuilder.generatePackets(finalizeCommand);
        finalizeCommand.commandTimeoutAmount = 40000L;
        finalizeCommand.queuePriority = 0;
        return finalizeCommand;
    }
}

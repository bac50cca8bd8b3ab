package com.taldera.sdk.ftp;

import com.taldera.sdk.data.messages.GTFileTransferUnitMessageData;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * Create the chunks of data needed to perform an outbound file transfer
 */
final class OutgoingFileChunks {
    private String fileName;
    private String fileUuid;
    private int fileSize;
    private int chunkCount;
    private List<GTFileTransferUnitMessageData> chunks;

    /**
     * Create an instance of a wrapper we use to hold giant byte arrays and split them into
     * chunks needed by the taldera protocol. Call hasChunks and nextChunk until there are
     * no more chunks available.
     *
     * @param originalFileName Name of the file we will send
     * @param fileData Contents of the file to send
     */
    @SneakyThrows
    OutgoingFileChunks(String originalFileName, byte[] fileData) {
        // @SneakyThrows lets this checked exception leave the constructor without being declared.
        if(originalFileName == null || fileData == null) {
            throw new GTDataMissingException("Missing important file info");
        }
        fileName = originalFileName;
        fileUuid = generateUuid();
        fileSize = fileData.length;
        // The file is split at 100 bytes per chunk, the same unit IncomingFileTransfer uses for
        // packetCount.
        byte[][] chunkData = ByteUtils.splitDataIntoChunks(fileData, 100);
        chunkCount = chunkData.length;
        chunks = new ArrayList<>(chunkCount);
        for (int i = 0; i < chunkData.length; i++) {
            byte[] chunk = chunkData[i];
            // Sequence numbers start at 1. The byte cast wraps, so chunk 128 is sent as -128.
            int sequenceNumber = i + 1;

            GTFileTransferUnitMessageData chunkMessageData;
            // Only the first chunk carries the name and total size, and the receiver builds its
            // IncomingFileTransfer from that chunk.
            if (i == 0) {
                chunkMessageData = createFirstChunk(fileName, fileUuid, fileData.length, (byte) sequenceNumber, chunk);
            } else {
                chunkMessageData = createChunk(fileUuid, (byte) sequenceNumber, chunk);
            }

            // A chunk that fails to build is skipped, but chunkCount still includes it.
            if (chunkMessageData == null) {
                Logger.w("Error creating data chunk: %d", i);
            } else {
                chunks.add(chunkMessageData);
            }
        }
    }

    /**
     * Generate a GTFileTransferUnitMessageData for a specific chunk
     *
     * @param fileUuid UUID of the file we are sending
     * @param sequenceNumber Index of the chunk we want to send
     * @param fileData Data array for the chunk we will send
     *
     * @return Object that can be directly serialized and sent over GTCommandCenter
     */
    private static GTFileTransferUnitMessageData createChunk(String fileUuid, byte sequenceNumber, byte[] fileData) {
        try {
            return new GTFileTransferUnitMessageData(fileUuid, sequenceNumber, fileData);
        } catch (Exception exception) {
            Logger.w(exception);
        }
        return null;
    }

    /**
     * Generate a GTFileTransferUnitMessageData for the first chunk of the file
     *
     * @param originalFileName Name of the file we are sending
     * @param fileUuid UUID of the file we are sending
     * @param fileSize Size in bytes of the whole file
     * @param sequenceNumber Index of the chunk we want to send
     * @param fileData Data array of the first chunk we will send
     *
     * @return Object that can be directly serialized and sent over GTCommandCenter
     */
    private static GTFileTransferUnitMessageData createFirstChunk(String originalFileName, String fileUuid, int fileSize, byte sequenceNumber, byte[] fileData) {
        try {
            return new GTFileTransferUnitMessageData(originalFileName, fileSize, fileUuid, sequenceNumber, fileData);
        } catch (Exception exception) {
            Logger.w(exception);
        }
        return null;
    }

    /**
     * Generate a UUID from the current time in milliseconds and a random UUID. MD5 repetitions are
     * unlikely, and this is an easy way to get a fixed size ID across many requests.
     *
     * @return UUID for this transfer
     */
    private static String generateUuid() {
        try {
            // The random part keeps two instances created in the same millisecond apart. On
            // failure this returns null.
            String timeString = Long.toString(System.currentTimeMillis()) + UUID.randomUUID();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digestData = digest.digest(timeString.getBytes());
            return ByteUtils.bytesToHexString(digestData).substring(0, 8);
        } catch (Exception exception) {
            Logger.w(exception);
        }
        return null;
    }

    /**
     * UUID of the file generated when the wrapper object was created for use by callbacks
     *
     * @return String uuid
     */
    String getFileUuid() {
        return fileUuid;
    }


    /**
     * Get the current percent complete for this outbound file transfer
     *
     * @return A number from 0-100
     */
    int getProgress() {
        // Each sent chunk counts as 100 bytes. For 250 bytes in 3 chunks with 1 left, 200 / 250 *
        // 100 gives 80.
        double sentChunks = (chunkCount - chunks.size()) * 100;
        // the last chunk may be shorter than 100 bytes, so cap the result
        return Math.min(100, (int) (sentChunks / (double) fileSize * 100));
    }

    /**
     * Are there chunks left to be sent?
     *
     * @return True if sending is not complete
     */
    boolean hasChunks() {
        return chunks.size() > 0;
    }

    /**
     * Get the next unserialized chunk of data to send and remove it from the chunks list.
     *
     * @return GTFileTransferUnitMessageData if there are chunks available
     */
    GTFileTransferUnitMessageData nextChunk() {
        if (hasChunks()) {
            // Taking from the front keeps chunks in sequence order.
            return chunks.remove(0);
        }
        return null;
    }
}

package com.taldera.sdk.ftp;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.GIDUtils;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.data.GTSendCommandResponseListener;
import com.taldera.sdk.data.GTSendMessageResponse;
import com.taldera.sdk.data.messages.GTFileTransferUnitMessageData;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.logs.Logger;

import java.nio.ByteBuffer;

/**
 * Class holding an incoming file transfer data and a timeout being executed for it
 */
final class IncomingFileTransfer {
    private String fileName;
    private String fileUuid;
    private int fileSize;
    private int packetCount;
    private long senderGid;
    private long recipientGid;

    private int status;
    private ByteBuffer fileBuffer;
    private int cancelAttempts;
    private IncomingDataTimeoutListener timeoutListener;

    /**
     * Timeout mechanism for the incoming file data
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if(timeoutListener != null) {
                timeoutListener.onIncomingDataTimeout(IncomingFileTransfer.this);
            }
        }
    };

    /**
     * Interface used to track the incoming file transfer timeouts
     */
    interface IncomingDataTimeoutListener {

        /**
         * Occurs when the incoming data transfer exceeds 2 minutes of no activity
         * @param incomingFile object representing the incoming file transfer times out
         */
        void onIncomingDataTimeout(IncomingFileTransfer incomingFile);
    }

    /**
     * Constructor instantiating the object and starting the timeout timer
     * @param fileTransferData data representing the incoming file transfer
     * @param timeoutListener listener waiting for the timeout to happen
     */
    IncomingFileTransfer(GTFileTransferUnitMessageData fileTransferData, IncomingDataTimeoutListener timeoutListener) {
        this.fileName = fileTransferData.getFileName();
        this.fileUuid = fileTransferData.getFileUUID();
        this.fileSize = fileTransferData.getFileSize();
        // Packets hold 100 bytes each, rounded up: 250 bytes gives 3 packets and 0 bytes gives 0.
        // This matches the chunk size used in OutgoingFileChunks.
        this.packetCount = (int) Math.ceil((double)fileSize / 100);
        this.senderGid = fileTransferData.getSenderGID();
        this.recipientGid = fileTransferData.getRecipientGID();
        this.status = FileStatus.FIRST_CHUNK;
        // The check comes before the buffer is created, so a negative size never reaches
        // appendData. Fields set above stay on the object that is thrown away.
        if(fileSize < 0) {
            throw new IllegalArgumentException("Invalid file size: " + fileSize);
        }
        // The buffer starts empty and grows in appendData. Its capacity never exceeds fileSize.
        this.fileBuffer = ByteBuffer.allocate(0);
        // The first packet carries file data as well as the header fields.
        appendData(fileTransferData.getFileData());
        this.timeoutListener = timeoutListener;

        // The timer starts only when the first packet leaves the file incomplete, so a file of
        // 100 bytes or less (or a zero-size file) never times out.
        if(!isComplete()) {
            startTimeout();
        }
    }

    /**
     * Method appending received data to the file buffer, growing the buffer as data arrives up to the file size
     * @param data bytes of the received packet
     */
    private void appendData(byte[] data) {
        // A packet that would overrun the declared size is dropped whole, not truncated, and the
        // position does not move.
        if(data.length > fileSize - fileBuffer.position()) {
            Logger.w("Received more data than the declared file size - File UUID: %s", fileUuid);
            return;
        }

        if(data.length > fileBuffer.remaining()) {
            // Capacity doubles, but is at least enough for this packet and at most fileSize. The
            // check above guarantees position + data.length <= fileSize, so the result always
            // fits. With fileSize 250 and 100-byte packets the capacity goes 0 -> 100 -> 200 ->
            // 250.
            int newCapacity = Math.min(fileSize, Math.max(fileBuffer.capacity() * 2, fileBuffer.position() + data.length));
            ByteBuffer grownBuffer = ByteBuffer.allocate(newCapacity);
            // The flip limits the copy to the bytes written so far, so the new buffer continues at
            // the same position.
            fileBuffer.flip();
            grownBuffer.put(fileBuffer);
            fileBuffer = grownBuffer;
        }

        fileBuffer.put(data);
    }

    /**
     * Method starting the timeout timer
     */
    private void startTimeout() {
        // Removing first keeps at most one pending timeout, so each call pushes the deadline a
        // full 2 minutes out.
        TaldeRa.getUiThreadHandler().removeCallbacks(timeoutTask);
        TaldeRa.runOnUiThreadWithDelay(timeoutTask, 2 * 60 * 1000L);
    }

    /**
     * Method stopping the timeout timer
     */
    private void cancelTimeout() {
        TaldeRa.getUiThreadHandler().removeCallbacks(timeoutTask);
    }

    /**
     * Method used for sending the cancel command for the incoming file
     */
    private void sendCancelCommand() {
        try {
            byte[] cancelMessageBytes = new GTFileTransferUnitMessageData(fileUuid, FileStatus.CANCEL).serializeToBytes();

            GTSendCommandResponseListener responseListener = new GTSendCommandResponseListener() {
                @Override
                public void onSendResponse(GTSendMessageResponse gtResponse) {
                    if(gtResponse.getResponseCode() != GTResponse.GTCommandResponseCode.POSITIVE) {
                        // Only negative responses are retried. cancelAttempts is never reset, so
                        // all cancel() calls share 5 retries. Failures reported through
                        // errorListener are logged and not retried.
                        if(cancelAttempts < 5) {
                            cancelAttempts++;
                            sendCancelCommand();
                        } else {
                            Logger.d("Failed to send cancel command for incoming file task after retrying - File UUID: %s", fileUuid);
                        }
                    }
                }
            };

            GTErrorListener errorListener = new GTErrorListener() {
                @Override
                public void onError(GTError error) {
                    Logger.w(error.toString());
                }
            };

            // For these two GIDs and for group or multicast GIDs, the cancel goes to recipientGid
            // with the last flag false. Otherwise it goes back to the sender with the flag true.
            if(recipientGid == GIDUtils.SHOUT_GID || recipientGid == GIDUtils.EMERGENCY_GID
                    || UserDataStore.getInstance().hasGroupGID(recipientGid) || UserDataStore.getInstance().hasMulticastGroupGID(recipientGid)) {
                GTCommandCenter.getInstance().sendMessage(cancelMessageBytes, recipientGid, responseListener, errorListener, false);
            } else {
                GTCommandCenter.getInstance().sendMessage(cancelMessageBytes, senderGid, responseListener, errorListener, true);
            }
        } catch (Exception exception) {
            Logger.w(exception);
        }
    }

    /**
     * Method returning the file name
     * @return the name of the incoming file
     */
    String getFileName() {
        return fileName;
    }

    /**
     * Method adding the data to the incoming buffer restarting the timeout timer and stopping the timeout timer if the transfer is complete
     * @param dataPacket latest data packet to be added to the data buffer
     */
    void onDataReceived(GTFileTransferUnitMessageData dataPacket) {
        // Status is taken from every packet, even one whose data is then dropped by appendData.
        status = dataPacket.getFileStatus();
        appendData(dataPacket.getFileData());

        if(isComplete()) {
            cancelTimeout();
        } else {
            startTimeout();
        }
    }

    /**
     * Method returning the file UUID
     * @return file unique identifier
     */
    String getFileUuid() {
        return this.fileUuid;
    }

    /**
     * Method returning the sender GID
     * @return sender device GID
     */
    long getSenderGid() {
        return senderGid;
    }

    /**
     * Method returning the recipient GID
     * @return recipient device GID
     */
    long getRecipientGid() {
        return recipientGid;
    }

    /**
     * Method calculating the transfer progress in percentage
     * @return current transfer progress
     */
    int getProgress() {
        // 150 of 250 bytes gives 60. A complete transfer gives 100, also for a zero-size file.
        return isComplete() ? 100 : (int) ((double)fileBuffer.position() / (double)fileSize * 100d);
    }

    /**
     * Method returning number of packets used for the file transfer
     * @return file transfer packet amount
     */
    int getPacketCount() {
        return packetCount;
    }

    /**
     * Method returning the file transfer status
     * @return current status of the file transfer
     */
    int getStatus() {
        return status;
    }

    /**
     * Method returning the status the last chunk of the file carries: its sequence number
     * @return final chunk status
     */
    byte getFinalChunkStatus() {
        return (byte) packetCount;
    }

    /**
     * Method returning the status of the latest chunk received
     * @return current chunk status
     */
    byte getCurrentChunkStatus() {
        return (byte) status;
    }

    /**
     * Method returning all the file data that has been received
     * @return bytes of the file received
     */
    byte[] getFileData () {
        // This is the backing array itself. Before completion it may extend past the received
        // bytes with zeros. Once complete its length equals fileSize.
        return fileBuffer.array();
    }

    /**
     * Method calculating if the transfer is complete by comparing the size of the data buffer with the file size
     * @return true if the file transfer has been completed
     */
    boolean isComplete () {
        // A zero-size file is complete as soon as it is constructed.
        return fileBuffer.position() == fileSize;
    }

    /**
     * Method called if incoming transfer is to be canceled - cancels the timeout timer and sends the cancel command to the sender
     */
    void cancel() {
        // The timer stops before the cancel is sent, so no timeout fires for a cancelled transfer.
        cancelTimeout();
        sendCancelCommand();
    }
}

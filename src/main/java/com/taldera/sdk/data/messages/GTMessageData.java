package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.data.encryption.EncryptionInfoHeader;

import java.util.Date;

/**
 * The message data that we receive after we process the response through the GTResponse
 */
public final class GTMessageData {
    /**
     * Bytes of the message to process
     */
    private byte[] dataToProcess;
    /**
     * Recipient GID of the message
     */
    private long recipientGID;
    /**
     * Sender GID of the message
     */
    private long senderGID;
    /**
     * Time when the message was sent
     */
    private Date messageSentDate;
    /**
     * Boolean indication of if the message was encrypted
     */
    private boolean encrypted;
    /**
     * Hop count for the message data
     */
    private int hopCount;
    /**
     * RSSI value for the message data
     */
    private int rssiValue;

    /**
     * Without an encryption header, the sender, sent date, encrypted flag, hop count and RSSI keep
     * their defaults (0, null, false). responseCoordinator is read only when a header is present.
     */
    public GTMessageData(byte[] dataToProcess, long recipientGID, EncryptionInfoHeader encryptionInfo, GTResponse responseCoordinator) {
        this.dataToProcess = dataToProcess;
        this.recipientGID = recipientGID;
        if (encryptionInfo != null) {
            this.senderGID = encryptionInfo.senderGID;
            this.messageSentDate = encryptionInfo.getTimestampAsDate();
            this.encrypted = encryptionInfo.isEncrypted;
            // Hop count and RSSI come from the response coordinator, not from the header.
            this.hopCount = responseCoordinator.getHopCount();
            this.rssiValue = responseCoordinator.getRssiValue();
        }
    }

    public byte[] getDataToProcess() {
        return dataToProcess;
    }

    public int getHopCount() {
        return hopCount;
    }

    public Date getMessageSentDate() {
        return messageSentDate;
    }

    public long getRecipientGID() {
        return recipientGID;
    }

    public int getRssiValue() {
        return rssiValue;
    }

    public long getSenderGID() {
        return senderGID;
    }

    public boolean isValid() {
        // Valid needs a nonzero recipient GID and non-null bytes. The sender GID is not checked.
        return recipientGID != 0L && dataToProcess != null;
    }

    public boolean messageWasEncrypted() {
        return encrypted;
    }

    /**
     * Without an encryption header, this is the only way the sender GID gets a value other than 0.
     */
    public void setSenderGID(long senderGID) {
        this.senderGID = senderGID;
    }
}

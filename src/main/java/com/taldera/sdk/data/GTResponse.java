package com.taldera.sdk.data;

import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.util.Locale;

/**
 * A response object that is returned for certain commands
 *
 *
 */
public class GTResponse {

    /**
     * Fields are package-private so the response parser in this package can fill them directly.
     */
    int sequenceNumber;
    byte[] messageData;
    byte[] checksum;
    /**
     * The response stays ERROR with no nack until a parser overwrites these defaults.
     */
    GTCommandResponseCode responseCode = GTCommandResponseCode.ERROR;
    GTNackError nackError = GTNackError.NONE;
    int rssiValue;
    int hopCount;

    /**
     * Empty constructor
     */
    GTResponse() {

    }

    /**
     * Returns the number of hops (or in other words the number of times a device has repeated this packet)
     *
     * @return int
     */
    public int getHopCount() {
        return hopCount;
    }

    /**
     * Returns the message data of the response
     *
     * @return byte[]
     */
    public byte[] getMessageData() {
        return messageData;
    }

    /**
     * Returns an enum that defines the NACK error type if it exists
     *
     * @return GTNackError
     */
    public GTNackError getNackError() {
        return nackError;
    }

    /**
     * Returns the response code for the command
     *
     * @return GTCommandResponseCode
     * @see GTCommandResponseCode
     */
    public GTCommandResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * Returns the rssi for the response
     *
     * @return int
     */
    public int getRssiValue() {
        return rssiValue;
    }

    /**
     * This returns the sequence number of the response
     *
     * @return int
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setHopCount(int hopCount) {
        this.hopCount = hopCount;
    }

    @Override
    public String toString() {

        // The sequence number is rendered as a single byte in hex.
        String sequenceNumberHexString = ByteUtils.bytesToHexString(EndianUtils.integerToBigEndianBytes(sequenceNumber, 1));
        String checksumHexString = ByteUtils.bytesToHexString(checksum);
        String messageDataHexString = messageData == null ? "NULL" : ByteUtils.bytesToHexString(messageData);
        String responseCodeString;

        // The default branch covers any constant added to GTCommandResponseCode later.
        switch (responseCode) {
            case POSITIVE:
                responseCodeString = "POSITIVE";
                break;
            case NEGATIVE:
                responseCodeString = "NEGATIVE";
                break;
            case ERROR:
                responseCodeString = "ERROR";
                break;
            case INVALID_DATA:
                responseCodeString = "INVALID_DATA";
                break;
            default:
                responseCodeString = "NONE";
                break;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.US, "Sequence Number: %s ", sequenceNumberHexString));
        builder.append(String.format(Locale.US, "Message Data %s ", messageDataHexString));
        builder.append(String.format(Locale.US, "ChecksumHex: %s ", checksumHexString));
        builder.append(String.format(Locale.US, "Response Code: %s ", responseCodeString));
        // Nack and hop count appear only when they differ from their defaults. RSSI is always
        // printed.
        if (nackError != GTNackError.NONE) {
            builder.append(String.format(Locale.US, "NACK Error: %s ", nackError.toString()));
        }

        if (hopCount != 0) {
            builder.append(String.format(Locale.US, "Hop Count: %d ", hopCount));
        }

        builder.append(String.format(Locale.US, "RSSI Value: %d ", rssiValue));

        return builder.toString();
    }

    /**
     * This enum is used to determine what the response to a command sent was
     */
    public enum GTCommandResponseCode {
        POSITIVE,
        NEGATIVE,
        ERROR,
        INVALID_DATA,
    }
}

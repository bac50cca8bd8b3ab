package com.taldera.sdk.responses;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic debugging data class that holds information about Faults
 *
 * @see DebuggingInfoData
 */
public final class BasicDebuggingInfoData extends DebuggingInfoData {

    private byte[] faultPc;
    private byte[] faultLr;
    private byte[] faultSp;
    private byte[] faultFlags;
    private byte[] r0Fault;
    private byte[] r1Fault;
    private byte[] r2Fault;
    private byte[] r3Fault;
    private byte[] rawData;

    /**
     * Initialize a version of BasicDebuggingInfoData from a flattened hex string
     *
     * @param dataAsHex A flattened hex string version of the debugging data
     */
    public BasicDebuggingInfoData(String dataAsHex) {
        byte[] dataAsByteArray = ByteUtils.hexStringToByteArray(dataAsHex);
        // The hex string is the raw fault bytes followed by an 8-byte timestamp, as written by
        // toFlattenedHexString(); 80 hex chars give 32 fault bytes plus the timestamp in bytes
        // 32-39. Fewer than 8 bytes makes copyOfRange throw IllegalArgumentException.
        rawData = Arrays.copyOfRange(dataAsByteArray, 0, dataAsByteArray.length - EndianUtils.LONG_BYTE_LEN);
        parseRegisters();
        // This must decode the same byte order that longToBigEndianBytes writes in
        // toFlattenedHexString(), or the timestamp changes on a round trip.
        recordedTimestamp = EndianUtils.bytesToLong(Arrays.copyOfRange(dataAsByteArray, dataAsByteArray.length - EndianUtils.LONG_BYTE_LEN, dataAsByteArray.length));
    }

    /**
     * Initialize a version of BasicDebuggingInfoData for the fault for the moment it is retrieved
     *
     * @param faultData The raw Fault data
     */
    public BasicDebuggingInfoData(byte[] faultData) {
        // The caller's array is kept, not copied, so later changes to it show up in
        // toFlattenedHexString() but not in the registers parsed below.
        rawData = faultData;
        parseRegisters();
        // The timestamp is the moment of parsing, in epoch milliseconds.
        recordedTimestamp = System.currentTimeMillis();
    }

    /**
     * The faults are a stream of 4 byte register values. Here we split the raw data into those values
     */
    private void parseRegisters() {
        // This reads eight 4-byte registers in a fixed order, 32 bytes in all; fewer bytes make
        // get() throw BufferUnderflowException. Bytes past 32 are not parsed but stay in rawData
        // and in the flattened string.
        ByteBuffer buffer = ByteBuffer.wrap(rawData);

        faultPc = new byte[4];
        buffer.get(faultPc);

        faultLr = new byte[4];
        buffer.get(faultLr);

        faultSp = new byte[4];
        buffer.get(faultSp);

        faultFlags = new byte[4];
        buffer.get(faultFlags);

        r0Fault = new byte[4];
        buffer.get(r0Fault);

        r1Fault = new byte[4];
        buffer.get(r1Fault);

        r2Fault = new byte[4];
        buffer.get(r2Fault);

        r3Fault = new byte[4];
        buffer.get(r3Fault);
    }

    /**
     * Creates a single flattened hex string of the raw fault data followed by the recorded timestamp.
     *
     * @return A flattened hex string of the fault data
     */
    public String toFlattenedHexString() {
        return ByteUtils.bytesToHexString(rawData) + ByteUtils.bytesToHexString(EndianUtils.longToBigEndianBytes(recordedTimestamp));
    }

    /**
     * Creates a JSON object representation of the fault data
     *
     * @return The JSON object which represents the same data as the byte array but is in an easy to use JSON format
     */
    public JSONObject toJSONObject() {
        JSONObject jsonDataItems = new JSONObject();
        try {
            jsonDataItems.put("PC", ByteUtils.bytesToHexString(faultPc));
            jsonDataItems.put("LR", ByteUtils.bytesToHexString(faultLr));
            jsonDataItems.put("SP", ByteUtils.bytesToHexString(faultSp));
            jsonDataItems.put("FLAGS", ByteUtils.bytesToHexString(faultFlags));
            jsonDataItems.put("R0", ByteUtils.bytesToHexString(r0Fault));
            jsonDataItems.put("R1", ByteUtils.bytesToHexString(r1Fault));
            jsonDataItems.put("R2", ByteUtils.bytesToHexString(r2Fault));
            jsonDataItems.put("R3", ByteUtils.bytesToHexString(r3Fault));
            jsonDataItems.put("RT", recordedTimestamp);
        } catch (JSONException e) {
            // On failure the object is returned holding only the keys put before the error.
            Logger.w(e);
        }

        return jsonDataItems;
    }

    @Override
    public String toString() {
        // The timestamp line uses the default locale and time zone.
        return String.format("Timestamp: %s\n", new Date(recordedTimestamp).toString()) +
                String.format("Fault PC: %s\n", ByteUtils.bytesToHexString(faultPc)) +
                String.format("Fault LR: %s\n", ByteUtils.bytesToHexString(faultLr)) +
                String.format("Fault SP: %s\n", ByteUtils.bytesToHexString(faultSp)) +
                String.format("Fault Flags: %s\n", ByteUtils.bytesToHexString(faultFlags)) +
                String.format("R0 Fault: %s\n", ByteUtils.bytesToHexString(r0Fault)) +
                String.format("R1 Fault: %s\n", ByteUtils.bytesToHexString(r1Fault)) +
                String.format("R2 Fault: %s\n", ByteUtils.bytesToHexString(r2Fault)) +
                String.format("R3 Fault: %s\n", ByteUtils.bytesToHexString(r3Fault));
    }
}

package com.taldera.sdk.responses;

import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BLE counter data packaged up as named counter values.
 */
public final class BluetoothDebugValues {

    /**
     * LinkedHashMap keeps the counters in the order they arrive, which is the order toString()
     * prints them.
     */
    private final Map<String, Integer> valuesByName = new LinkedHashMap<>();

    /**
     * Construct a {@link BluetoothDebugValues} with byte[] data received from the taldera.
     * @param data The BLE counter data
     */
    public BluetoothDebugValues(byte[] data) {

        // Null or empty data leaves the map empty. toString() then prints EMPTY, and every getter
        // throws NullPointerException when unboxing the missing value.
        if (data != null && data.length > 0) {

            ByteBuffer buffer = ByteBuffer.wrap(data);

            int index = 0;
            int unknownIndex = 1;

            String[] names = getCounterNames();

            // Each pass consumes 4 bytes, so a length that is not a multiple of 4 throws
            // BufferUnderflowException on the last partial value.
            while (buffer.position() != buffer.limit()) {

                byte[] intBytes = new byte[EndianUtils.INT_BYTE_LEN];
                buffer.get(intBytes);

                String name;

                // Values beyond the known names are still kept, as UNKNOWN 1, UNKNOWN 2 and so on.
                if (index < names.length) {
                    name = names[index];
                } else {
                    name = "UNKNOWN " + unknownIndex;
                    unknownIndex++;
                }

                valuesByName.put(name, EndianUtils.bytesToInteger(intBytes));

                index++;
            }
        }
    }

    /**
     * Get the counter names so the data we receive can be saved in a consistent way
     * @return A String array of various counter names
     */
    private String[] getCounterNames() {
        // A name's position in this array is its counter's position in the data; index 14, TRX RX
        // CTRL ERROR, is bytes 56-59.
        return new String[]{
                "BLE TX MSG",
                "BLE RX MSG",
                "MAIN TX BLE MSG",
                "MAIN RX BLE MSG",
                "Relay TX MSG",
                "Relay RX MSG",
                "Relay RX ReTx",
                "Relay RX AckTx",
                "Relay RX Main",
                "Relay RX Drop",
                "TRX TX MSG",
                "TRX TX BUSY",
                "TRX TX THERMAL ERROR",
                "TRX RX MSG",
                "TRX RX CTRL ERROR",
                "TRX RX DATA ERROR",
                "TRX RX FEC",
                "RELAY TX FF MSG",
                "RELAY RX FF MSG",
                "RELAY RX RTX FF MSG",
                "RELAY CRITICAL",
                "RX RF USB MSG"
        };
    }

    /**
     * The RX control packet dropped count
     * @return The number of RX control packets that were dropped
     */
    public int getDroppedControlPackets() {
        // This needs at least 15 values (60 bytes); with fewer, the key is absent and unboxing
        // null throws NullPointerException.
        return valuesByName.get("TRX RX CTRL ERROR");
    }

    /**
     * The RX data packet dropped count
     * @return The number of the RX data packets that were dropped
     */
    public int getDroppedDataPackets() {
        return valuesByName.get("TRX RX DATA ERROR");
    }

    /**
     * The FEC error count value
     * @return The number of FEC errors
     */
    public int getFECErrorCount() {
        return valuesByName.get("TRX RX FEC");
    }

    /**
     * The RX packets relayed
     * @return The count of the number of RX packets relayed
     */
    public int getRelayedRXPackets() {
        return valuesByName.get("Relay RX MSG");
    }

    /**
     * The TX packets relayed
     * @return The count of number of TX packets relayed
     */
    public int getRelayedTXPackets() {
        return valuesByName.get("Relay TX MSG");
    }

    /**
     * The BT Debug Information as a String
     * @return The BT debug information in the format of a string
     */
    @Override
    public String toString() {

        StringBuilder buffer = new StringBuilder();

        if (valuesByName.isEmpty()) {
            buffer.append("EMPTY");
        } else {
            for (String key : valuesByName.keySet()) {
                buffer.append(key);
                buffer.append(" : ");
                buffer.append(valuesByName.get(key).toString());
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }
}

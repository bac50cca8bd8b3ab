package com.taldera.sdk.responses;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class represents a single detailed debugging data response.
 * </p><p>
 * It can be used to parse the bytes received from the debug information response. It includes data ranging between
 * messages sent/received and relayed, thermal events, received signal strength indication (RSSI) values,
 * number of messages sent via BLE or TX/RX time in the frequencies (VHF/UHF) and more.
 * </p>
 */
public final class DetailedDebuggingInfoData extends DebuggingInfoData {

    /**
     * Battery cycle count
     */
    private short batteryCycles;

    /**
     * Uptime of the device
     */
    private short uptime;

    /**
     * Number of system thermal events
     */
    private short systemThermalEvents;

    /**
     * Average VHF signal strength
     */
    private byte avgRssiVhf;

    /**
     * Average UHF signal strength
     */
    private byte avgRssiUhf;

    /**
     * Average VHF reflected power
     */
    private byte avgReflectedPowerVhf;

    /**
     * Average UHF reflected power
     */
    private byte avgReflectedPowerUhf;

    /**
     * Backoffs hit due to channel being busy
     */
    private byte channelBusyBackoffs;

    /**
     * Backoffs hit due to thermal settings
     */
    private byte thermalBackoffs;

    /**
     * Average RSSI BLE strength
     */
    private byte avgRssiBle;

    /**
     * System duty cycle
     */
    private byte systemDutyCycle;

    /**
     * Latest count for messages sent
     */
    private byte messagesSentLastCount;

    /**
     * Latest count for messages received
     */
    private byte messagesReceivedLastCount;

    /**
     * Latest count for messages relayed
     */
    private byte messagesRelayedLastCount;

    /**
     * Latest count for messages rejected
     */
    private byte messagesRejectedLastCount;

    /**
     * Time since last boot
     */
    private short uptimeSinceLastBoot;

    /**
     * Number of messages originated by the taldera
     */
    private int messagesOriginated;

    /**
     * Number of messages received by the taldera
     */
    private int messagesReceived;

    /**
     * Number of messages relayed by the taldera
     */
    private int messagesRelayed;

    /**
     * Length of time the system spends transmitting at the VHF at 0.5 watt
     */
    private int txTimeVhfHalfWatt;

    /**
     * Length of time the system spends transmitting at the VHF at 1.0 watt
     */
    private int txTimeVhfOneWatt;

    /**
     * Length of time the system spends transmitting at the VHF at 2.0 watts
     */
    private int txTimeVhfTwoWatt;

    /**
     * Length of time the system spends transmitting at the VHF at 5.0 watts
     */
    private int txTimeVhfFiveWatt;

    /**
     * Length of time the system spends transmitting at the UHF at 0.5 watt
     */
    private int txTimeUhfHalfWatt;

    /**
     * Length of time the system spends transmitting at the UHF at 1.0 watt
     */
    private int txTimeUhfOneWatt;

    /**
     * Length of time the system spends transmitting at the UHF at 2.0 watts
     */
    private int txTimeUhfTwoWatt;

    /**
     * Length of time the system spends transmitting at the UHF at 5.0 watts
     */
    private int txTimeUhfFiveWatt;

    /**
     * Length of time the system spends receiving at the VHF
     */
    private int rxTimeVhf;

    /**
     * Length of time the system spends receiving at the UHF
     */
    private int rxTimeUhf;

    /**
     * Number of Bluetooth commands received
     */
    private int bleCommandReceived;

    /**
     * Number of Bluetooth messages sent
     */
    private int bleMessagesSent;

    /**
     * Number of Bluetooth messages that reported an error
     */
    private short bleMessageErrors;

    /**
     * This is a set of raw data that is ordered by the following (bit offset, bit length):
     * messagesOriginated; 0                        32
     * messagesReceived;   32                       32
     * messagesRelayed;    64                       32
     * txTimeVhfHalfWatt;  96                       32
     * txTimeVhfOneWatt;   128                      32
     * txTimeVhfTwoWatt;   160                      32
     * txTimeVhfFiveWatt;  192                      32
     * txTimeUhfHalfWatt;  224                      32
     * txTimeUhfOneWatt;   256                      32
     * txTimeUhfTwoWatt;   288                      32
     * txTimeUhfFiveWatt;  320                      32
     * rxTimeVhf;          352                      32
     * rxTimeUhf;          384                      32
     * bleCmdsReceived;    416                      32
     * bleMessagesSent;    448                      32
     * bleMessageErrors;   480                      16
     * batteryCycles;      496                      16
     * uptime;             512                      16
     * systemThermalEvt;   528                      16
     * <p>
     * 544 total bits = 68 bytes
     * Note that values are transmitted in MSB order.
     */
    private byte[] countersData;

    /**
     * The status data that comes from the serialized data
     * <p>
     * The data is ordered in the following manner:
     * averageRssiVhf;            0     8 bits
     * averageRssiUhf;            8     8 bits
     * averageReflectedPowerVhf;  16    8 bits
     * averageReflectedPowerUhf;  24    8 bits
     * channelBusyBackoffs;       32    8 bits
     * thermalBackoffs;           40    8 bits
     * averageRssiBle;            48    8 bits
     * systemDutyCycle;           56    8 bits
     * messagesSentLastCount;     64    8 bits
     * messagesReceivedLastCount; 72    8 bits
     * messagesRelayedLastCount;  80    8 bits
     * messagesRejectedLastCount; 88    8 bits
     * uptimeSinceLastBoot;       96    16 bits
     * <p>
     * 112 bits total = 14 bytes
     */
    private byte[] statusData;

    /**
     * Instantiate a new DetailedDebuggingInfoData from the flattened hex string version of the debugging information response.
     * <p>
     * A flattened hex string of the raw data is broken down into its 2 composite pieces, {@link #countersData} and {@link #statusData},
     * followed by the recorded timestamp.
     * </p>
     *
     * @param dataAsHex The flattened hex string raw data
     * @see #DetailedDebuggingInfoData(byte[], byte[])
     * @see #toFlattenedHexString()
     */
    public DetailedDebuggingInfoData(String dataAsHex) {
        // The flattened form is counters, then status, then an 8-byte timestamp, as written by
        // toFlattenedHexString(). The normal size is 68 + 14 + 8 = 90 bytes, or 180 hex chars.
        byte[] compositeData = ByteUtils.hexStringToByteArray(dataAsHex);
        // This drops the trailing timestamp; with 90 bytes it keeps bytes 0-81. Fewer than 8 bytes
        // makes copyOfRange throw IllegalArgumentException.
        byte[] dataStartByteArray = Arrays.copyOfRange(compositeData, 0, compositeData.length - EndianUtils.LONG_BYTE_LEN);

        // the status data is the 14 bytes read by parseStatus()
        countersData = Arrays.copyOfRange(dataStartByteArray, 0, dataStartByteArray.length - 14);
        // Everything before the last 14 bytes becomes counters; with 82 bytes that is counters
        // 0-67 and status 68-81. Fewer than 22 bytes in total throws IllegalArgumentException.
        statusData = Arrays.copyOfRange(dataStartByteArray, dataStartByteArray.length - 14, dataStartByteArray.length);

        // Counters must hold at least 68 bytes or parseCounters() throws BufferUnderflowException.
        // Extra counter bytes are not parsed but are kept for flattening.
        parseCounters();
        parseStatus();

        // This must decode the byte order longToBigEndianBytes writes in toFlattenedHexString(),
        // or recorded times change on a round trip.
        recordedTimestamp = EndianUtils.bytesToLong(Arrays.copyOfRange(compositeData, compositeData.length - EndianUtils.LONG_BYTE_LEN, compositeData.length));
    }

    /**
     * Constructor that initializes {@link DetailedDebuggingInfoData} with the raw bytes from the response.
     *
     * @param countersData The counter data from the taldera.
     * @param statusData   The status data from the taldera.
     * @see #DetailedDebuggingInfoData(String)
     */
    public DetailedDebuggingInfoData(byte[] countersData, byte[] statusData) {
        // Both arrays are kept by reference, not copied, so later changes by the caller alter
        // toFlattenedHexString() but not the parsed fields. countersData needs at least 68 bytes
        // and statusData at least 14.
        this.countersData = countersData;
        this.statusData = statusData;

        parseCounters();
        parseStatus();

        // The timestamp is the moment of parsing, in epoch milliseconds.
        recordedTimestamp = System.currentTimeMillis();
    }

    /**
     * The processing and formatting for {@link #countersData}
     */
    private void parseCounters() {
        // The reads must follow the countersData layout exactly: fifteen 4-byte ints (bytes 0-59),
        // then four 2-byte shorts (bytes 60-67). Reordering or removing a read shifts every later
        // field.
        ByteBuffer buffer = ByteBuffer.wrap(countersData);
        // Big-endian matches the MSB order noted on countersData. It is also ByteBuffer's default,
        // so removing this line changes nothing, but any other order would.
        buffer.order(ByteOrder.BIG_ENDIAN);

        // getInt() is signed, so a counter of 0x80000000 or more comes back negative; FF FF FF FF
        // reads as -1.
        messagesOriginated = buffer.getInt();
        messagesReceived = buffer.getInt();
        messagesRelayed = buffer.getInt();
        txTimeVhfHalfWatt = buffer.getInt();
        txTimeVhfOneWatt = buffer.getInt();
        txTimeVhfTwoWatt = buffer.getInt();
        txTimeVhfFiveWatt = buffer.getInt();
        txTimeUhfHalfWatt = buffer.getInt();
        txTimeUhfOneWatt = buffer.getInt();
        txTimeUhfTwoWatt = buffer.getInt();
        txTimeUhfFiveWatt = buffer.getInt();
        rxTimeVhf = buffer.getInt();
        rxTimeUhf = buffer.getInt();
        bleCommandReceived = buffer.getInt();
        bleMessagesSent = buffer.getInt();
        // The shorts are signed too: 0x8000 to 0xFFFF read as -32768 to -1, so counts above 32767
        // appear negative.
        bleMessageErrors = buffer.getShort();
        batteryCycles = buffer.getShort();
        uptime = buffer.getShort();
        systemThermalEvents = buffer.getShort();
    }

    /**
     * The processing and formatting for {@link #statusData}
     */
    private void parseStatus() {
        // Status layout is twelve single bytes (0-11) and then a 2-byte uptimeSinceLastBoot
        // (12-13). Fewer than 14 bytes throws BufferUnderflowException, and extra bytes are
        // ignored here but kept in statusData. Each get() is signed, so 0xC8 reads as -56.
        ByteBuffer buffer = ByteBuffer.wrap(statusData);
        // Byte order only affects the final getShort(); the single-byte reads do not depend on it.
        buffer.order(ByteOrder.BIG_ENDIAN);

        // get all of the statistic data here
        avgRssiVhf = buffer.get();
        avgRssiUhf = buffer.get();
        avgReflectedPowerVhf = buffer.get();
        avgReflectedPowerUhf = buffer.get();
        channelBusyBackoffs = buffer.get();
        thermalBackoffs = buffer.get();
        avgRssiBle = buffer.get();
        systemDutyCycle = buffer.get();

        messagesSentLastCount = buffer.get();
        messagesReceivedLastCount = buffer.get();
        messagesRelayedLastCount = buffer.get();
        messagesRejectedLastCount = buffer.get();

        // Bytes 12-13, big-endian and signed, so values above 32767 read negative.
        uptimeSinceLastBoot = buffer.getShort();
    }

    /**
     * Getter method for the root device's average UHF reflected power.
     *
     * @return The root device's average UHF reflected power value
     */
    public byte getAvgReflectedPowerUhf() {
        // The status getters return the raw signed byte; callers wanting 0-255 must mask with
        // 0xFF.
        return avgReflectedPowerUhf;
    }

    /**
     * Getter method for the root device's average VHF reflected power.
     *
     * @return The root device's average VHF reflected power value
     */
    public byte getAvgReflectedPowerVhf() {
        return avgReflectedPowerVhf;
    }

    /**
     * Getter method for the average BLE signal strength
     *
     * @return The average BLE received signal strength indication value
     */
    public byte getAvgRssiBle() {
        return avgRssiBle;
    }

    /**
     * Getter method for the root device's average UHF received signal strength indication (RSSI) value
     *
     * @return The root device's average UHF RSSI value
     */
    public byte getAvgRssiUhf() {
        return avgRssiUhf;
    }

    /**
     * Getter method for the root device's average VHF received signal strength indication (RSSI) value
     *
     * @return The root device's average VHF RSSI value
     */
    public byte getAvgRssiVhf() {
        return avgRssiVhf;
    }

    /**
     * Counter bytes 62-63, as a signed short.
     */
    public short getBatteryCycles() {
        return batteryCycles;
    }

    /**
     * Getter method for the total number of Bluetooth commands received.
     *
     * @return The total number of Bluetooth commands received
     */
    public int getBleCommandReceived() {
        return bleCommandReceived;
    }

    /**
     * Getter method for the total number of Bluetooth messages that reported an error.
     *
     * @return The total number of Bluetooth message errors
     */
    public short getBleMessageErrors() {
        return bleMessageErrors;
    }

    /**
     * Getter method for the total number of Bluetooth messages that have been sent.
     *
     * @return The total number of Bluetooth messages sent
     */
    public int getBleMessagesSent() {
        return bleMessagesSent;
    }

    /**
     * Getter method for the number of backoffs hit due to the channel being busy
     *
     * @return The channel busy backoff count
     */
    public byte getChannelBusyBackoffs() {
        return channelBusyBackoffs;
    }

    /**
     * Getter method for the total number of messages that originated from the root device
     *
     * @return The total number of messages originated from the TaldeRa
     */
    public int getMessagesOriginated() {
        return messagesOriginated;
    }

    /**
     * Counter bytes 4-7, as a signed int.
     */
    public int getMessagesReceived() {
        return messagesReceived;
    }

    /**
     * Status byte 9, signed.
     */
    public byte getMessagesReceivedLastCount() {
        return messagesReceivedLastCount;
    }

    /**
     * Status byte 11, signed.
     */
    public byte getMessagesRejectedLastCount() {
        return messagesRejectedLastCount;
    }

    /**
     * Counter bytes 8-11, as a signed int.
     */
    public int getMessagesRelayed() {
        return messagesRelayed;
    }

    /**
     * Status byte 10, signed.
     */
    public byte getMessagesRelayedLastCount() {
        return messagesRelayedLastCount;
    }

    /**
     * Status byte 8, signed.
     */
    public byte getMessagesSentLastCount() {
        return messagesSentLastCount;
    }

    /**
     * Getter method for the total amount of time the system has spent receiving at UHF
     *
     * @return The total amount of time the system has spent receiving at UHF
     */
    public int getRxTimeUhf() {
        return rxTimeUhf;
    }

    /**
     * Getter method for the total amount of time the system has spent receiving at VHF
     *
     * @return The total amount of time the system has spent receiving at VHF
     */
    public int getRxTimeVhf() {
        return rxTimeVhf;
    }

    /**
     * Status byte 7, signed, so a raw value above 127 reads negative.
     */
    public byte getSystemDutyCycle() {
        return systemDutyCycle;
    }

    /**
     * Counter bytes 66-67, as a signed short.
     */
    public short getSystemThermalEvents() {
        return systemThermalEvents;
    }

    /**
     * Status byte 5, signed.
     */
    public byte getThermalBackoffs() {
        return thermalBackoffs;
    }

    /**
     * Getter method for the total amount of time the system has spent transmitting at broadcasts at 5.0 watts via UHF
     *
     * @return The total amount of time the system has spent transmitting at broadcasts at 5.0 watts via UHF
     */
    public int getTxTimeUhfFiveWatt() {
        return txTimeUhfFiveWatt;
    }

    /**
     * Getter method for the total amount of time the system has spent transmitting at broadcasts at 0.5 watts via UHF
     *
     * @return The total amount of time the system has spent transmitting at broadcasts at 0.5 watts via UHF
     */
    public int getTxTimeUhfHalfWatt() {
        return txTimeUhfHalfWatt;
    }

    /**
     * Getter method for the total amount of time the system has spent transmitting at broadcasts at 1.0 watts via UHF
     *
     * @return The total amount of time the system has spent transmitting at broadcasts at 1.0 watts via UHF
     */
    public int getTxTimeUhfOneWatt() {
        return txTimeUhfOneWatt;
    }

    /**
     * Getter method for the total amount of time the system has spent transmitting at broadcasts at 2.0 watts via UHF
     *
     * @return The total amount of time the system has spent transmitting at broadcasts at 2.0 watts via UHF
     */
    public int getTxTimeUhfTwoWatt() {
        return txTimeUhfTwoWatt;
    }

    /**
     * Getter method for the total amount of time the system has spent transmitting at broadcasts at 5.0 watts via VHF
     *
     * @return The total amount of time the system has spent transmitting at broadcasts at 5.0 watts via VHF
     */
    public int getTxTimeVhfFiveWatt() {
        return txTimeVhfFiveWatt;
    }

    /**
     * Getter method for the total amount of time the system has spent transmitting at broadcasts at 0.5 watts via VHF
     *
     * @return The total amount of time the system has spent transmitting at broadcasts at 0.5 watts via VHF
     */
    public int getTxTimeVhfHalfWatt() {
        return txTimeVhfHalfWatt;
    }

    /**
     * Getter method for the total amount of time the system has spent transmitting at broadcasts at 1.0 watts via VHF
     *
     * @return The total amount of time the system has spent transmitting at broadcasts at 1.0 watts via VHF
     */
    public int getTxTimeVhfOneWatt() {
        return txTimeVhfOneWatt;
    }

    /**
     * Getter method for the total amount of time the system has spent transmitting at broadcasts at 2.0 watts via VHF
     *
     * @return The total amount of time the system has spent transmitting at broadcasts at 2.0 watts via VHF
     */
    public int getTxTimeVhfTwoWatt() {
        return txTimeVhfTwoWatt;
    }

    /**
     * Counter bytes 64-65, as a signed short. This is a separate field from
     * getUptimeSinceLastBoot().
     */
    public short getUptime() {
        return uptime;
    }

    /**
     * Status bytes 12-13, as a signed short.
     */
    public short getUptimeSinceLastBoot() {
        return uptimeSinceLastBoot;
    }
    // End Getters

    /**
     * Creates a single flattened hex string of the counters data, the status data and the recorded timestamp.
     * It can be turned back into an object with {@link #DetailedDebuggingInfoData(String)}.
     *
     * @return The flattened string value for the debug data object, followed by the time stamp
     * @see DetailedDebuggingInfoData
     */
    public String toFlattenedHexString() {
        // The order here must match the String constructor: counters, status, timestamp. That
        // constructor splits off status as the last 14 bytes before the timestamp, so a statusData
        // of any other length does not round-trip.
        return ByteUtils.bytesToHexString(countersData) + ByteUtils.bytesToHexString(statusData)
                + ByteUtils.bytesToHexString(EndianUtils.longToBigEndianBytes(recordedTimestamp));
    }

    /**
     * Key value data of the debugging information, one key per parsed value plus the recorded timestamp.
     *
     * @return JSONObject containing the key value pair data
     */
    public JSONObject toJSONObject() {
        // Bytes and shorts are widened to int by put(), keeping their sign, so a status byte of
        // 0xC8 appears as -56.
        JSONObject result = new JSONObject();

        try {
            result.put("MSGS_ORIGINATED", messagesOriginated);
            result.put("MSGS_RECEIVED", messagesReceived);
            result.put("MSGS_RELAYED", messagesRelayed);
            result.put("TX_TIME_VHF_HALF_WATT", txTimeVhfHalfWatt);
            result.put("TX_TIME_VHF_ONE_WATT", txTimeVhfOneWatt);
            result.put("TX_TIME_VHF_TWO_WATT", txTimeVhfTwoWatt);
            result.put("TX_TIME_VHF_FIVE_WATT", txTimeVhfFiveWatt);
            result.put("TX_TIME_UHF_HALF_WATT", txTimeUhfHalfWatt);
            result.put("TX_TIME_UHF_ONE_WATT", txTimeUhfOneWatt);
            result.put("TX_TIME_UHF_TWO_WATT", txTimeUhfTwoWatt);
            result.put("TX_TIME_UHF_FIVE_WATT", txTimeUhfFiveWatt);
            result.put("RX_TIME_VHF", rxTimeVhf);
            result.put("RX_TIME_UHF", rxTimeUhf);
            result.put("BLE_CMDS_RECVD", bleCommandReceived);
            result.put("BLE_MESSAGES_SENT", bleMessagesSent);
            result.put("BLE_MESSAGE_ERRORS", bleMessageErrors);
            result.put("BATTERY_CYCLES", batteryCycles);
            result.put("UPTIME", uptime);
            result.put("SYSTEM_THERMAL_EVENTS", systemThermalEvents);
            result.put("AVG_RSSI_VHF", avgRssiVhf);
            result.put("AVG_RSSI_UHF", avgRssiUhf);
            result.put("AVG_REF_POW_VHF", avgReflectedPowerVhf);
            result.put("AVG_REF_POW_UHF", avgReflectedPowerUhf);
            result.put("CHANNEL_BUSY_BACKOFFS", channelBusyBackoffs);
            result.put("THERMAL_BACKOFFS", thermalBackoffs);
            result.put("AVG_RSSI_BLE", avgRssiBle);
            result.put("SYSTEM_DUTY_CYCLE", systemDutyCycle);
            result.put("MSGS_SENT_LAST_COUNT", messagesSentLastCount);
            result.put("MSGS_RCVD_LAST_COUNT", messagesReceivedLastCount);
            result.put("MSGS_RELAYED_LAST_COUNT", messagesRelayedLastCount);
            result.put("MSGS_REJECTED_LAST_COUNT", messagesRejectedLastCount);
            result.put("UPTIME_SINCE_LAST_BOOT", uptimeSinceLastBoot);
            result.put("RECORDED_TIMESTAMP", recordedTimestamp);
        } catch (JSONException e) {
            // On failure the object is returned holding only the keys put before the error.
            Logger.w(e);
        }
        return result;
    }

    @Override
    public String toString() {
        // The timestamp line uses the default locale and time zone, unlike the Locale.US number
        // lines. %d prints the values signed, as parsed.
        return String.format("Timestamp: %s\n", new Date(recordedTimestamp).toString())
                + String.format(Locale.US, "Messages Originated: %d\n", messagesOriginated)
                + String.format(Locale.US, "Messages Received: %d\n", messagesReceived)
                + String.format(Locale.US, "Messages Relayed: %d\n", messagesRelayed)
                + String.format(Locale.US, "TX Time VHF 0.5w: %d\n", txTimeVhfHalfWatt)
                + String.format(Locale.US, "TX Time VHF 1.0w: %d\n", txTimeVhfOneWatt)
                + String.format(Locale.US, "TX Time VHF 2.0w: %d\n", txTimeVhfTwoWatt)
                + String.format(Locale.US, "TX Time VHF 5.0w: %d\n", txTimeVhfFiveWatt)
                + String.format(Locale.US, "TX Time UHF 0.5w: %d\n", txTimeUhfHalfWatt)
                + String.format(Locale.US, "TX Time UHF 1.0w: %d\n", txTimeUhfOneWatt)
                + String.format(Locale.US, "TX Time UHF 2.0w: %d\n", txTimeUhfTwoWatt)
                + String.format(Locale.US, "TX Time UHF 5.0w: %d\n", txTimeUhfFiveWatt)
                + String.format(Locale.US, "RX Time VHF: %d\n", rxTimeVhf)
                + String.format(Locale.US, "RX Time UHF: %d\n", rxTimeUhf)
                + String.format(Locale.US, "BLE Commands Received: %d\n", bleCommandReceived)
                + String.format(Locale.US, "BLE Messages Sent: %d\n", bleMessagesSent)
                + String.format(Locale.US, "BLE Message Errors: %d\n", bleMessageErrors)
                + String.format(Locale.US, "Battery Cycles: %d\n", batteryCycles)
                + String.format(Locale.US, "Uptime: %d\n", uptime)
                + String.format(Locale.US, "System Thermal Events: %d\n", systemThermalEvents)
                + String.format(Locale.US, "Average Rssi VHF: %d\n", avgRssiVhf)
                + String.format(Locale.US, "Average Rssi UHF: %d\n", avgRssiUhf)
                + String.format(Locale.US, "Average Reflected Power VHF: %d\n", avgReflectedPowerVhf)
                + String.format(Locale.US, "Average Reflected Power UHF: %d\n", avgReflectedPowerUhf)
                + String.format(Locale.US, "Channel Busy Backoffs: %d\n", channelBusyBackoffs)
                + String.format(Locale.US, "Thermal Backoffs: %d\n", thermalBackoffs)
                + String.format(Locale.US, "Average Rssi BLE: %d\n", avgRssiBle)
                + String.format(Locale.US, "System Duty Cycle: %d\n", systemDutyCycle)
                + String.format(Locale.US, "Messages Sent Last Count: %d\n", messagesSentLastCount)
                + String.format(Locale.US, "Messages Received Last Count: %d\n", messagesReceivedLastCount)
                + String.format(Locale.US, "Messages Relayed Last Count: %d\n", messagesRelayedLastCount)
                + String.format(Locale.US, "Messages Rejected Last Count: %d\n", messagesRejectedLastCount)
                + String.format(Locale.US, "Uptime since last boot: %d\n", uptimeSinceLastBoot);
    }
}

/*
 * Decodes a system-info payload from a radio into typed fields at construction, choosing a layout
 * by payload size: 30 bytes use the extended layout, 28 bytes use the basic one, and any other
 * size only logs a warning and leaves every parsed field at its Java default. Both parsers read
 * fixed offsets through ByteUtils.safeSubData, which returns an empty array when a slice would
 * overrun, and most fields are set only when the slice has the expected length. Multi-byte values
 * are read big-endian. After construction the getters return stored fields, except battery
 * percentage and antenna quality, which are computed on each call from the stored raw values and
 * device type.
 */
package com.taldera.sdk.responses;

import com.taldera.sdk.data.AntennaQuality;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.firmware.GTFirmwareVersion;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.AntennaUtils;
import com.taldera.sdk.utils.BatteryLevelParser;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

public class SystemInfoResponseData
{
    private GTFirmwareVersion firmwareVersion;
    private GTLatchErrors latchErrors;
    private boolean flashStatus;
    /**
     * Holds a signed 16-bit value widened to long, so it ranges from -32768 to 32767.
     */
    private long paTemperature;
    private long siLabsTemperature;
    /**
     * Raw two-byte reading taken as unsigned, so 0 to 65535; it becomes a percentage only when
     * getBatteryLevelAsPercentage is called.
     */
    private long batteryLevel;
    /**
     * Set only by the extended layout; after a basic parse it stays 0.
     */
    private int reflectedPowerRatio;
    private double vswr;
    private String serialNumber;
    private int hardwareRevision;
    private boolean deviceCharging;
    private boolean ledEnabled;
    /**
     * Records when this object was built on the host, not a time reported by the device.
     */
    private final Date dateInfoCreated;
    /**
     * Picks the battery curve for the percentage and, in the basic layout, whether the charging,
     * hardware revision and LED bytes are read.
     */
    private final GTDeviceType deviceType;

    /**
     * data must not be null, since its length is read immediately.
     */
    public SystemInfoResponseData(GTDeviceType deviceType, byte[] data)
    {
        this.deviceType = deviceType;
        this.dateInfoCreated = new Date();

        // Length is the only layout signal, so a 29-byte payload, for example, is not parsed at
        // all.
        if (data.length == 30)
        {
            this.parseExtendedData(data);
        }
        else if (data.length == 28)
        {
            this.parseBasicData(data);
        }
        else
        {
            // Nothing is thrown here, so callers get an object whose latchErrors, firmwareVersion
            // and serialNumber are null and whose numeric and boolean fields are 0 or false.
            Logger.w("System info data was incorrect size. Could not parse!");
        }
    }

    /**
     * Parse the extended system data format.
     *
     * @param data System data from the radio.
     */
    private void parseExtendedData(byte[] data)
    {
        // Index 12 (1 byte): Flash Status
        this.flashStatus = EndianUtils.bytesToBoolean(ByteUtils.safeSubData(data, 12, EndianUtils.BOOL_BYTE_LEN));

        // Index 4 (2 bytes): PA Temperature
        byte[] temperatureData = ByteUtils.safeSubData(data, 4, EndianUtils.SHORT_BYTE_LEN);
        if (temperatureData.length == 2)
        {
            // The high byte is shifted left eight bits and ORed with the unsigned low byte, and
            // the short cast keeps 16 bits, so the sign comes from the high byte. Example: 0x00
            // 0x19 gives 25, while 0xFF 0xF6 gives -10, because (char) of 0xFF is 0xFFFF, shifting
            // gives 0xFFFF00, ORing gives 0xFFFFF6, and its low 16 bits 0xFFF6 read as -10.
            this.paTemperature = (short) ((temperatureData[1] & 0xFF) | (char) temperatureData[0] << 8);
        }

        // Index 6 (1 byte): Latch Errors as bits
        byte latchErrorByte = ByteUtils.safeSubData(data, 6, 1)[0];
        this.latchErrors = new GTLatchErrors(latchErrorByte);

        // Index 7 (3 bytes): Firmware Version Number: [Major, Minor, Revision]
        byte[] firmwareData = ByteUtils.safeSubData(data, 7, 3);
        if (firmwareData.length == 3)
        {
            // Each part is read as unsigned, so a byte 0xC8 gives 200 rather than -56.
            int major = EndianUtils.byteToInteger(firmwareData[0]);
            int minor = EndianUtils.byteToInteger(firmwareData[1]);
            int revision = EndianUtils.byteToInteger(firmwareData[2]);
            this.firmwareVersion = new GTFirmwareVersion(major, minor, revision);
        }

        // Index 10 (2 bytes): Si Labs Temperature
        byte[] labsTemperatureData = ByteUtils.safeSubData(data, 10, EndianUtils.SHORT_BYTE_LEN);
        if (labsTemperatureData.length == 2)
        {
            this.siLabsTemperature = (short) ((labsTemperatureData[1] & 0xFF) | (char) labsTemperatureData[0] << 8);
        }

        // Index 2 (2 bytes): Battery Level as a Number
        byte[] batteryLevelData = ByteUtils.safeSubData(data, 2, EndianUtils.SHORT_BYTE_LEN);
        if (batteryLevelData.length == 2)
        {
            // bytesToLong left-pads the two bytes with six zero bytes, so the value is unsigned
            // big-endian; 0x9C 0x40 gives 40000.
            this.batteryLevel = EndianUtils.bytesToLong(batteryLevelData);
        }

        // Index 12 (1 byte): Reflected Power Ratio
        byte[] reflectedPowerData = ByteUtils.safeSubData(data, 12, 1);
        if (reflectedPowerData.length == 1)
        {
            // One byte padded to four yields 0 to 255; getAntennaQuality reports 255 as UNKNOWN.
            this.reflectedPowerRatio = EndianUtils.bytesToInteger(reflectedPowerData);
            // VSWR is computed once here and stored; a ratio of 4 gives a reflection of 0.5 and a
            // VSWR of 3.0, and a ratio of 0 gives 0.
            this.vswr = AntennaUtils.reflectedPowerRatioToVSWR(this.reflectedPowerRatio);
        }

        // Index 13 (12 bytes): Serial number of the device as an ASCII string
        byte[] serialNumberData = ByteUtils.safeSubData(data, 13, 12);
        try
        {
            // Every byte of the slice becomes one character and nothing is trimmed; US-ASCII is a
            // charset every Java platform must support, so the catch below is not expected to run.
            this.serialNumber = new String(serialNumberData, "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.w(e);
        }

        // Index 25 (1 byte): Charging State (0 == Not Charging, otherwise Charging)
        this.deviceCharging = EndianUtils.bytesToBoolean(ByteUtils.safeSubData(data, 25, EndianUtils.BOOL_BYTE_LEN));

        // Index 26 (1 byte): Hardware Revision
        byte[] hardwareRevisionData = ByteUtils.safeSubData(data, 26, 1);
        if (hardwareRevisionData.length == 1)
        {
            this.hardwareRevision = hardwareRevisionData[0];
        }

        // Index 27 (1 byte): LED Enabled (0 == disabled, otherwise enabled)
        this.ledEnabled = EndianUtils.bytesToBoolean(ByteUtils.safeSubData(data, 27, EndianUtils.BOOL_BYTE_LEN));
    }

    /**
     * Parse the basic system data format.
     *
     * @param data System data from the radio.
     */
    private void parseBasicData(byte[] data)
    {
        // Index 12 (1 byte): Flash Status, true only if the byte is 0x01
        this.flashStatus = ByteUtils.containsSameData(ByteUtils.safeSubData(data, 12, 1), ByteUtils.hexStringToByteArray("01"));

        // Index 4 (2 Bytes): PA Temperature
        byte[] temperatureData = ByteUtils.safeSubData(data, 4, EndianUtils.SHORT_BYTE_LEN);
        if (temperatureData.length == 2)
        {
            // Same big-endian signed decoding as in the extended layout.
            this.paTemperature = (short) ((temperatureData[1] & 0xFF) | (char) temperatureData[0] << 8);
        }

        // Index 6 (1 Byte): Latch Errors
        byte latchErrorByte = ByteUtils.safeSubData(data, 6, 1)[0];
        // A 28-byte payload always covers offset 6, so indexing [0] cannot fail here either.
        this.latchErrors = new GTLatchErrors(latchErrorByte);

        // Index 7 (3 Bytes): FirmwareVersion - [Major, Minor, Revision]
        byte[] firmwareData = ByteUtils.safeSubData(data, 7, 3);
        if (firmwareData.length == 3)
        {
            int major = EndianUtils.byteToInteger(firmwareData[0]);
            int minor = EndianUtils.byteToInteger(firmwareData[1]);
            int revision = EndianUtils.byteToInteger(firmwareData[2]);
            this.firmwareVersion = new GTFirmwareVersion(major, minor, revision);
        }

        // Index 10 (2 Byte): SiLabs Temperature
        byte[] labsTemperatureData = ByteUtils.safeSubData(data, 10, EndianUtils.SHORT_BYTE_LEN);
        if (labsTemperatureData.length == 2)
        {
            this.siLabsTemperature = (short) ((labsTemperatureData[1] & 0xFF) | (char) labsTemperatureData[0] << 8);
        }

        // Index 2 (2 Bytes): Battery Level as a Number
        byte[] batteryLevelData = ByteUtils.safeSubData(data, 2, EndianUtils.SHORT_BYTE_LEN);
        if (batteryLevelData.length == 2)
        {
            this.batteryLevel = EndianUtils.bytesToLong(batteryLevelData);
        }

        // Index 13 (10 Bytes): Serial number of device as an ASCII String
        byte[] serialNumberData = ByteUtils.safeSubData(data, 13, 10);
        try
        {
            // The basic layout carries a 10-byte serial number, two bytes shorter than the
            // extended one.
            this.serialNumber = new String(serialNumberData, "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.w(e);
        }

        //Only available in Mesh
        if (this.deviceType == GTDeviceType.MESH)
        {
            // Index 23 (1 Byte): Charging State (0 == Not Charging, otherwise Charging)
            this.deviceCharging = EndianUtils.bytesToBoolean(ByteUtils.safeSubData(data, 23, EndianUtils.BOOL_BYTE_LEN));

            // Index 24 (1 Byte): Hardware Revision
            byte[] hardwareRevisionData = ByteUtils.safeSubData(data, 24, 1);
            if (hardwareRevisionData.length == 1)
            {
                this.hardwareRevision = hardwareRevisionData[0];
            }

            // Index 25 (1 Byte): LED Enabled (0 == disabled, otherwise enabled)
            this.ledEnabled = EndianUtils.bytesToBoolean(ByteUtils.safeSubData(data, 25, EndianUtils.BOOL_BYTE_LEN));
        }
    }

    /**
     * A basic parse leaves reflectedPowerRatio at 0, which maps to BAD.
     */
    public AntennaQuality getAntennaQuality()
    {
        return AntennaUtils.reflectedPowerRatioToAntennaQuality(this.reflectedPowerRatio);
    }

    public double getVSWR()
    {
        return this.vswr;
    }

    /**
     * Returns the raw unsigned reading, not a percentage.
     */
    public long getBatteryLevel()
    {
        return this.batteryLevel;
    }

    public int getBatteryLevelAsPercentage()
    {
        // Recomputed on each call by walking the device type's curve; the long is widened to
        // double for the lookup.
        return BatteryLevelParser.batteryLevelAsPercentage(this.deviceType, this.batteryLevel);
    }

    /**
     * Null if the payload size matched neither layout.
     */
    public String getTaldeRaSerialNumber()
    {
        return this.serialNumber;
    }

    public GTFirmwareVersion getFirmwareVersion()
    {
        return this.firmwareVersion;
    }

    /**
     * After a basic parse on a non-MESH device this is false, since the charging byte is not read
     * for those types.
     */
    public boolean isDeviceCharging()
    {
        return this.deviceCharging;
    }

    public GTLatchErrors getLatchErrors()
    {
        return this.latchErrors;
    }

    public Date getDateInfoCreated()
    {
        // Returns the same Date instance on every call, so changes a caller makes to it show up
        // here.
        return this.dateInfoCreated;
    }

    public boolean isLedEnabled()
    {
        return this.ledEnabled;
    }

    @Override
    public String toString()
    {
        // NONE stands in for a null latchErrors, which occurs only when the payload size matched
        // neither layout.
        String latchErrorsString = "NONE";
        if (this.latchErrors != null)
        {
            latchErrorsString = this.latchErrors.toString();
        }

        String firmwareVersionString = "NONE";
        if (this.firmwareVersion != null)
        {
            firmwareVersionString = this.firmwareVersion.toString();
        }

        // Locale.US keeps number formatting the same whatever the device locale; the BATTERY LEVEL
        // line prints the computed percentage, not the raw value from getBatteryLevel.
        return String.format(Locale.US,
                "BATTERY LEVEL: %d\n" +
                "IS DEVICE CHARGING: %b\n" +
                "PA TEMP: %d\n" +
                "LATCH ERRORS - %s\n" +
                "SI LABS TEMP: %d\n" +
                "FLASH STATUS: %b\n" +
                "REFLECTED POWER RATIO: %s\n" +
                "SERIAL NUMBER: %s\n" +
                "FIRMWARE VERSION: %s\n" +
                "HARDWARE REVISION: %d\n" +
                "IS LED ENABLED: %b" +
                "",
                getBatteryLevelAsPercentage(),
                this.deviceCharging,
                this.paTemperature,
                latchErrorsString,
                this.siLabsTemperature,
                this.flashStatus,
                this.reflectedPowerRatio,
                this.serialNumber,
                firmwareVersionString,
                this.hardwareRevision,
                this.ledEnabled);
    }
}

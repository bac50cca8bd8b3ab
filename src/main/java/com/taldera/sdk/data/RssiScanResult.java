package com.taldera.sdk.data;

import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A class that represents values that are intrinsic to the radio band that is being scanned.
 */
public final class RssiScanResult
{
    /**
     * On the wire the band byte starts at 1. After subtracting this offset, 1 maps to VHF and 2 to
     * UHF.
     */
    public static final int BAND_VALUE_OFFSET = 1;
    /**
     * Band limits in kHz. For example, VHF spans 142000 to 175000 kHz, which is 142 to 175 MHz.
     */
    public static final int VHF_BAND_MIN_kHZ = 142000;
    public static final int VHF_BAND_MAX_kHZ = 175000;
    public static final int UHF_BAND_MIN_kHZ = 445000;
    public static final int UHF_BAND_MAX_kHZ = 480000;

    /**
     * The taldeRa radio band that is being scanned.
     */
    private ScanBand scanBand;

    /**
     * The frequency slot width (span) at which RSSI values are read.
     */
    private ScanWidth scanWidth;

    /**
     * This is the array of RSSI scan data that is representing the samples for the given {@link #scanBand}.
     */
    private short[] rssiValues;

    /**
     * This is the time that the respective RSSI data was recorded.
     */
    private long timestampMillis;

    /**
     * RSSI scan result constructor.
     *
     * @param rssiTlv the TLV that contains the RSSI scan data.
     */
    RssiScanResult(TLVSection rssiTlv)
    {
        ByteBuffer buffer = ByteBuffer.wrap(rssiTlv.getValue());
        // The timestamp is taken at parse time, not read from the TLV.
        timestampMillis = System.currentTimeMillis();

        // Parse the band and subtract the band value offset; unknown values map to the first entry
        int scanBandIndex = readIndex(buffer) - BAND_VALUE_OFFSET;
        ScanBand[] scanBands = ScanBand.values();
        // A band byte of 0, a missing byte, or a value past UHF all yield VHF.
        scanBand = (scanBandIndex >= 0 && scanBandIndex < scanBands.length) ? scanBands[scanBandIndex] : scanBands[0];

        int scanWidthIndex = readIndex(buffer);
        ScanWidth[] scanWidths = ScanWidth.values();
        // Only one width exists, so any width byte yields the 250 kHz width.
        scanWidth = (scanWidthIndex >= 0 && scanWidthIndex < scanWidths.length) ? scanWidths[scanWidthIndex] : scanWidths[0];

        // Store rest of the TLV buffer as respective sample RSSI values
        int index = 0;
        // Each byte after the two index bytes becomes one sample; for example, a 10-byte value
        // yields 8 samples. Bytes are sign-extended, so samples range from -128 to 127.
        rssiValues = new short[buffer.remaining()];
        while (buffer.hasRemaining())
        {
            rssiValues[index] = buffer.get();
            index++;
        }
    }

    private static int readIndex(ByteBuffer buffer)
    {
        // Returns -1 when the buffer is exhausted. The bounds checks above then map that to the
        // first enum entry.
        return buffer.hasRemaining() ? EndianUtils.byteToInteger(buffer.get()) : -1;
    }

    /**
     * Returns the max frequency in the band that this result represents.
     *
     * @return The corresponding max frequency in kHz.
     */
    public int getMaxBandKhz()
    {
        // Any band other than UHF reports the VHF limits.
        return this.scanBand == ScanBand.UHF ? UHF_BAND_MAX_kHZ : VHF_BAND_MAX_kHZ;
    }

    /**
     * Returns the min frequency in the band that this result represents.
     *
     * @return The corresponding min frequency in kHz.
     */
    public int getMinBandKhz()
    {
        return this.scanBand == ScanBand.UHF ? UHF_BAND_MIN_kHZ : VHF_BAND_MIN_kHZ;
    }

    /**
     * Returns a time stamp of when this result was recorded.
     *
     * @return The timestamp of when the result was recorded in ms.
     */
    public long getResultRecordedTimestamp()
    {
        return this.timestampMillis;
    }

    /**
     * Returns an array of RSSI values for the given samples in this result.
     *
     * @return An array of RSSI values for the given samples in this result..
     */
    public short[] getRssiValues()
    {
        // Returns the internal array itself, so changes made by the caller show up in this object.
        return this.rssiValues;
    }

    /**
     * The taldeRa frequency band that is being scanned.
     *
     * @return The {@link ScanBand} of this result.
     */
    public ScanBand getScanBand()
    {
        return this.scanBand;
    }

    /**
     * The frequency slot width (span) at which RSSI values are read.
     *
     * @return The values within the {@link ScanWidth}
     */
    public ScanWidth getScanWidth()
    {
        return this.scanWidth;
    }

    @Override
    public String toString()
    {
        StringBuilder readableResult = new StringBuilder();
        readableResult.append(String.format("ScanBand: %s ", this.scanBand.toString()));
        readableResult.append(String.format("ScanWidth: %s ", this.scanWidth.toString()));
        readableResult.append(String.format(Locale.US, "Timestamp: %d \n", this.timestampMillis));
        // Loop through and print all RSSI values
        for (short rssi : this.rssiValues)
        {
            readableResult.append(String.format(Locale.US, "RssiValue: %d\n", rssi));
        }

        return readableResult.toString();
    }

    /**
     * The {@link ScanBand} represents the radio band that is being scanned.
     */
    public enum ScanBand
    {
        VHF, // Very High Frequency
        UHF, // Ultra High Frequency
    }

    /**
     * This is the frequency slot width (span) at which RSSI values will be read.
     */
    public enum ScanWidth
    {
        /**
         * This represents a scan width of 250kHz.
         */
        TWO_HUNDRED_FIFTY_kHZ
    }
}

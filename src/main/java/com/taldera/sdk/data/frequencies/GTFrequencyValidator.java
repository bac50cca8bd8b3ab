package com.taldera.sdk.data.frequencies;

import com.taldera.sdk.data.DataRateMask;
import com.taldera.sdk.data.RssiScanResult;
import com.taldera.sdk.exceptions.GTInvalidFrequencyChannelException;

import java.util.List;
import java.util.Locale;

/**
 * Checks frequencies and channel selections before they are sent to a device. The selection
 * checks return the problem found, or null when the selection is valid.
 */
public final class GTFrequencyValidator {

    private GTFrequencyValidator() {
    }

    /**
     * @return true if the frequency lies in the VHF or UHF band the radios use
     */
    public static boolean isValidFrequency(int frequencyHz) {
        int frequencyKhz = frequencyHz / 1000;
        return (frequencyKhz >= RssiScanResult.VHF_BAND_MIN_kHZ && frequencyKhz <= RssiScanResult.VHF_BAND_MAX_kHZ)
                || (frequencyKhz >= RssiScanResult.UHF_BAND_MIN_kHZ && frequencyKhz <= RssiScanResult.UHF_BAND_MAX_kHZ);
    }

    /**
     * A PRO selection is valid for the mesh, and its channels are at least the mask's bandwidth
     * apart.
     */
    public static GTInvalidFrequencyChannelException isValidFrequencySelectionForPro(List<GTFrequencyChannel> channels, DataRateMask dataRateMask) {
        GTInvalidFrequencyChannelException exception = isValidFrequencySelectionForMesh(channels);
        if (exception != null) {
            return exception;
        }
        for (int i = 0; i < channels.size(); i++) {
            for (int j = i + 1; j < channels.size(); j++) {
                if (Math.abs(channels.get(i).getFrequencyHz() - channels.get(j).getFrequencyHz()) < dataRateMask.getBandwidthHz()) {
                    return new GTInvalidFrequencyChannelException(String.format(Locale.US,
                            "Channels %dhz and %dhz are closer than the bandwidth of %dhz",
                            channels.get(i).getFrequencyHz(), channels.get(j).getFrequencyHz(), dataRateMask.getBandwidthHz()));
                }
            }
        }
        return null;
    }

    /**
     * A selection needs at least one channel, valid frequencies and a control channel.
     */
    public static GTInvalidFrequencyChannelException isValidFrequencySelectionForMesh(List<GTFrequencyChannel> channels) {
        if (channels == null || channels.isEmpty()) {
            return new GTInvalidFrequencyChannelException("No frequency channels selected");
        }
        boolean hasControlChannel = false;
        for (GTFrequencyChannel channel : channels) {
            if (!channel.isValid()) {
                return new GTInvalidFrequencyChannelException(String.format(Locale.US,
                        "Frequency %dhz is not considered to be a valid frequency", channel.getFrequencyHz()));
            }
            hasControlChannel |= channel.isControlChannel();
        }
        if (!hasControlChannel) {
            return new GTInvalidFrequencyChannelException("No control channel selected");
        }
        return null;
    }
}

/*
 * Decodes an RSSI scan reply made of a three-byte header (channel index, primary count, secondary
 * count) followed by three-byte entries of average, minimum and maximum, with all primary entries
 * before the secondary ones. toString prints the channel index, then every entry, numbering each
 * list from zero.
 */
package com.taldera.sdk.responses;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides RSSI scan information about the connected taldera.
 */
public final class RssiInfo {
    private int channelIndex;
    private List<RssiChannelValues> primaryChannelValues;
    private List<RssiChannelValues> secondaryChannelValues;

    public RssiInfo(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        channelIndex = buffer.get();
        byte primarySize = buffer.get();
        byte secondarySize = buffer.get();

        primaryChannelValues = new ArrayList<>(primarySize);
        for (int index = 0; index < primarySize; ++index) {
            // Masking with 0xFF reads each entry byte as unsigned 0 to 255, so raw 0xC8 becomes
            // 200 rather than -56 before the dBm conversion.
            int average = 0xFF & buffer.get();
            int min = 0xFF & buffer.get();
            int max = 0xFF & buffer.get();
            primaryChannelValues.add(new RssiChannelValues(average, min, max));

        }

        secondaryChannelValues = new ArrayList<>(secondarySize);

        // Secondary entries follow the primary ones directly, so the array must hold 3 + 3 ×
        // (primary + secondary) bytes, or get throws BufferUnderflowException.
        for (int index = 0; index < secondarySize; ++index) {
            int average = 0xFF & buffer.get();
            int min = 0xFF & buffer.get();
            int max = 0xFF & buffer.get();
            secondaryChannelValues.add(new RssiChannelValues(average, min, max));
        }
    }

    // Overrides

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format(Locale.US, "Channel Index: %d", channelIndex)).append("\n");

        for (int index = 0; index < primaryChannelValues.size(); index++) {
            RssiChannelValues values = primaryChannelValues.get(index);
            builder.append(String.format(Locale.US, "%d:", index)).append(values.toString()).append("\n");
        }

        for (int index = 0; index < secondaryChannelValues.size(); index++) {
            RssiChannelValues values = secondaryChannelValues.get(index);
            builder.append(String.format(Locale.US, "%d:", index)).append(values.toString()).append("\n");
        }

        return builder.toString();
    }

}

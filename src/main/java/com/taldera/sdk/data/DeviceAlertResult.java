/*
 * Decodes a device alert from two optional byte codes: a jam-detect code read as consecutive
 * channel and rssi byte pairs, and a back-pressure code whose first two bytes give level and
 * pacing. A null code leaves the channel list empty or the back-pressure values at 0. getPacing
 * reports pacing only while the level is positive, and toString renders both parts as text.
 */
package com.taldera.sdk.data;

import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DeviceAlertResult {

    private final List<JammedChannel> jammedChannels;
    private int backPressureLevel = 0;
    private int backPressurePacing = 0;

    DeviceAlertResult(byte[] jamDetectDebuggingCode, byte[] backPressureDebuggingCode) {

        jammedChannels = new ArrayList<JammedChannel>();

        if (jamDetectDebuggingCode != null) {
            jammedChannels.addAll(parseChannels(jamDetectDebuggingCode));
        }

        // A code shorter than two bytes is treated like null, and bytes past the second are
        // ignored.
        if (backPressureDebuggingCode != null &&
                backPressureDebuggingCode.length >= 2) {

            ByteBuffer byteBuffer = ByteBuffer.wrap(backPressureDebuggingCode);
            // Byte order has no effect here, since only single bytes are read.
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            backPressureLevel = EndianUtils.byteToInteger(byteBuffer.get());
            backPressurePacing = EndianUtils.byteToInteger(byteBuffer.get());
        }
    }

    //region Parsing Methods

    private static List<JammedChannel> parseChannels(byte[] jamDetectCode) {

        List<JammedChannel> result = new ArrayList<JammedChannel>(jamDetectCode.length / 2);

        ByteBuffer byteBuffer = ByteBuffer.wrap(jamDetectCode);

        // A trailing odd byte is skipped, so a 5-byte code yields 2 channels.
        while (byteBuffer.remaining() >= 2) {

            JammedChannel jammedChannel = new JammedChannel();
            jammedChannel.channel = EndianUtils.byteToInteger(byteBuffer.get());
            // The rssi byte is widened with its sign kept, so 0xC4 becomes -60, while the channel
            // goes through EndianUtils.
            jammedChannel.rssi = byteBuffer.get();

            result.add(jammedChannel);
        }

        return result;
    }
    //endregion

    //region Getters

    int getPacing() {

        // Level 0 with pacing 5 returns 0; level 2 with pacing 5 returns 5.
        return backPressureLevel > 0 ? backPressurePacing : 0;
    }

    //endregion

    //region Overrides

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();
        result.append("Jammed Channels");
        result.append("\n\n");

        for (JammedChannel channel : jammedChannels) {
            result.append(channel.toString());
            result.append("\n");
        }

        result.append("Back Pressure");
        result.append("\n");
        result.append(String.format(Locale.US, "Level: %d Pacing: %d", backPressureLevel, backPressurePacing));

        return result.toString();
    }
    //endregion

    private static class JammedChannel {

        int channel;
        int rssi;

        //region Overrides

        @Override
        public String toString() {

            return String.format(Locale.US, "Channel: %d Rssi: %d", channel, rssi);
        }
        //endregion
    }
}

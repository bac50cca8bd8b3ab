/*
 * Turns a command into the list of packets sent to the device. generatePackets has PacketFramer
 * encode the whole command into one framed byte array, then splitIntoPackets cuts that array by
 * the current MTU from GTMtuRequestHandler. USB commands are the exception and go out as a single
 * packet whatever their length.
 */
package com.taldera.sdk.data.packets;

import com.taldera.sdk.connection.GTMtuRequestHandler;
import com.taldera.sdk.data.GTCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Constructs GTPacket objects from command objects.
 */

public final class GTPacketBuilder {
    private GTPacketBuilder() {}

    private static GTPacket copyChunk(final byte[] data, final int offset, final int length) {
        final byte[] chunk = Arrays.copyOfRange(data, offset, offset + length);
        return new GTPacket(chunk);
    }

    private static ArrayList<GTPacket> splitIntoPackets(final GTCommand command, final byte[] allData) {
        final int mtu = GTMtuRequestHandler.getMtuRate();
        if (command.isUSBCommand()) {
            return new ArrayList<>(Collections.singleton(new GTPacket(allData)));
        }
        // With an MTU of 20 and 45 framed bytes this gives two full 20-byte chunks and leaves 5
        // for the tail packet; the MTU must be nonzero or the division throws.
        final int nFullChunks = allData.length / mtu;
        final ArrayList<GTPacket> packetList = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < nFullChunks; i++) {
            packetList.add(copyChunk(allData, count, mtu));
            count += mtu;
        }
        final int remainingData = allData.length - nFullChunks * mtu;
        // Skipped when the length is an exact multiple of the MTU, so no empty packet is added,
        // and empty data gives an empty list.
        if (remainingData > 0) {
            packetList.add(copyChunk(allData, count, remainingData));
        }
        return packetList;
    }

    /**
     * This generates the packets that we send to the taldeRa device
     *
     * @return The packet data list
     */
    public static ArrayList<GTPacket> generatePackets(final GTCommand command) {
        final byte[] allData = PacketFramer.encode(command);
        return splitIntoPackets(command, allData);
    }
}

package com.taldera.sdk.data.packets;

public final class PacketConstants {
    private PacketConstants() {}

    /**
     * These are hex strings, each turned into one byte when framing. 7E starts a USB frame and is
     * followed by a two-byte length.
     */
    public static final String gtUSBSTX = "7E";

     // This is the 'STX' for the bluetooth packet, signaling a start of data
    public static final String gtBluetoothCodeSTX = "02";

    // This is the 'ETX' for the bluetooth packet, signaling the end of data
    public static final String gtBluetoothCodeETX = "03";

    // This is the 'DLE' for the bluetooth packet, signaling an escaping character
    public static final String gtBluetoothCodeDLE = "10";


}

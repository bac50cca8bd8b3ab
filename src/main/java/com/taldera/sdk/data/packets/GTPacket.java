package com.taldera.sdk.data.packets;

import com.taldera.sdk.utils.ByteUtils;

/**
 * Data object for each packet finalized to be sent out to the taldeRa.
 */
public final class GTPacket {

    public byte[] data;
    /**
     * Starts false; nothing in this class sets it.
     */
    public boolean successfullySent;

    GTPacket(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Hex of the framed bytes, after CRC, escaping and frame markers.
        return ByteUtils.bytesToHexString(this.data);
    }
}

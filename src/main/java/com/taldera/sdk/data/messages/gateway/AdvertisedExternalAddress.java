package com.taldera.sdk.data.messages.gateway;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An external address advertised by a gateway
 */

public final class AdvertisedExternalAddress {

    private long externalGid;

    private String description;

    AdvertisedExternalAddress(final byte[] value) {
        final ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // The first 8 bytes are the gid, read big-endian. A value shorter than 8 bytes throws
        // BufferUnderflowException here.
        this.externalGid = buffer.getLong();
        String description = "";
        if (buffer.hasRemaining()) {
            byte[] descriptionData = new byte[buffer.remaining()];
            buffer.get(descriptionData);
            // Any bytes after the gid are the description, decoded with the platform default
            // charset.
            description = new String(descriptionData);
        }
        this.description = description;
    }

    /**
     * The description that follows the gid, empty if there is none
     *
     * @return A description as a string
     */
    public String getDescription() {
        return description;
    }

    /**
     * The advertised external gid
     *
     * @return The external gid
     */
    public long getExternalGid() {
        return externalGid;
    }
}

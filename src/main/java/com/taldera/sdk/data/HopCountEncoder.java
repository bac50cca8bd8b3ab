package com.taldera.sdk.data;

import com.taldera.sdk.utils.EndianUtils;

/**
 * Turns a hop count into the single byte sent on the wire.
 */
final class HopCountEncoder
{
    /**
     * Constant meaning that the encoded hop count will be a direct hop count
     */
    final static byte DIRECT_HOP_COUNT = 0;

    /**
     * Constant meaning that the encoded hop count should be considered for mesh ACK messages
     */
    final static byte MESH_ACK_HOP_COUNT = 1;

    /**
     * Mask applied to the encoded hop count to indicate a mesh ack message type
     */
    final static int MESH_ACK_HOP_COUNT_MASK = 0x80;

    /**
     * Since mesh hop counts have special encoding on the message, we must convert it first
     *
     * @param hopCount The hop count to encode/ convert
     * @param type     The type of hop count. Can be either {@link #MESH_ACK_HOP_COUNT} or {@link #DIRECT_HOP_COUNT}
     * @return The byte array representing the {@link Integer} encoded and converted hop count
     */
    static byte[] encodeHopCount(int hopCount, int type)
    {
        // A hop count of -1 is encoded as a single zero byte
        if (hopCount != -1)
        {
            // With an unknown type the value stays 0, so the result matches the -1 case.
            int encodedHopCount = 0;
            switch (type)
            {
                case DIRECT_HOP_COUNT:
                {
                    // Direct hop counts are offset by 0x80
                    encodedHopCount = hopCount + 0x80;
                    break;
                }
                case MESH_ACK_HOP_COUNT:
                {
                    // The count goes in bits 4-6 with bit 7 set. For example, 3 gives 0x30 | 0x80
                    // = 0xB0. Only counts 0-7 stay clear of the mask bit.
                    encodedHopCount = hopCount << 4 | MESH_ACK_HOP_COUNT_MASK;
                    break;
                }
                default:
                {
                }
            }

            // Only the low byte is kept.
            return EndianUtils.integerToBigEndianBytes(encodedHopCount, 1);
        }

        return new byte[]{0};
    }
}

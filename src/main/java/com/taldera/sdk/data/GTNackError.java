package com.taldera.sdk.data;

/**
 * Enum used to determine the errors for Nack messages
 *
 *
 */
public enum GTNackError {

    /**
     * Values are the device's nack codes and are not contiguous.
     */
    NONE(0),
    TTL_MISSING(1),
    MORSE_MISSING(2),
    FW_RX_MESH_MISSING(3),
    MSH_HDR_MISSING(4),
    MSG_PAYLOAD_MISSING(5),
    ENCRYPTION_HEADER_MISSING(6),
    MESSAGE_OVERRUN(7),
    TRANSMIT_DISABLED(21),
    INVALID_OPERATION_MODE(22),
    TEMP_THRESHOLD_BACKOFF(31),
    MAC_BUSY_CHANNEL_BACKOFF(32);

    private int value;

    GTNackError(int inputValue) {
        value = inputValue;
    }

    /**
     * Converts nack error code to proper enum value
     *
     * @param nackErrorConstant - The error from the device
     * @return GTNackError
     */
    static GTNackError fromValue(int nackErrorConstant) {

        // An unknown code maps to NONE, which makes it look the same as no error.
        for (GTNackError errorValue : GTNackError.values()) {
            if (errorValue.value == nackErrorConstant) {
                return errorValue;
            }
        }

        return NONE;
    }
}

package com.taldera.sdk.data;

/**
 * Enum that represents the BerModes we can transition to
 */
public enum BerMode {
    /**
     * The BER test states a device can be moved to.
     */
    RESET,
    TX,
    RX
}

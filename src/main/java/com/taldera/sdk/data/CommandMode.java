package com.taldera.sdk.data;

/**
 * Connection over which a command is sent
 */
public enum CommandMode {
    /**
     * Only BLUETOOTH commands carry a sequence byte in GTCommand.toData().
     */
    USB,
    BLUETOOTH
}

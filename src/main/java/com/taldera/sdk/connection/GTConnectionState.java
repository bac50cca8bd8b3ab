package com.taldera.sdk.connection;

/**
 * Contains the possible connection states
 */
public enum GTConnectionState {
    /**
     * TaldeRa is disconnected
     */
    DISCONNECTED,
    /**
     * Scanning for a TaldeRa
     */
    SCANNING,
    /**
     * Connecting to a TaldeRa
     */
    CONNECTING,
    /**
     * TaldeRa is connected
     */
    CONNECTED
}

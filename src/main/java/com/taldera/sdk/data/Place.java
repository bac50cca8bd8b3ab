package com.taldera.sdk.data;

/**
 * Geographical regions a device can be set to. The ordinal goes on the wire (set/get geo region),
 * so the order must stay as it is.
 */
public enum Place {
    NORTH_AMERICA,
    EUROPE,
    SOUTH_AFRICA,
    AUSTRALIA,
    NEW_ZEALAND,
    SINGAPORE,
    TAIWAN,
    JAPAN,
    SOUTH_KOREA,
    HONG_KONG,
    UNKNOWN
}

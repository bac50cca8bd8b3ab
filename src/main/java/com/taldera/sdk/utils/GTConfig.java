/*
 * Supplies fixed SDK limits and settings through static methods that return constants, covering
 * payload byte limits, GID length bounds, a message rate limit and a reboot timeout.
 */
package com.taldera.sdk.utils;

/*
    Config
    A centralized place for most configurable values
 */

public final class GTConfig {
    public static int firmwarePacketDataPayloadByteLimit() {
        return 250;
    }

    public static int packetDataPayloadByteLimit() {
        return 235;
    }

    public static int minTlvSize() {
        return 3;
    }

    public static int maxGIDLength() {
        return 14;
    }

    public static int minGIDLength() {
        return 7;
    }

    public static int broadcastGIDByteLength() {
        return 3;
    }

    public static int privateGIDByteLength() {
        return 9;
    }

    public static int maxMessagesSentPerMinute() {
        return 5;
    }

    /**
     * 5 × 60 × 1000 = 300000 milliseconds, that is five minutes.
     */
    public static long firmwareRebootTimeoutMilliseconds() {
        return 5 * 60 * 1000;
    }

    public static boolean isStoreDateTimeEnabled() {
        return true;
    }

    private GTConfig() {
    }
}

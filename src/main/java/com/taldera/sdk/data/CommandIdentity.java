package com.taldera.sdk.data;

import com.taldera.sdk.utils.GTConfig;

/**
 * The timeouts of the commands to a device, from its radio's data rate. A rate of 0 (mesh
 * devices, or a PRO before its rate is known) takes the default airtime.
 */
final class CommandIdentity {

    /** Time a device takes to answer a local command. */
    private static final long COMMAND_TIMEOUT_MS = 5000;
    /** Airtime of one full packet when the rate is not known. */
    private static final long DEFAULT_PACKET_AIRTIME_MS = 1000;

    private final long packetAirtimeMs;

    /**
     * @param bytesPerSecond the data rate (DataRate.getBytesPerSecond(), bits on the air), 0 if unknown
     */
    CommandIdentity(GTDeviceType deviceType, int bytesPerSecond) {
        this.packetAirtimeMs = bytesPerSecond > 0
                ? 8000L * GTConfig.firmwarePacketDataPayloadByteLimit() / bytesPerSecond
                : DEFAULT_PACKET_AIRTIME_MS;
    }

    long getTimeoutAmount() {
        return COMMAND_TIMEOUT_MS;
    }

    /** The MTU test echoes a payload as large as the link takes. */
    long getMtuTestTimeout() {
        return 2 * COMMAND_TIMEOUT_MS;
    }

    /** A send is answered once the device has put the message on the air. */
    long getSendMessageTimeout() {
        return COMMAND_TIMEOUT_MS + packetAirtimeMs;
    }

    /**
     * The wait for a mesh ACK: the packets travel every hop and the ACK comes back.
     */
    long calculateTimeoutAmount(int hopCount, int packetCount) {
        return COMMAND_TIMEOUT_MS + 2L * Math.max(1, hopCount) * Math.max(1, packetCount) * packetAirtimeMs;
    }
}

/*
 * Decodes one device status byte into separate boolean flags, which KeepAliveSender reads through
 * the package getters to choose which pull requests to send. Bits 0 through 5 each set one flag,
 * and bits 6 and 7 are not read. A zero byte marks the instance empty and leaves every flag false.
 */
package com.taldera.sdk.connection;

import com.taldera.sdk.utils.ByteUtils;

import java.util.Locale;

/**
 * DeviceStatusFlags is the class that holds the device's status flags.
 *
 */
final class DeviceStatusFlags
{
    private boolean empty;
    private boolean hasMessageToPull;
    private boolean hasAlertToPull;
    private boolean hasLatchErrorToPull;
    private boolean hasDetailedDebuggingInfoToPull;
    private boolean hasBasicDebuggingInfoToPull;
    private boolean isDeviceCharging;

    /**
     * Status flag constructor.
     *
     * @param statusByte the status byte
     */
    /*package */DeviceStatusFlags(byte statusByte)
    {
        // Empty means only that the whole byte is zero. A byte with only bit 6 or 7 set is not
        // empty, yet all six flags stay false.
        empty = (statusByte == 0);
        if (!empty)
        {
            // Example: a byte with only bits 0 and 5 set gives hasMessageToPull and
            // isDeviceCharging true and leaves the other four false.
            hasMessageToPull = ByteUtils.hasActiveBit(statusByte, 0);
            hasAlertToPull = ByteUtils.hasActiveBit(statusByte, 1);
            hasLatchErrorToPull = ByteUtils.hasActiveBit(statusByte, 2);
            hasDetailedDebuggingInfoToPull = ByteUtils.hasActiveBit(statusByte, 3);
            hasBasicDebuggingInfoToPull = ByteUtils.hasActiveBit(statusByte, 4);
            isDeviceCharging = ByteUtils.hasActiveBit(statusByte, 5);
        }
    }

    boolean isEmpty()
    {
        return empty;
    }

    boolean hasMessageToPull()
    {
        return hasMessageToPull;
    }

    boolean hasAlertToPull()
    {
        return hasAlertToPull;
    }

    boolean hasLatchErrorToPull()
    {
        return hasLatchErrorToPull;
    }

    boolean hasBasicDebuggingInfoToPull()
    {
        return hasBasicDebuggingInfoToPull;
    }

    boolean hasDetailedDebuggingInfoToPull()
    {
        return hasDetailedDebuggingInfoToPull;
    }

    boolean isDeviceCharging()
    {
        return isDeviceCharging;
    }

    @Override
    public String toString()
    {
        // The empty flag is not printed, so an empty instance shows all six flags as false.
        return String.format(Locale.US, "hasMessageToPull: %b hasAlertToPull: %b hasLatchErrorToPull: %b hasDetailedDebuggingInfoToPull: %b hasBasicDebuggingInfoToPull: %b isDeviceCharging: %b", hasMessageToPull, hasAlertToPull, hasLatchErrorToPull, hasDetailedDebuggingInfoToPull, hasBasicDebuggingInfoToPull, isDeviceCharging);
    }
}

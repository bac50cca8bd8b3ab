package com.taldera.sdk.utils;

import com.taldera.sdk.firmware.GTFirmwareVersion;

/**
 * FirmwareVersionCheckUtils
 *
 * A utility class for all sorts of utility functions, generally involving the device's
 * firmware version
 */
public final class FirmwareVersionCheckUtils {

    //FW 1.1.1
    private static final GTFirmwareVersion dfuFirmwareVersion = new GTFirmwareVersion(1, 1, 1);

    //FW 1.1.11
    private static final GTFirmwareVersion xMeshFirmwareVersion = new GTFirmwareVersion(1, 1, 11);

    //FW 0.17.27
    private static final GTFirmwareVersion xProFirmwareVersion = new GTFirmwareVersion(0, 17, 27);

    private FirmwareVersionCheckUtils() {
    }

    /**
     * A utility function to check if the current firmware version matches a DFU upgraded firmware version
     *
     * @param firmwareVersion the current firmware version
     * @return true if the firmware is at or higher than the DFU upgraded firmware version, false otherwise
     */
    public static boolean isDFUUpgradedFirmware(GTFirmwareVersion firmwareVersion) {
        // Inclusive threshold: equals covers the exact version and isGreaterThan covers everything
        // above it. A null argument throws NullPointerException.
        return firmwareVersion.equals(dfuFirmwareVersion) || firmwareVersion.isGreaterThan(dfuFirmwareVersion);
    }

    /**
     * A utility function to check if the current firmware version matches or can support an X mesh supported firmware version
     *
     * @param firmwareVersion the current firmware version
     * @return true if the firmware matches an X mesh supported firmware version, false otherwise
     */
    public static boolean isXSupportedMeshFirmware(GTFirmwareVersion firmwareVersion) {
        // Same at-or-above rule, against 1.1.11.
        return firmwareVersion.equals(xMeshFirmwareVersion) || firmwareVersion.isGreaterThan(xMeshFirmwareVersion);
    }

    /**
     * A utility function to check if the current firmware version matches or can support an X Pro supported firmware version
     *
     * @param firmwareVersion the current firmware version
     * @return true if the firmware matches an X Pro supported firmware version, false otherwise
     */
    public static boolean isXSupportedProFirmware(GTFirmwareVersion firmwareVersion) {
        // Same at-or-above rule, against 0.17.27.
        return firmwareVersion.equals(xProFirmwareVersion) || firmwareVersion.isGreaterThan(xProFirmwareVersion);
    }

}

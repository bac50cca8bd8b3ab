package com.taldera.sdk.responses;

import com.taldera.sdk.utils.ByteUtils;

import java.util.Locale;

/**
 * Provides information about LATCH errors for the taldera device.
 * <p>
 * The errors are in the following format:
 * </p>
 * <li> latchErrorBackendBad                  -  0x01 : 00000001 : Backend is unhealthy
 * <li> latchErrorTxBad                       -   0x02 : 00000010 : Tx is unhealthy
 * <li> latchErrorFlashBad                    -   0x08 : 00001000 : Flash storage is unhealthy
 * <li> latchErrorBleBad                      -   0x10 : 00010000 : BLE is unhealthy
 * <li> latchErrorSystemTooHot                -   0x20 : 00100000 : System is too hot
 * <li> latchErrorHitThermalThrottle          -   0x40 : 01000000 : System hit thermal throttle
 */
public final class GTLatchErrors {

    private boolean backendBad;
    private boolean txBad;
    private boolean flashBad;
    private boolean bleBad;
    private boolean systemTooHot;
    private boolean thermalThrottleHit;

    /**
     * The constructor is package-private, so only code in this package creates instances. Each bit
     * index pairs with a mask in the class comment: 0 with 0x01, 1 with 0x02, 3 with 0x08, 4 with
     * 0x10, 5 with 0x20 and 6 with 0x40.
     */
    GTLatchErrors(byte latchErrorByte) {

        // Bits 2 and 7 (0x04, 0x80) are not read, so a byte with only those set reports no errors.
        backendBad = ByteUtils.hasActiveBit(latchErrorByte, 0);
        txBad = ByteUtils.hasActiveBit(latchErrorByte, 1);
        flashBad = ByteUtils.hasActiveBit(latchErrorByte, 3);
        bleBad = ByteUtils.hasActiveBit(latchErrorByte, 4);
        systemTooHot = ByteUtils.hasActiveBit(latchErrorByte, 5);
        thermalThrottleHit = ByteUtils.hasActiveBit(latchErrorByte, 6);
    }

    /**
     * Simple boolean for determining if there are any errors at all
     *
     * @return The boolean which specifies if there are any errors
     */
    public boolean hasErrors() {
        // True if any of the six read bits is set; 0x22 sets both txBad and systemTooHot.
        return backendBad || txBad || flashBad || bleBad || systemTooHot || thermalThrottleHit;
    }

    /**
     * Getter method for whether the taldera hit its thermal throttle
     *
     * @return The boolean that indicates the thermal throttle was hit
     */
    public boolean hitThermalThrottle() {
        // Bit 6 (0x40). This is separate from isSystemTooHot(), which is bit 5.
        return thermalThrottleHit;
    }

    // Getters

    /**
     * Determines if the backend is unhealthy
     *
     * @return The boolean which specifies if the backend is bad
     */
    public boolean isBackendBad() {
        return backendBad;
    }

    /**
     * Getter method for getting the boolean indicating if Bluetooth Low Energy (BLE) is "bad"
     *
     * @return The boolean indicating if BLE is bad
     */
    public boolean isBleBad() {
        return bleBad;
    }

    /**
     * Getter method for getting the boolean indicating if flash storage is "bad"
     *
     * @return The boolean indicating if flash storage is bad
     */
    public boolean isFlashBad() {
        return flashBad;
    }

    /**
     * Determines if the system is too hot
     *
     * @return The boolean that indicates that the root device's temperature is too hot
     */
    public boolean isSystemTooHot() {
        return systemTooHot;
    }

    /**
     * Getter method for getting the boolean indicating if Tx is "bad"
     *
     * @return The boolean indicating if Tx is bad
     */
    public boolean isTxBad() {
        return txBad;
    }

    /**
     * The toString method returning the string of the latch error states
     *
     * @return A string listing each latch error state
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "isBackendBad: %b isTxBad: %b isFlashBad: %b isBleBad: %b isSystemTooHot: %b hitThermalThrottle: %b",
                backendBad, txBad, flashBad, bleBad, systemTooHot, thermalThrottleHit);
    }
}

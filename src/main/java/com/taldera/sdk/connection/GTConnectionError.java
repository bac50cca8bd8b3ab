package com.taldera.sdk.connection;

/**
 * This class contains error information when there's an error during connection or the DFU process. Some states may have additional information
 */

public final class GTConnectionError {
    /**
     * Null when built with the one-argument constructor; check hasDetailString() before using it.
     */
    private String detailString;
    private GTConnectionErrorState errorState;

    /**
     * Only the connection package creates errors. Listeners receive them through onConnectionError
     * together with the state they belong to.
     */
    GTConnectionError(GTConnectionErrorState error) {
        this.errorState = error;
    }

    GTConnectionError(GTConnectionErrorState error, String detailString) {
        this.errorState = error;
        this.detailString = detailString;
    }

    /**
     * @return a detailed description of the error, or {@code null} if there is none.
     */
    public String getDetailString() {
        return detailString;
    }

    /**
     * @return the error state.
     */

    public GTConnectionErrorState getErrorState() {
        return errorState;
    }

    public boolean hasDetailString() {
        return detailString != null;
    }

    /**
     * Describes the error encountered during firmware upgrade or bluetooth connection.
     */
    public enum GTConnectionErrorState {
        /**
         * An attempt was made to update firmware to a firmware that is not a DFU (aka X) file.
         */
        NOT_DFU_FIRMWARE,
        /**
         * The X upgrade check failed.
         */
        X_UPGRADE_CHECK_FAILED,
        /**
         * The device being connected is not an X device.
         */
        NOT_X_DEVICE_ERROR,
        /**
         * The firmware update failed.
         */
        X_UPGRADE_FAILED,
        /**
         * The USB device attached is not supported.
         */
        UNSUPPORTED_USB_DEVICE
    }
}

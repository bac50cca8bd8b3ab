/*
 * Drives an upgrade through a chain of asynchronous requests: system info and firmware checks,
 * device upgrade status, a server eligibility check, and finally activation. start moves to
 * GET_SERIAL_NUMBER, and each response callback either advances through setState, which runs the
 * step for the new state, or ends the run. Both endings, notifyResult and onUpgradeDone, report to
 * the callback first and then return to INACTIVE, which clears the serial number.
 * isTransitionAllowed allows only the next state in order; calling start from GET_SERIAL_NUMBER,
 * GET_DEVICE_STATUS or CHECK_IF_UPGRADED fails with CHECK_X_STATUS_ERROR and resets to INACTIVE.
 */
package com.taldera.sdk.connection;

import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.firmware.GTFirmwareVersion;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.responses.SystemInfoResponseData;
import com.taldera.sdk.utils.FirmwareVersionCheckUtils;

/**
 * State machine for implementing firmware upgrade for X series devices
 */
final class UpgradeStateMachine {


    /**
     * Callback that reports whether the upgrade done successfully or not
     */
    interface UpgradeCallback {
        void onSuccess();

        /**
         * serialNumber is null if the failure happened before system info was read.
         */
        void onFailure(UpgradeError error, String serialNumber);
    }
private final GTCommandCenter commandCenter;
    private final UpgradeCallback callback;
    private GTDeviceType deviceType;
    /**
     * Changed only through setState, which also starts the work for each new state.
     */
    private UpgradeState state;

    /**
     * Read from system info, then needed by the eligibility check and passed to onFailure; reset
     * to null on INACTIVE.
     */
    private String serialNumber;

    /**
     * List of upgrade errors that the state machine may return
     */
    enum UpgradeError {
        /**
         * A MESH device whose firmware fails the DFU firmware check.
         */
        NOT_DFU_FIRMWARE_ERROR,
        /**
         * Firmware without X support, or a NACK to the upgrade status request.
         */
        UNSUPPORTED_X_FIRMWARE_ERROR,
        /**
         * Command errors, invalid transitions, a missing serial number or a failed server check.
         */
        CHECK_X_STATUS_ERROR,
        /**
         * The server answered that the device is not eligible.
         */
        NOT_X_DEVICE_ERROR,
        /**
         * Activation got a non-POSITIVE response or an error.
         */
        X_UPGRADE_FAILED_ERROR
    }

    private enum UpgradeState {
        INACTIVE,
        GET_SERIAL_NUMBER,
        GET_DEVICE_STATUS,
        CHECK_IF_UPGRADED,
        UPGRADE
    }


    /**
     * Creates a new state machine to implement X firmware upgrade. Call {@link #start} to start
     * operation.
     *
     * @param callback callback that is eventually called when the upgrade succeeds or fails.
     */
    UpgradeStateMachine(UpgradeCallback callback) {
        commandCenter = GTCommandCenter.getInstance();
        this.callback = callback;
        state = UpgradeState.INACTIVE;
    }

    /**
     * MESH devices are checked first for DFU firmware and then for X support; PRO and PRO_USB are
     * checked for X pro support; other types skip the firmware checks. The serial number is stored
     * before advancing, because checkEligibility needs it.
     */
    private void fetchSerialNumber() {
        commandCenter.sendGetSystemInfo(new GTCommandCenter.GTSystemInfoResponseListener() {
            @Override
            public void onResponse(SystemInfoResponseData systemInfoData) {
                final GTFirmwareVersion firmwareVersion = systemInfoData.getFirmwareVersion();

                // Check if the device has correct firware to upgrade to X
                if (deviceType == GTDeviceType.MESH && !FirmwareVersionCheckUtils.isDFUUpgradedFirmware(firmwareVersion)) {
                    notifyResult(UpgradeError.NOT_DFU_FIRMWARE_ERROR);
                } else if ((deviceType == GTDeviceType.MESH && !FirmwareVersionCheckUtils.isXSupportedMeshFirmware(firmwareVersion))
                        || (deviceType == GTDeviceType.PRO || deviceType == GTDeviceType.PRO_USB) && !FirmwareVersionCheckUtils.isXSupportedProFirmware(firmwareVersion)) {
                    notifyResult(UpgradeError.UNSUPPORTED_X_FIRMWARE_ERROR);
                } else {
                    serialNumber = systemInfoData.getTaldeRaSerialNumber();
                    // Advance the state machine so that we can fetch the device status and continue on with the device upgrade!
                    setState(UpgradeState.GET_DEVICE_STATUS);
                }
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                Logger.w("Error while getting device serial number: %s", error);
                notifyResult(UpgradeError.CHECK_X_STATUS_ERROR);
            }
        });
    }

    /**
     * The callback runs before the reset so it still receives the serial number, which INACTIVE
     * then clears.
     */
    private void notifyResult(UpgradeError error) {
        callback.onFailure(error, serialNumber);
        setState(UpgradeState.INACTIVE);
    }

    private void setState(final UpgradeState state) {
        // A rejected transition reports CHECK_X_STATUS_ERROR and moves to INACTIVE, which is
        // always allowed, so this cannot recurse further.
        if (isTransitionAllowed(state)) {
            this.state = state;
            Logger.d("STATE CHANGED TO: %s", this.state.toString());

            switch (this.state) {
                case INACTIVE:
                    serialNumber = null;
                    break;
                case GET_DEVICE_STATUS:
                    fetchDeviceStatus();
                    break;
                case GET_SERIAL_NUMBER:
                    fetchSerialNumber();
                    break;
                case CHECK_IF_UPGRADED:
                    checkEligibility();
                    break;
                case UPGRADE:
                    activateUpgrade();
                    break;
            }
        } else {
            Logger.w("INVALID STATE CHANGE TO: %s", state.toString());
            notifyResult(UpgradeError.CHECK_X_STATUS_ERROR);
        }
    }

    private void fetchDeviceStatus() {
        commandCenter.getDeviceUpgradeStatus(new GTCommandCenter.DeviceUpgradeStatusListener() {
            @Override
            public void onSuccess(boolean upgraded) {
                // An already upgraded device reports success without contacting the server; any
                // other goes on to the server's eligibility check.
                if (upgraded) {
                    // Device is already upgraded. No action is necessary
                    Logger.v("Device is already upgraded. No action needed.");
                    onUpgradeDone();
                } else {
                    setState(UpgradeState.CHECK_IF_UPGRADED);
                }
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                // A NACK is reported as UNSUPPORTED_X_FIRMWARE_ERROR; every other error
                // becomes CHECK_X_STATUS_ERROR.
                if (error.getCode() == GTError.NACK_ERROR) {
                    Logger.d("Cannot get upgrade status of device, probably running old firmware.");
                    notifyResult(UpgradeError.UNSUPPORTED_X_FIRMWARE_ERROR);
                } else {
                    Logger.w("Error while checking device upgrade status: %s", error);
                    notifyResult(UpgradeError.CHECK_X_STATUS_ERROR);
                }
            }
        });
    }

    /**
     * Every state except UPGRADE may move only to INACTIVE or to its successor, in the order
     * INACTIVE, GET_SERIAL_NUMBER, GET_DEVICE_STATUS, CHECK_IF_UPGRADED, UPGRADE; for example,
     * GET_DEVICE_STATUS to UPGRADE returns false. No rule applies from UPGRADE, so any next state
     * passes there.
     */
    private boolean isTransitionAllowed(final UpgradeState nextState) {
        if (nextState == UpgradeState.INACTIVE) {
            return true;
        }
        if (state == UpgradeState.INACTIVE && nextState != UpgradeState.GET_SERIAL_NUMBER) {
            return false;
        }
        if (state == UpgradeState.GET_SERIAL_NUMBER && nextState != UpgradeState.GET_DEVICE_STATUS) {
            return false;
        }
        if (state == UpgradeState.GET_DEVICE_STATUS && nextState != UpgradeState.CHECK_IF_UPGRADED) {
            return false;
        }
        if (state == UpgradeState.CHECK_IF_UPGRADED && nextState != UpgradeState.UPGRADE) {
            return false;
        }
        return true;
    }

    /**
     * An eligible answer from the server leads straight to activation, an ineligible one to
     * NOT_X_DEVICE_ERROR, and a failed request to CHECK_X_STATUS_ERROR.
     */
    private void checkEligibility() {
        if (serialNumber == null) {
            notifyResult(UpgradeError.CHECK_X_STATUS_ERROR);
        } else {
            UpgradeEligibilityChecker.checkUpgradeEligibility(serialNumber, new UpgradeEligibilityChecker.EligibilityListener() {
                @Override
                public void onResult(boolean eligible) {
                    if (eligible) {
                        Logger.d("Device is eligible for an upgrade.");
                        activateUpgrade();
                    } else {
                        Logger.d("Device is not eligible for an upgrade.");
                        notifyResult(UpgradeError.NOT_X_DEVICE_ERROR);
                    }
                }

                @Override
                public void onError() {
                    Logger.w("Failed to check upgrade eligibility.");
                    notifyResult(UpgradeError.CHECK_X_STATUS_ERROR);
                }
            });
        }
    }

    private void activateUpgrade() {
        commandCenter.setDeviceUpgradeStatusActive(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                // Only a POSITIVE response code counts as success; any other code is reported as a
                // failed upgrade.
                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    Logger.d("Device upgraded to X");
                    onUpgradeDone();
                } else {
                    Logger.w("Cannot upgrade unsupported firmware!");
                    notifyResult(UpgradeError.X_UPGRADE_FAILED_ERROR);
                }
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                Logger.w("Error while upgrading device: %s", error);
                notifyResult(UpgradeError.X_UPGRADE_FAILED_ERROR);
            }
        });
    }

    private void onUpgradeDone() {
        // Success is reported before the reset to INACTIVE, the same order notifyResult uses.
        callback.onSuccess();
        setState(UpgradeState.INACTIVE);
    }

    /**
     * Starts the state machine to implement the upgrade.
     */
    void start(final GTDeviceType deviceType) {
        // Stored before setState, because fetchSerialNumber reads deviceType in its response
        // callback.
        this.deviceType = deviceType;
        setState(UpgradeState.GET_SERIAL_NUMBER);
    }
}

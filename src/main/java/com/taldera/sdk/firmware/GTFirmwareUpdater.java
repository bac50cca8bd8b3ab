package com.taldera.sdk.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Process;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTCommandTimeoutTracker;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.exceptions.GTFirmwareFileDataException;
import com.taldera.sdk.exceptions.GTFirmwareNrfException;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.responses.SystemInfoResponseData;
import com.taldera.sdk.utils.BroadcastUtils;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.GTConfig;

import java.util.LinkedList;

/**
 * Purpose: To update a taldera device's firmware
 */
public final class GTFirmwareUpdater {

    /**
     * Listener for the taldera firmware state
     */
    public interface GTFirmwareUpdaterListener {

        /**
         * Determines the current process the updater is in
         *
         * @param state - state of the updater
         */
        void onFirmwareWritingStateUpdated(FirmwareUpdateState state);

        /**
         * Progress of the updater writing the new firmware
         *
         * @param percentComplete - the percent complete the updater is on
         */
        void onFirmwareWriteProgressUpdated(float percentComplete);
    }

    /**
     * Indicates the temporary location of the new firmware
     */
    private byte[] firmwareData;

    /**
     * Listener for current firmware updater state
     */
    private GTFirmwareUpdaterListener listener;

    /**
     * The commands to initiate the firmware
     */
    private GTCommand initiateCommand;

    /**
     * List of commands for firmware
     */
    private LinkedList<GTCommand> writeQueue;

    /**
     * The version of the firmware
     */
    private GTFirmwareVersion firmwareVersion;

    /**
     * Command queue for firmware updates
     */
    private GTCommandCenter commandCenter;

    /**
     * Command to finalize firmware
     */
    private GTCommand finalizeCommand;

    /**
     * Command to write firmware
     */
    private GTCommand currentWriteCommand;

    /**
     * Handler for the reboot timeout
     */
    private final Handler handler;

    /**
     * Command count for firmware
     */
    private int writeCommandCount;

    /**
     * State of a firmware
     */
    private FirmwareUpdateState state;

    /**
     * Connection manager for the device
     */
    private final GTConnectionManager connectionManager;

    /**
     * The context
     */
    private Context context;

    /**
     * This is a successful SystemInfo after our update succeeded on taldera device
     */
    private SystemInfoResponseData successfulSystemInfo;

    /**
     * Boundary version between pre-NRF and NRF firmware
     */
    private static final GTFirmwareVersion NRF_MIN_VERSION = new GTFirmwareVersion(1, 1, 1);

    /**
     * Callback that retries or aborts a failed write command
     */
    private interface ResponseHandler {

        /**
         * Handles a failed write response
         *
         * @param response - {@link GTResponse}, may be null on error
         */
        void handleResponse(GTResponse response);
    }

    /**
     * An enum to indicate the different stages of an update.
     */
    public enum FirmwareUpdateState {

        /**
         * "There is no current firmware update in progress"
         */
        INACTIVE,

        /**
         * "Initializing the firmware update to ready taldera device"
         */
        INITIALIZING,

        /**
         * "Currently writing firmware to taldera device"
         */
        WRITING,

        /**
         * "Error during firmware update caused firmware to halt update"
         */
        ABORT,

        /**
         * "Writing was successful and properly finalizing of new firmware"
         */
        FINALIZING,

        /**
         * "Waiting for the taldera device to reboot and reconnect to observe version change"
         */
        WAITING_FOR_REBOOT,

        /**
         * "Waiting for the reboot timed out"
         */
        WAITING_FOR_REBOOT_TIMEOUT,

        /**
         * "Failed to update firmware"
         */
        UPDATE_FAILED,

        /**
         * "Firmware updated successfully"
         */
        UPDATE_SUCCEEDED;

        @Override
        public String toString() {
            switch (this) {
                case INACTIVE:
                    return "INACTIVE";
                case INITIALIZING:
                    return "INITIALIZING";
                case WRITING:
                    return "WRITING";
                case ABORT:
                    return "ABORT";
                case FINALIZING:
                    return "FINALIZING";
                case WAITING_FOR_REBOOT:
                    return "WAITING_FOR_REBOOT";
                case WAITING_FOR_REBOOT_TIMEOUT:
                    return "WAITING_FOR_REBOOT_TIMEOUT";
                case UPDATE_FAILED:
                    return "UPDATE_FAILED";
                case UPDATE_SUCCEEDED:
                    return "UPDATE_SUCCEEDED";
                default:
                    return null;
            }
        }
    }

    /**
     * Broadcast receiver for disconnect event
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the active transfer states abort here. A disconnect during WAITING_FOR_REBOOT
            // is left alone, because that wait ends on a reconnect or on the reboot timeout.
            Logger.i("DETECTED DISCONNECT WHILE IN STATE: %s", state.toString());
            // If we disconnect at certain states we will need to abort immediately
            switch (state) {
                case INITIALIZING:
                case WRITING:
                case FINALIZING:
                    setState(FirmwareUpdateState.ABORT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Broadcast receiver for reconnected event
     */
    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("RECONNECT DETECTED WHILE IN STATE: %s", state.toString());
            switch (state) {
                // Reconnects only matter while waiting for the reboot
                case WAITING_FOR_REBOOT:
                case WAITING_FOR_REBOOT_TIMEOUT:
                    // Let's automatically check with GetSystemInfo to see if our update succeeded
                    GTCommandCenter.getInstance().sendGetSystemInfo(new GTCommandCenter.GTSystemInfoResponseListener() {
                        @Override
                        public void onResponse(SystemInfoResponseData systemInfoResponseData) {
                            // Check our result to see if the firmware version is the same
                            if (systemInfoResponseData.getFirmwareVersion().equals(firmwareVersion)) {
                                // Reached only when the reported version equals the file's
                                // version; any other version ends the update as UPDATE_FAILED.
                                successfulSystemInfo = systemInfoResponseData;
                                setState(FirmwareUpdateState.UPDATE_SUCCEEDED);
                            } else {
                                setState(FirmwareUpdateState.UPDATE_FAILED);
                            }
                        }
                    }, new GTErrorListener() {
                        @Override
                        public void onError(GTError gtError) {
                            // An error is only logged. The state stays put, and the reboot timeout
                            // still ends the wait.
                            Logger.w(gtError.toString());
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Broadcast receiver for usb connection
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("USB ATTACHED WHILE IN STATE: %s", state.toString());
            switch (state) {
                // USB connects only matter when we're waiting for reboot
                case WAITING_FOR_REBOOT:
                case WAITING_FOR_REBOOT_TIMEOUT:
                    // Initiate USB connect
                    if (connectionManager.isUSBTaldeRaAttached()) {
                        // Only an attached taldeRa USB device is connected; any other USB attach
                        // is ignored.
                        connectionManager.scanAndConnect(GTDeviceType.PRO_USB);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Timeout receiver for reboot/reconnect
     */
    private final Runnable rebootTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // WAITING_FOR_REBOOT_TIMEOUT passes straight through to INACTIVE, which unregisters
            // the receivers, so a reconnect after the timeout is not checked.
            setState(FirmwareUpdateState.WAITING_FOR_REBOOT_TIMEOUT);
        }
    };

    /**
     * Constructs a {@link GTFirmwareUpdater} object.
     * {@link #startFirmwareUpdate()} will need to be called in order to actually begin this process.
     * {@link #dispose} should be called on the object when finished.
     * {@link #stopFirmwareUpdate()} will abort a current update process.
     *
     * @param deviceVersion    - the {@link GTFirmwareVersion} of device you are updating
     * @param firmwareFile     - the {@link FirmwareFile} to write
     * @param listener         - the {@link GTFirmwareUpdaterListener} to notify
     */
    public GTFirmwareUpdater(GTFirmwareVersion deviceVersion, FirmwareFile firmwareFile,
                             GTFirmwareUpdaterListener listener) throws GTFirmwareFileDataException,
            GTFirmwareNrfException {
        // A null FirmwareFile throws NullPointerException here, and a null data array throws at
        // the length check below.
        this.firmwareVersion = firmwareFile.getVersion();
        this.firmwareData = firmwareFile.getData();
        this.listener = listener;
        this.context = TaldeRa.getContext();
        this.state = FirmwareUpdateState.INACTIVE;
        this.commandCenter = GTCommandCenter.getInstance();
        this.connectionManager = GTConnectionManager.getInstance();

        // Only MESH devices are checked. Both comparisons are strict, so a device at exactly 1.1.1
        // or a file at exactly 1.1.1 passes.
        if (connectionManager.getDeviceType() == GTDeviceType.MESH && deviceVersion.isLessThan(NRF_MIN_VERSION)
                && this.firmwareVersion.isGreaterThan(NRF_MIN_VERSION)) {
            throw new GTFirmwareNrfException("Attempting to update from pre-NRF firmware to NRF firmware");
        }
        // Otherwise if we exceeded the limit, we don't trust this file
        if (this.firmwareData.length > 750000) {
            // Files of up to 750000 bytes are accepted; one byte more is rejected before anything
            // is sent.
            throw new GTFirmwareFileDataException("Invalid firmware file");
        }

        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, and the reboot timeout runs on that thread. Android throws a
        // RuntimeException otherwise.
        this.handler = new Handler();
    }

    /**
     * Changes status regarding a firmware update process.
     * This method will handle any callbacks necessary to proceed into the next state provided.
     */
    private void onStateChanged() {
        // setState and onStateChanged recurse within one call. ABORT queues an abort, moves to
        // UPDATE_FAILED, then to INACTIVE, so the listener sees ABORT, UPDATE_FAILED and INACTIVE
        // in that order.
        Logger.i("FIRMWARE UPDATER STATE CHANGED TO: %s", state.toString());
        // Notify the listener if one is set
        if (listener != null) {
            listener.onFirmwareWritingStateUpdated(state);
        }
        // Then act on the new state
        switch (state) {
            case INACTIVE:
                // When firmware is inactive... Let's make sure we're not still listening for reconnection events
                handler.removeCallbacks(rebootTimeoutRunnable);
                // Stop listening for disconnection
                BroadcastUtils.unregisterForLocalBroadcast(context, disconnectReceiver);
                // Stop listening for reconnection
                BroadcastUtils.unregisterForLocalBroadcast(context, reconnectReceiver);
                // Try to stop listening for USB
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that was
                    // never registered. That is the case unless a PRO_USB update reached
                    // WAITING_FOR_REBOOT.
                    context.unregisterReceiver(usbReceiver);
                } catch (Exception ex) {
                    // If USB was not registered then we ignore it
                }
                // INACTIVE can only be entered from an active state, so each STOPPED broadcast
                // follows one STARTED broadcast.
                BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(),
                        "com.taldera.sdk.firmware.FIRMWARE_UPDATE_STOPPED");
                break;
            // The disconnect receiver is registered before initialization, so a connection loss
            // during the initiate exchange, the writes or finalizing aborts the update.
            case INITIALIZING:
                // When we are starting the firmware... lets make sure we're listening to disconnection event
                BroadcastUtils.registerForLocalBroadcast(context, disconnectReceiver, "gt-connection-lost");
                BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(),
                        "com.taldera.sdk.firmware.FIRMWARE_UPDATE_STARTED");
                // Returns at once; the write commands are built and the initiate command is queued
                // on a background thread.
                initializeFirmware();
                break;
            case WRITING:
                writeNextChunk();
                break;
            case ABORT:
                // If we're going to abort, actually lets stop anything that we were doing.
                // Regardless we will make sure these commands are invalidated
                if (initiateCommand != null) {
                    // Each outstanding command is flagged as answered and removed from timeout
                    // tracking before the abort is queued.
                    initiateCommand.responseReceived = true;
                    GTCommandTimeoutTracker.invalidateTimeout(initiateCommand);
                }
                if (currentWriteCommand != null) {
                    currentWriteCommand.responseReceived = true;
                    GTCommandTimeoutTracker.invalidateTimeout(currentWriteCommand);
                }
                if (finalizeCommand != null) {
                    finalizeCommand.responseReceived = true;
                    GTCommandTimeoutTracker.invalidateTimeout(finalizeCommand);
                }
                // A null queue is the abort signal checked by the initialize thread and by the
                // write response listener. It is set under the lock that the initialize thread
                // holds while it fills the queue and sends the initiate command.
                synchronized (this) {
                    writeQueue = null;
                }
                // Good to send an abort to device
                commandCenter.queueCommand(FirmwareCommands.createAbortCommand(firmwareVersion));
                Logger.w("FIRMWARE UPDATE WAS ABORTED");
                // isTransitionAllowed permits only UPDATE_FAILED after ABORT.
                setState(FirmwareUpdateState.UPDATE_FAILED);
                break;
            case FINALIZING:
                // Here we will finalize the firmware with the taldera device
                finalizeCommand = FirmwareCommands.createFinalizeCommand(firmwareVersion);
                // Only a positive reply leads to WAITING_FOR_REBOOT; any other reply aborts.
                finalizeCommand.responseListener = new GTCommand.GTCommandResponseListener() {
                    @Override
                    public void onResponse(GTResponse gtResponse) {
                        if (gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                            setState(FirmwareUpdateState.WAITING_FOR_REBOOT);
                        } else {
                            setState(FirmwareUpdateState.ABORT);
                        }
                    }
                };
                // Any error on the finalize command, a timeout among them, aborts the update.
                finalizeCommand.errorListener = new GTErrorListener() {
                    @Override
                    public void onError(GTError gtError) {
                        setState(FirmwareUpdateState.ABORT);
                    }
                };
                commandCenter.queueCommand(finalizeCommand);
                Logger.i("SENDING FINALIZE FIRMWARE UPDATE!");
                break;
            // The reboot timeout posted here is cancelled in INACTIVE, so an earlier success or
            // failure stops it from firing.
            case WAITING_FOR_REBOOT:
                // For USB, we will need to test if a device exists and call scanAndConnect if one exists.
                // For BLE we will continue waiting for the device to restart
                handler.postDelayed(rebootTimeoutRunnable, GTConfig.firmwareRebootTimeoutMilliseconds());
                // Registering a receiver in case we reconnect to the device
                BroadcastUtils.registerForLocalBroadcast(context, reconnectReceiver, "gt-connection-established");
                // Registering for USB connection if needed
                if (connectionManager.getDeviceType() == GTDeviceType.PRO_USB) {
                    // Registered only for PRO_USB, which is why INACTIVE unregisters it inside a
                    // try.
                    context.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
                }
                break;
            case WAITING_FOR_REBOOT_TIMEOUT:
            case UPDATE_FAILED:
            case UPDATE_SUCCEEDED:
                // Terminal states pass straight to INACTIVE, so after an update the state reads
                // INACTIVE. Success shows through the listener or a non-null
                // getSuccessfulSystemInfo.
                setState(FirmwareUpdateState.INACTIVE);
                break;
            default:
                break;
        }
    }

    /**
     * Set the state of the {@code FirmwareUpdateState} of the current firmware update.
     *
     * @param updaterState - {@code FirmwareUpdateState}
     */
    private void setState(FirmwareUpdateState updaterState) {
        // Rejected transitions are dropped silently, with no state change and no listener call.
        if (isTransitionAllowed(updaterState)) {
            state = updaterState;
            onStateChanged();
        }
    }

    /**
     * Initialize the firmware and prepare list of chunks if initialize was successful
     */
    private void initializeFirmware() {
        // Made before the thread starts, so an abort from now on always finds the queue to null.
        writeQueue = new LinkedList<>();
        Thread initializeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Build the write commands at background priority
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Logger.i("Starting Firmware Initialize Thread");
                // writeCommandCount is the chunk count. It is used later for progress and as the
                // packet count in the initiate command, which also carries the total file length.
                final byte[][] packets = ByteUtils.splitDataIntoChunks(firmwareData, GTConfig.firmwarePacketDataPayloadByteLimit());
                writeCommandCount = packets.length;

                Logger.i("Firmware Update Initializing %s File Byte Count: %d WriteCommandCount: %d",
                        firmwareVersion.toString(), firmwareData.length, writeCommandCount);
                // We will then make a LinkedList containing all of the start/stop data
                initiateCommand = FirmwareCommands.createInitiateCommand(writeCommandCount, firmwareData.length);
                // The abort nulls the queue under the same lock, so it cannot fall between a check
                // and an add, nor between the last check and sending the initiate command.
                synchronized (GTFirmwareUpdater.this) {
                    for (byte[] packet : packets) {
                        // Checked once per chunk, so an abort that nulls the queue while commands are
                        // being built stops the loop here.
                        if (writeQueue != null) {
                            writeQueue.add(FirmwareCommands.createWriteCommand(packet));
                        } else {
                            // Our queue was null implying we were aborted
                            setState(FirmwareUpdateState.ABORT);
                            return;
                        }
                    }
                    initiateCommand.responseListener = new GTCommand.GTCommandResponseListener() {
                        @Override
                        public void onResponse(GTResponse gtResponse) {
                            FirmwareUpdateState newState;
                            // Only way to move on to the next state is a positive response
                            if (gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                                newState = FirmwareUpdateState.WRITING;
                            } else {
                                newState = FirmwareUpdateState.ABORT;
                            }
                            setState(newState);
                        }
                    };
                    // Any error on the initiate command aborts the update.
                    initiateCommand.errorListener = new GTErrorListener() {
                        @Override
                        public void onError(GTError gtError) {
                            setState(FirmwareUpdateState.ABORT);
                        }
                    };
                    // Send the initiate command once all write commands are prepared
                    commandCenter.queueCommand(initiateCommand);
                }
            }
        });
        initializeThread.start();
    }

    /**
     * Indicates whether a transition is allowed to be set
     *
     * @param newState - the {@link FirmwareUpdateState}
     */
    private boolean isTransitionAllowed(FirmwareUpdateState newState) {
        // INACTIVE may only start INITIALIZING, ABORT may only go to UPDATE_FAILED, and
        // UPDATE_FAILED and UPDATE_SUCCEEDED may only go to INACTIVE. Every other state accepts
        // any target, including itself and INACTIVE. INACTIVE to INACTIVE is rejected.
        if (state == FirmwareUpdateState.INACTIVE && newState != FirmwareUpdateState.INITIALIZING) {
            return false;
        } else if (state == FirmwareUpdateState.ABORT && newState != FirmwareUpdateState.UPDATE_FAILED) {
            return false;
        } else if (state == FirmwareUpdateState.UPDATE_FAILED && newState != FirmwareUpdateState.INACTIVE) {
            return false;
        } else if (state == FirmwareUpdateState.UPDATE_SUCCEEDED && newState != FirmwareUpdateState.INACTIVE) {
            return false;
        } else
            return true;
    }

    /**
     * Loop through all writes for the device
     */
    private void writeNextChunk() {
        // If we have no more chunks we can't write anything else to our taldera device.
        if (writeQueue.size() > 0) {

            // Requires a non-null queue, and an empty queue sends nothing. Chunks go strictly one
            // at a time in file order; the next is taken only after a positive reply to the
            // current one.
            currentWriteCommand = writeQueue.remove(0);
            // Held in a final local so the retry handler re-queues this command even after
            // currentWriteCommand moves on.
            final GTCommand command = currentWriteCommand;

            final ResponseHandler responseHandler = new ResponseHandler() {
                @Override
                public void handleResponse(GTResponse response) {
                    // Write commands allow 2 attempts (see FirmwareCommands.createWriteCommand).
                    // Once shouldRetry returns false, the update aborts.
                    if (command.shouldRetry()) {
                        command.prepareForNextAttempt();
                        // Abort the command in flight and put this one back at the front of the queue
                        commandCenter.abortCurrentCommand();
                        // Re-inserted at the head so chunk order is kept and the chunk keeps the
                        // same index in its progress label.
                        writeQueue.add(0, command);
                        writeNextChunk();
                    } else {
                        // Otherwise we want to handle this like an error
                        setState(FirmwareUpdateState.ABORT);
                    }
                }
            };

            currentWriteCommand.responseListener = new GTCommand.GTCommandResponseListener() {
                @Override
                public void onResponse(GTResponse gtResponse) {
                    // A null reply counts as a failure and goes to the retry handler.
                    if (gtResponse != null &&
                            gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                        // Our Queue can be null if we were aborted while waiting for this response
                        if (writeQueue != null) {
                            // We will only move onto the next write command if we have one to send.
                            // If it's the final one then we will want to complete the write state and move onto finalization
                            if (writeQueue.size() > 0) {
                                Logger.v("RESPONSE : %s", gtResponse.toString());
                                writeNextChunk();
                            } else {
                                // FINALIZING is entered only after the last chunk is acknowledged.
                                setState(FirmwareUpdateState.FINALIZING);
                            }
                        }
                        // Though if we don't have a valid queue, we will assume we were aborted and do nothing else here.
                    } else {
                        // Otherwise something went wrong
                        Logger.w("FIRMWARE UPDATE FAILED!");
                        responseHandler.handleResponse(gtResponse);
                    }
                }
            };

            currentWriteCommand.errorListener = new GTErrorListener() {
                @Override
                public void onError(GTError gtError) {
                    // Errors take the same retry path as a failed reply, passing a null response.
                    responseHandler.handleResponse(null);
                }
            };

            // Label the command with its index
            final int packetsSent = writeCommandCount - writeQueue.size() - 1;
            // Zero-based chunk index. With 10 chunks, taking the first leaves 9 queued, giving 10
            // - 9 - 1 = 0; the last gives 9. A retried chunk gets the same index again.
            currentWriteCommand.name = "FIRMWARE DATA: " + packetsSent;
            currentWriteCommand.log = "FIRMWARE DATA: " + packetsSent;

            // This is used so that we can show packet percentages to the user
            float percentComplete = (float) packetsSent / (float) writeCommandCount;

            // A fraction from 0 to 1, not a percent. It counts chunks sent before this one: with
            // 10 chunks it runs 0.0, 0.1 … 0.9 and never reaches 1.0 here.
            Logger.i("FIRMWARE PROGRESS: %f WRITE COMMAND: %d/%d", percentComplete, (packetsSent + 1), writeCommandCount);

            if (listener != null) {
                listener.onFirmwareWriteProgressUpdated(percentComplete);
            }
            commandCenter.queueCommand(currentWriteCommand);
        }
    }

    /**
     * Stops the process of firmware
     */
    public void dispose() {
        // The listener is cleared first so the final INACTIVE change is not reported. On an idle
        // updater nothing happens. Mid-update it goes straight to INACTIVE without ABORT, so no
        // abort command is queued, but the queue is dropped and the chunk in flight invalidated
        // as in ABORT, so no reply sends further chunks.
        listener = null;
        synchronized (this) {
            writeQueue = null;
        }
        if (currentWriteCommand != null) {
            currentWriteCommand.responseReceived = true;
            GTCommandTimeoutTracker.invalidateTimeout(currentWriteCommand);
        }
        setState(FirmwareUpdateState.INACTIVE);
    }

    /**
     * Returns the state of firmware
     *
     * @return {@link FirmwareUpdateState}
     */
    public FirmwareUpdateState getFirmwareUpdateState() {
        return state;
    }

    /**
     * Returns the succeeded system info called by firmware update
     *
     * @return {@link SystemInfoResponseData}
     */
    public SystemInfoResponseData getSuccessfulSystemInfo() {
        // Set only when the rebooted device reports the file's version, and never cleared.
        return successfulSystemInfo;
    }

    /**
     * Set the taldera listener
     * Could be set to null.
     *
     * @param listener - the {@link GTFirmwareUpdaterListener} to listen for changes
     */
    public void setFirmwareUpdaterListener(GTFirmwareUpdaterListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the firmware update process
     */
    public void startFirmwareUpdate() {
        // Empty firmware data is ignored, as is a call while an update is already running.
        if (firmwareData.length > 0) {
            if (state == FirmwareUpdateState.INACTIVE) {
                setState(FirmwareUpdateState.INITIALIZING);
            }
        }
    }

    /**
     * Abort the firmware update via a set state
     */
    public void stopFirmwareUpdate() {
        // Ignored while INACTIVE, ABORT, UPDATE_FAILED or UPDATE_SUCCEEDED. Otherwise it queues an
        // abort command and ends in INACTIVE.
        setState(FirmwareUpdateState.ABORT);
    }
}

package com.taldera.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.CommandMode;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTDeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Call {@link #getInstance()} to obtain TaldeRa Connection Manager
 * <p>
 * GTConnectionManager maintains the connection from the TaldeRa SDK to the TaldeRa device.
 * Commands are written to the device with {@link #writeCommand(GTCommand)}.
 * <p>
 * Register a {@link GTConnectionManager.GTDeviceTypeChangedListener} with {@link #addDeviceTypeChangedListener(GTDeviceTypeChangedListener)} to be told when the device type changes.
 * <p>
 * In order to register to listen for connection state/error changes, add a {@link GTConnectionManager.GTConnectionListener} with {@link #addGtConnectionListener(GTConnectionListener)}
 * <p>
 * Establish a connection with {@link #scanAndConnect(GTDeviceType)}; {@link #scanAndConnect()} then reuses its type.
 * <p>
 * If you wish to change the TaldeRa device that is being used, disconnect from
 * the currently connected device with {@link #disconnect()} and {@link #clearConnectedTalderaAddress()}. You may then scan and connect to another TaldeRa.
 * <p>
 * Listen for errors with {@link GTConnectionListener#onConnectionError(GTConnectionState, GTConnectionError)}.
 */
public final class GTConnectionManager {

    private static GTConnectionManager instance;

    /**
     * Each list is locked while it is iterated and while listeners are added or removed, so
     * registration may come from any thread.
     */
    private final List<GTConnectionListener> connectionListeners = new ArrayList<>();
    private final List<NrfDiscoveryListener> nrfDiscoveryListeners = new ArrayList<>();
    private final List<GTDeviceTypeChangedListener> deviceTypeListeners = new ArrayList<>();

    private final UsbSerialConnection usbConnection;
    private final BleDeviceScanner bluetoothConnection;
    /**
     * The USB and Bluetooth connections share this one callback, so both report into the same
     * listeners whichever one is active.
     */
    private final BleDeviceScanner.ScanListener connectionCallback = new BleDeviceScanner.ScanListener() {

        @Override
        public void onConnected(BluetoothDevice device) {
            // A connected Bluetooth device is reported to the nRF discovery listeners, on the
            // thread that delivered the callback.
            notifyNrfDeviceFound(device);
        }

        @Override
        public void onConnectionStateChanged(GTConnectionState status, GTConnectionError errorInformation) {
            notifyConnectionStateChanged(status, errorInformation);
        }
    };

    /**
     * Starts as DISCONNECTED and changes only through notifyConnectionStateChanged.
     */
    private GTConnectionState connectionState = GTConnectionState.DISCONNECTED;
    /**
     * Null until scanAndConnect(GTDeviceType) is first called. It is kept after a disconnect.
     */
    private GTDeviceType deviceType;

    /**
     * Null until the first scanAndConnect, so disconnect, stopScan and writeCommand do nothing
     * before then.
     */
    private ConnectionBase activeConnection;

    /**
     * Reports BLUETOOTH even before any connection has been chosen.
     */
    private CommandMode commandMode = CommandMode.BLUETOOTH;

    private GTConnectionManager() {
        usbConnection = new UsbSerialConnection(connectionCallback);
        bluetoothConnection = new BleDeviceScanner(connectionCallback);
    }

    public static GTConnectionManager getInstance() {
        if (instance == null) {
            instance = new GTConnectionManager();
        }
        return instance;
    }

    private void useUsbConnection() {
        commandMode = CommandMode.USB;
        activeConnection = usbConnection;

        // Hands the current device type to the newly active connection. The type must already be
        // set, which scanAndConnect does first.
        activeConnection.handleDeviceType(getDeviceType());
    }

    private void notifyNrfDeviceFound(final BluetoothDevice device) {
        synchronized (nrfDiscoveryListeners) {
            for (NrfDiscoveryListener listener : nrfDiscoveryListeners) {
                listener.onNrfDeviceFound(device);
            }
        }
    }

    private void notifyConnectionStateChanged(final GTConnectionState state, final GTConnectionError error) {
        // The state is stored at once on the calling thread, but listeners run later on the UI
        // thread. getGtConnectionState() may therefore already show a state that listeners have
        // not yet heard about.
        connectionState = state;
        final boolean noError = error == null;
        TaldeRa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A listener must not add or remove connection listeners from inside its callback.
                // The lock is reentrant and the list is being iterated, so the change would throw
                // ConcurrentModificationException.
                synchronized (connectionListeners) {
                    for (GTConnectionListener listener : connectionListeners) {
                        // Each listener gets exactly one call: the state update when there is no
                        // error, otherwise the error callback with the same state.
                        if (noError) {
                            listener.onConnectionStateUpdated(state);
                        } else {
                            listener.onConnectionError(state, error);
                        }
                    }
                }
            }
        });
    }

    //
    // Private
    //

    private void setDeviceType(GTDeviceType type) {
        deviceType = type;
        // Listeners are notified on every call, even when the type is unchanged.
        notifyDeviceTypeChanged();
    }

    private void useBluetoothConnection() {
        commandMode = CommandMode.BLUETOOTH;
        activeConnection = bluetoothConnection;
        activeConnection.handleDeviceType(getDeviceType());
    }

    private void notifyDeviceTypeChanged() {
        synchronized (deviceTypeListeners) {
            for (GTDeviceTypeChangedListener gtDeviceTypeChangedListener : deviceTypeListeners) {
                gtDeviceTypeChangedListener.onDeviceTypeChanged(deviceType);
            }
        }
    }

    //
    // Public
    //

    /**
     * Adds a listener to notify of device type changes.
     *
     * @param listener A listener of GT device related changes as {@link GTDeviceTypeChangedListener}
     */
    public void addDeviceTypeChangedListener(GTDeviceTypeChangedListener listener) {
        synchronized (deviceTypeListeners) {
            // Removing first keeps out duplicates and moves an already registered listener to the
            // end.
            deviceTypeListeners.remove(listener);
            deviceTypeListeners.add(listener);
        }
    }

    /**
     * Adds a listener to notify of connection state changes and connection errors.
     *
     * @param listener A listener of connection changes as {@link GTConnectionListener}
     */
    public void addGtConnectionListener(GTConnectionListener listener) {
        synchronized (connectionListeners) {
            // Unlike the other add methods, a listener that is already present keeps its place in
            // the list.
            if (!connectionListeners.contains(listener)) {
                connectionListeners.add(listener);
            }
        }
    }

    /**
     * Registers a listener with TaldeRa connection manager
     * Listener will be notified when a new nRF device is found
     *
     * @param listener {@link GTConnectionManager.NrfDiscoveryListener}
     */
    public void addNrfDiscoveryListener(NrfDiscoveryListener listener) {
        synchronized (nrfDiscoveryListeners) {
            nrfDiscoveryListeners.remove(listener);
            nrfDiscoveryListeners.add(listener);
        }
    }

    /**
     * Clears the stored address of a connected device.
     */
    public void clearConnectedTalderaAddress() {
        ConnectedAddressStore.clearConnectedAddress();
    }

    /**
     * Disconnects the active connection and stops retry attempts
     */
    public void disconnect() {
        if (activeConnection != null) {
            activeConnection.failConnection();
        }
    }

    /**
     * Disconnects the active connection without stopping retry attempts.
     */
    public void disconnectWithRetry() {
        if (activeConnection != null) {
            activeConnection.disconnect();
        }
    }

    /**
     * Gets the current command mode (USB/Bluetooth)
     *
     * @return The current {@link CommandMode}
     */
    public CommandMode getCommandMode() {
        return commandMode;
    }

    /**
     * Gets the stored address of the connected device.
     *
     * @return The device address
     */
    public String getConnectedTalderaAddress() {
        return ConnectedAddressStore.getConnectedAddress();
    }

    /**
     * @return {@link GTDeviceType} of the current device (or last connected device if disconnected.)
     */
    public GTDeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Gets the current connection state.
     *
     * @return The current {@link GTConnectionState}
     */
    public GTConnectionState getGtConnectionState() {
        return connectionState;
    }

    /**
     * Returns whether or not the device has USB/OTG support
     * <p>
     * Note that if this function returns true it does not mean that there is a
     * TaldeRa in the phone's USB port. Only that there is the required USB hardware.
     *
     * @return {@code true} if this device has USB/OTG support, {@code false} otherwise.
     */
    public boolean hasUSBSupport() {
        return TaldeRa.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * <p>Determines whether a TaldeRa device is connected.</p>
     *
     * @return {@code true} if a TaldeRa device is connected, {@code false} otherwise.
     */
    public boolean isConnected() {
        return connectionState == GTConnectionState.CONNECTED;
    }

    /**
     * <p>Determines whether or not the USB device attached is a TaldeRa device.</p>
     *
     * @return {@code true} if a USB TaldeRa device is attached, {@code false} otherwise.
     */
    public boolean isUSBTaldeRaAttached() {
        return usbConnection.isUsbAttached();
    }

    /**
     * Removes a listener from TaldeRa connection manager. Listener will no longer get notified of Device Type related events
     *
     * @param listener A listener of GT device related changes as {@link GTDeviceTypeChangedListener}
     */
    public void removeDeviceTypeChangedListener(GTDeviceTypeChangedListener listener) {
        synchronized (deviceTypeListeners) {
            deviceTypeListeners.remove(listener);
        }
    }

    /**
     * Removes a TaldeRa connection listener from TaldeRa connection manager. Listener will no longer get notified of TaldeRa connection related events
     *
     * @param listener {@link GTConnectionManager.GTConnectionListener}
     */
    public void removeGtConnectionListener(GTConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Removes a listener from TaldeRa connection manager. Listener will no longer get notified nRF devices
     *
     * @param listener {@link GTConnectionManager.NrfDiscoveryListener}
     */
    public void removeNrfDiscoveryListener(NrfDiscoveryListener listener) {
        synchronized (nrfDiscoveryListeners) {
            nrfDiscoveryListeners.remove(listener);
        }
    }

    /**
     * Scans for and connects to a TaldeRa of the current device type. Before any
     * scanAndConnect(GTDeviceType) there is none, and it throws an {@link UnsupportedOperationException}.
     */
    public void scanAndConnect() {
        // Reuses the type from the last scanAndConnect(GTDeviceType) call.
        scanAndConnect(deviceType);
    }

    /**
     * Scans for and connects to a TaldeRa device of a given type.
     * V1, NRF, PRO_USB and null throw an {@link UnsupportedOperationException}.
     * @param type {@link GTDeviceType}
     */
    public void scanAndConnect(GTDeviceType type) {
        // Rejected before the type is stored, so device-type listeners are not notified for these
        // types.
        if (type == null || type == GTDeviceType.V1 || type == GTDeviceType.NRF || type == GTDeviceType.PRO_USB) {
            throw new UnsupportedOperationException(String.format("Device type %s not supported", type));
        }
        // Device-type listeners hear of the new type before the active connection switches.
        setDeviceType(type);
        // PRO and MESH select Bluetooth. A type not listed here leaves the active connection and
        // command mode as they were.
        switch (deviceType) {
            case NRF:
            case PRO:
            case MESH:
            case V1:
                useBluetoothConnection();
                break;
            case PRO_USB:
                useUsbConnection();
                break;
        }
    }

    /**
     * Stops scanning on the active connection
     */
    public void stopScan() {
        if (activeConnection != null) {
            activeConnection.release();
        }
    }

    /**
     * Not available in this SDK; always throws {@link UnsupportedOperationException}.
     */
    public void updateTalderaMacForPostDfuUpdate() {
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }

    /**
     * Writes a given command to the active connection
     *
     * @param gtCommand The command to write
     */
    public void writeCommand(GTCommand gtCommand) {
        // Commands written before any connection has been chosen are dropped without notice.
        if (activeConnection != null) {
            activeConnection.writeCommand(gtCommand);
        }
    }

    /**
     * Register a listener to receive a {@link BluetoothDevice} object for each TaldeRa nRF device found
     */
    public interface NrfDiscoveryListener {

        void onNrfDeviceFound(BluetoothDevice device);
    }

    //
    // Interfaces
    //

    /**
     * Register a listener for connection state changes.
     */
    public interface GTConnectionListener {

        /**
         * Notifies listeners of connection state changes
         */
        void onConnectionStateUpdated(GTConnectionState status);

        /**
         * Notifies listeners of connection error state changes
         *
         * @param status               the new connection state {@link GTConnectionState} corresponding to the error encountered
         * @param gtConnectionErrorInformation connection error information, cannot be null
         */
        void onConnectionError(GTConnectionState status, GTConnectionError gtConnectionErrorInformation);
    }

    public interface GTDeviceTypeChangedListener {

        void onDeviceTypeChanged(GTDeviceType deviceType);
    }
}

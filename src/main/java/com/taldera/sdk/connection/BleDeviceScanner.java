/*
 * Scans for Bluetooth LE devices that advertise the service UUID chosen for the current device
 * type, and connects to the first one that passes the saved-address and RSSI checks. On API 21 and
 * higher, results arrive through a ScanCallback with ScanFilters; on the legacy path, onLeScan
 * parses the raw advertisement itself. Both paths meet in onDeviceFound, which uses
 * connectingDevice so that only one device is acted on per scan; each new scan and each disconnect
 * clear it. In NRF mode, a device named DfuTarg is handed to the listener's onConnected instead of
 * being connected here, and its address is stored so later scans stay in NRF mode. The disconnect
 * paths stop scanning, report DISCONNECTED and may start a new scan with the same device type.
 */
package com.taldera.sdk.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.BroadcastUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scan for and find available devices.
 */
class BleDeviceScanner extends ConnectionBase implements BluetoothAdapter.LeScanCallback, BluetoothConnection.ConnectionListener {
    
    /**
     * Compared against advertised UUIDs in onLeScan and used by updateScanFilter to build the scan
     * filter for the matching device type.
     */
    static final UUID UUID_V1_SERVICE = UUID.fromString("f0abaaee-ebfa-f96f-28da-076c35a521db");
    static final UUID UUID_MESH_SERVICE = UUID.fromString("1276aaee-df5e-11e6-bf01-fe55135034f3");
    static final UUID UUID_PRO_SERVICE = UUID.fromString("f592aaee-0447-4380-ac5e-c4d350609b6d");
    private static final UUID UUID_NRF_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    
    private final ScanListener scanListener;
    /**
     * Created with this scanner as its listener, so its connection events arrive at onConnected,
     * onReady, onDisconnected and the failure callbacks below.
     */
    private final BluetoothConnection bluetoothConnection;
    private final BluetoothAdapterManager bluetoothAdapterManager;
    // state
    private BluetoothDevice connectingDevice;
    // Bluetooth connection scan settings
    private UUID serviceUuid;
    /**
     * Built only on API 21 and higher by initScanCallback, and stays null below that;
     * updateScanFilter resets it to one filter per scan, and startScanning may add a second.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    /**
     * Stays null below API 21, and is then passed to the adapter manager as null while discovery
     * goes through onLeScan.
     */
    private ScanCallback scanCallback;
    private String deviceName;
    
    /**
     * initScanCallback must run here so that scanFilters exists before the first startScanning
     * calls updateScanFilter.
     */
    BleDeviceScanner(ScanListener listener) {
        super(listener);
        this.scanListener = listener;
        bluetoothAdapterManager = BluetoothAdapterManager.getInstance();
        bluetoothConnection = new BluetoothConnection(context, this);
        
        initScanCallback();
    }
    
    /**
     * Parses one colon-separated address segment as hex, so "1A" gives 26; a segment that is not
     * hex makes Long.parseLong throw NumberFormatException.
     */
    private long parseHexAddressPart(String addressSegment) {
        return Long.parseLong(addressSegment, 16);
    }
    
    /**
     * Adds the offset within one byte and pads to two lowercase hex digits. For example, "07" plus
     * 2 gives "09", "0e" plus 2 gives "10", and "fe" plus 2 wraps to "00".
     */
    private static String addHexOffset(final int hexOffset, final String hex) {
        // Input longer than two digits is masked too, so "1ff" plus 2 gives 0x201 & 0xFF, which is
        // "01".
        if (Long.toHexString((hexOffset + Long.parseLong(hex, 16)) & 0xFF).length() < 2) {
            return "0" + Long.toHexString((hexOffset + Long.parseLong(hex, 16)) & 0xFF);
        } else {
            return Long.toHexString((hexOffset + Long.parseLong(hex, 16)) & 0xFF);
        }
    }
    
    /**
     * Walks the advertisement as a series of structures, each a length byte, a type byte and
     * length minus one data bytes, collecting 16-bit and 128-bit service UUIDs and skipping all
     * other types. It stops at a zero length, which marks padding, or at a structure claiming more
     * bytes than remain. For example, 03 03 0D 18 yields one UUID,
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static List<UUID> parseServiceUuids(byte[] scanRecord) {
        List<UUID> serviceUuids = new ArrayList<>();
        // Advertisement fields are little-endian, so getShort and getLong read multi-byte values
        // in that order.
        ByteBuffer buf = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.remaining() > 2) {
            int length = buf.get() & 0xFF;
            if (length == 0) {
                break;
            }
            
            byte type = buf.get();
            // The length includes the type byte
            int dataLength = length - 1;
            if (dataLength > buf.remaining()) {
                break;
            }
            
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (dataLength >= 2) {
                        // getShort is signed, but %x formats a negative short as its unsigned
                        // value, so the bytes AA FE give "0000feaa" rather than a sign-extended
                        // value.
                        serviceUuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buf.getShort())));
                        dataLength -= 2;
                    }
                    // Skips a leftover odd byte so the next structure starts at the right
                    // position.
                    buf.position(buf.position() + dataLength);
                    break;
                
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (dataLength >= 16) {
                        // The 128-bit UUID is stored least significant byte first, so the first
                        // eight bytes form the low half.
                        long lsb = buf.getLong();
                        long msb = buf.getLong();
                        serviceUuids.add(new UUID(msb, lsb));
                        dataLength -= 16;
                    }
                    buf.position(buf.position() + dataLength);
                    break;
                
                default:
                    buf.position(buf.position() + dataLength);
                    break;
            }
        }
        
        return serviceUuids;
    }
    
    /**
     * Called for every candidate from either scan path; it either hands a DfuTarg device to the
     * listener or starts a connection, and only ever for the first qualifying result.
     */
    private void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi) {
        String connectedAddress;
        boolean isValidRssi;
        
        // Results may keep arriving until release stops the scan, so the connectingDevice check
        // keeps a second match from being handled.
        if (deviceType == GTDeviceType.NRF && isDfuTarget(bluetoothDevice) && connectingDevice == null) {
            connectingDevice = bluetoothDevice;
            release();
            // Once stored, this address makes startScanning switch to NRF mode, until onConnected
            // clears it.
            NrfAddressStore.saveNrfAddress(bluetoothDevice.getAddress());
            scanListener.onConnected(bluetoothDevice);
        } else {
            connectedAddress = ConnectedAddressStore.getConnectedAddress();
            // Check if we have a saved device address, if we do we check if the device found matches that address
            logScan("FOUND A BLUETOOTH DEVICE: " + bluetoothDevice.toString());
            // With no saved address, any device passes; otherwise only the one with that exact
            // address does.
            if (connectedAddress == null || bluetoothDevice.getAddress().equals(connectedAddress)) {
                if (connectedAddress == null) {
                    logScan("NO SAVED ADDRESS TO COMPARE AGAINST");
                } else {
                    logScan("DEVICE ADDRESS MATCHES SAVED DEVICE ADDRESS");
                }
                isValidRssi = isValidRssi(rssi);
                logScan("VALID RSSI: " + isValidRssi + " RSSI: " + rssi);
                if (isValidRssi && connectingDevice == null) {
                    // Set before release and connect, so results delivered in the meantime fall
                    // through the null check above.
                    connectingDevice = bluetoothDevice;
                    Logger.i("FOUND ACMELINK, ATTEMPTING TO CONNECT: %s", bluetoothDevice.toString());
                    release();
                    notifyConnectionState(GTConnectionState.CONNECTING, null);
                    bluetoothConnection.connect(bluetoothDevice);
                }
            } else {
                logScan("DEVICE ADDRESS DOES NOT MATCH SAVED ADDRESS: " + connectedAddress);
            }
        }
    }
    
    /**
     * Stops scanning and drops the link first, then pauses the queue and notifies, and finally
     * sends the local "gt-disconnected" broadcast.
     */
    private void handleDisconnect(boolean restartScan, GTConnectionError error) {
        release();
        bluetoothConnection.disconnect();
        disconnectAndNotify(restartScan, error);
        BroadcastUtils.sendLocalBroadcast(context, "gt-disconnected");
    }
    
    private static boolean isValidRssi(int rssi) {
        // Accepts -90 to -10 inclusive, so -60 passes while -95 and -5 are rejected.
        return rssi <= -10 && rssi >= -90;
    }
    
    /**
     * Lets the legacy scan path accept, in NRF mode, a device that advertises the mesh service and
     * has the saved address.
     */
    private boolean matchesNrfTarget(BluetoothDevice bluetoothDevice, List<UUID> uuids) {
        return deviceType == GTDeviceType.NRF
                && uuids.contains(UUID_MESH_SERVICE)
                && bluetoothDevice.getAddress().equals(ConnectedAddressStore.getConnectedAddress());
    }
    
    /**
     * A stored NRF address overrides the requested type, so an interrupted update keeps scanning
     * in NRF mode.
     */
    private void startScanning(GTDeviceType deviceType) {
        GTDeviceType type = deviceType;
        
        // Switch the scanning type, to dfu mode, if device was previously upgraded and didn't complete
        if (NrfAddressStore.getNrfAddress() != null) {
            Logger.d("Switching to NRF scan because update was interrupted");
            type = GTDeviceType.NRF;
        }
        
        // Stores the type in the inherited field, which updateScanFilter and restartScan read.
        this.deviceType = type;
        updateScanFilter();
    
        if (type == GTDeviceType.NRF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android matches a result if any filter in the list matches, so NRF mode accepts
            // devices advertising either the NRF service or the mesh service.
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID_MESH_SERVICE)).build());
        }
        
        BluetoothAdapterManager.BluetoothStatus status = bluetoothAdapterManager.getBluetoothStatus();
        // In any other adapter status, only a log line is written: no scan starts and no state is
        // reported.
        if (status == BluetoothAdapterManager.BluetoothStatus.SUPPORTED_AND_ENABLED) {
            // Saved device address, if any, for logging
            String address = ConnectedAddressStore.getConnectedAddress();
            Logger.i("INITIATING SCAN FOR ACMELINK: %s", address == null ? "ANY" : address);
            notifyConnectionState(GTConnectionState.SCANNING, null);
            // Scanning
            connectingDevice = null;
            // Stopping any running scan and dropping any connection before starting keeps repeated
            // calls from stacking scans.
            bluetoothAdapterManager.stopLeScan(this, scanCallback);
            bluetoothConnection.disconnect();
            bluetoothAdapterManager.startLeScan(this, scanCallback, scanFilters, scanSettings);
        } else {
            Logger.i("UNABLE TO SCAN AND CONNECT - STATUS: " + status.toString());
        }
    }
    
    private void logScan(String message) {
        // Detailed scan logging is disabled.
    }
    
    /**
     * Shared by handleDisconnect and onDisconnected; error is null for a plain disconnect.
     */
    private void disconnectAndNotify(boolean restartScan, GTConnectionError error) {
        commandCenter.pauseQueue();
        commandCenter.handleDeviceChargingState(false);
        // Reset some variables
        connectingDevice = null;
        // Update the last connection time
        UserDataStore.getInstance().updateLastConnectedTime();
        notifyConnectionState(GTConnectionState.DISCONNECTED, error);
        if (restartScan) {
            restartScan();
        }
    }
    
    /**
     * Matches only a device named DfuTarg, ignoring case; with no saved address, any such device
     * matches. Otherwise both addresses must have six colon-separated segments, and the last
     * segments must differ by exactly one, so saved ...:4F matches found ...:50 but not ...:51.
     */
    private boolean isDfuTarget(BluetoothDevice device) {
        boolean isDfuTarget = false;
        if (device.getName() != null) {
            if (device.getName().equalsIgnoreCase("DfuTarg")) {
                String connectedAddress;
                connectedAddress = ConnectedAddressStore.getConnectedAddress();
                if (connectedAddress == null) {
                    return true;
                }
                String[] receivedAddressSegments = device.getAddress().split(":");
                String[] connectedAddressSegments = connectedAddress.split(":");
                long receivedAddress = parseHexAddressPart(receivedAddressSegments[5]);
                long connectedAddressSegment = parseHexAddressPart(connectedAddressSegments[5]);
                long diff = Math.abs(receivedAddress - connectedAddressSegment);
                isDfuTarget = diff == 1;
            }
        }
        return isDfuTarget;
    }
    
    @TargetApi(21)
    private void initScanCallback() {
        // On lollipop we should use new scan filtering instead of the deprecated startLeScan!
        if (scanCallback == null) {
            // Below API 21, no callback or filters are built, and discovery relies on the
            // LeScanCallback path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanFilters = new ArrayList<>();
                // Setup the scan settings for the mode that we want to scan in
                ScanSettings.Builder builder = new ScanSettings.Builder();
                
                // Low latency scanning uses more battery but finds devices fastest.
                scanSettings = builder
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                
                scanCallback = new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }
                    
                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }
                    
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (result != null && result.getDevice() != null) {
                            deviceName = result.getDevice().getName();
                            // Service UUID matching is already done by the scan filters on this
                            // path, so only the address, RSSI and DfuTarg checks remain.
                            onDeviceFound(result.getDevice(), result.getRssi());
                        }
                    }
                };
            }
        }
    }
    
    private void restartScan() {
        // Reuses the current deviceType, which may be NRF if the previous startScanning switched
        // it.
        startScanning(deviceType);
    }
    
    private void updateScanFilter() {
        // A device type not listed here keeps whatever serviceUuid was set before.
        switch (this.deviceType) {
            case V1:
                serviceUuid = UUID_V1_SERVICE;
                break;
            case MESH:
                serviceUuid = UUID_MESH_SERVICE;
                break;
            case PRO:
                serviceUuid = UUID_PRO_SERVICE;
                break;
            case NRF:
                serviceUuid = UUID_NRF_SERVICE;
                break;
        }
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuid.toString())).build();
            // Clearing first leaves only the current type's filter, so startScanning can append
            // the mesh filter for NRF mode.
            scanFilters.clear();
            scanFilters.add(filter);
        }
    }
    
    @Override
    public void onConnected(BluetoothDevice device) {
        if (device != null) {
            NrfAddressStore.clearNrfAddress();
            ConnectedAddressStore.saveConnectedAddress(device.getAddress());
        }
        UserDataStore.getInstance().updateLastConnectedTime();
    }
    
    @Override
    void onConnectionError(GTConnectionError error) {
        // Reports the error without restarting the scan, unlike disconnect.
        handleDisconnect(false, error);
    }
    
    @Override
    void writeCommand(final GTCommand command) {
        // The send is posted to the UI thread rather than run on the caller's thread.
        TaldeRa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bluetoothConnection.sendCommand(command);
            }
        });
    }
    
    @Override
    void handleDeviceType(GTDeviceType deviceType) {
        startScanning(deviceType);
    }
    
    @Override
    protected boolean isEchoSupported() {
        // Echo support follows whether the connection reports itself ready.
        return bluetoothConnection.isConnectionReady();
    }
    
    @Override
    protected void onConnectionEstablished() {
        bluetoothConnection.onEchoProcessed();
    }
    
    @Override
    void release() {
        // Only stops scanning; an open connection stays up.
        bluetoothAdapterManager.stopLeScan(this, scanCallback);
    }
    
    @Override
    void disconnect() {
        // Passes true to restart the scan, with no error, after tearing down.
        handleDisconnect(true, null);
    }
    
    /**
     * Adds 2 within one byte to the second, third and fourth segments, uppercases all segments and
     * saves the result; for example, "AA:07:0E:FE:11:22" becomes "AA:09:10:00:11:22".
     */
    void shiftSavedAddress() {
        // Shifts parts 1 to 3 of the saved device address by 2 and saves the result
        String connectedAddress = ConnectedAddressStore.getConnectedAddress();
        if (connectedAddress != null) {
            String[] parts = connectedAddress.split(":");
            parts[1] = addHexOffset(2, parts[1]);
            parts[2] = addHexOffset(2, parts[2]);
            parts[3] = addHexOffset(2, parts[3]);
            
            StringBuilder finalString = new StringBuilder();
            
            for (String part : parts) {
                finalString.append(part.toUpperCase());
                finalString.append(":");
            }
            
            // Removes the trailing colon added after the last segment.
            ConnectedAddressStore.saveConnectedAddress(finalString.toString().substring(0, finalString.length() - 1));
        }
    }
    
    @Override
    public void onConnectionFailed() {
        // Connection failure, service discovery failure and missing characteristics all go through
        // disconnect, which restarts the scan.
        disconnect();
    }
    
    @Override
    public void onDisconnected() {
        // Unlike disconnect, this skips stopping the scan, dropping the connection and sending the
        // broadcast, but still restarts scanning.
        disconnectAndNotify(true, null);
    }
    
    @Override
    public void onServiceDiscoveryFailed() {
        disconnect();
    }
    
    @SuppressWarnings("HandlerLeak")
    @Override
    public void onReady() {
        // Waits 1000 ms on the main looper before starting the inherited connection check.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startConnectionCheck();
            }
        }, 1000);
    }
    
    @Override
    public void onCharacteristicsMissing() {
        disconnect();
    }
    
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Legacy path: the raw record is parsed here because no scan filter is applied.
        List<UUID> uuids = parseServiceUuids(scanRecord);
        if (uuids.contains(serviceUuid) || matchesNrfTarget(bluetoothDevice, uuids)) {
            onDeviceFound(bluetoothDevice, rssi);
        } else {
            logScan("DEVICE DID NOT HAVE MATCHING ACMELINK SERVICE UUID");
        }
    }
    
    /**
     * Listener for the scanner class which notifies listeners about the status of
     * the connection to the Bluetooth device.
     */
    interface ScanListener extends ConnectionBase.ConnectionStateListener {
        /**
         * Called with the DfuTarg device found in NRF mode; no connection is opened for it by this
         * class.
         */
        void onConnected(BluetoothDevice device);
    }
}

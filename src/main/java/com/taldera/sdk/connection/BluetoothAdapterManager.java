/*
 * Wraps the device's Bluetooth adapter in a lazily created singleton that reports support and
 * enabled state and starts or stops Bluetooth LE scans. The adapter is looked up once from the
 * system Bluetooth service when the instance is built, and stays null on hardware without one, so
 * each method checks it first. Scan calls pick the API by Android version: Lollipop and later use
 * BluetoothLeScanner with the ScanCallback, older releases use the adapter's own LeScanCallback
 * methods; callers pass both callbacks and only one is used.
 */
package com.taldera.sdk.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;

import java.util.List;

public final class BluetoothAdapterManager {

    private static BluetoothAdapterManager instance;

    private final BluetoothAdapter bluetoothAdapter;

    private BluetoothAdapterManager() {
        BluetoothManager bluetoothManager = (BluetoothManager) TaldeRa.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
    }

    /**
     * Builds the instance on first call, so TaldeRa's context must be available by then.
     */
    public static BluetoothAdapterManager getInstance() {
        if (instance == null) {
            instance = new BluetoothAdapterManager();
        }
        return instance;
    }

    /**
     * The user's answer comes back to the activity's onActivityResult with this request code.
     */
    public static void showRequestBluetoothPermissionDialog(Activity activity, @SuppressWarnings("SameParameterValue") int requestCode) {
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBluetoothIntent, requestCode);
    }

    @SuppressWarnings("deprecation")
    void stopLeScan(BluetoothAdapter.LeScanCallback leScanCallback, ScanCallback scanCallback) {
        if (bluetoothAdapter == null) {
            Logger.w("Attempting to stop LE Scan without a Bluetooth Adapter");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            // The scanner can be null, as when Bluetooth is off; the stop is then skipped without
            // logging.
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }

        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @SuppressWarnings("deprecation")
    void startLeScan(BluetoothAdapter.LeScanCallback leScanCallback, ScanCallback scanCallback, List<ScanFilter> filters, ScanSettings settings) {
        if (bluetoothAdapter == null) {
            Logger.w("Attempting to start LE Scan without a Bluetooth Adapter");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(filters, settings, scanCallback);
            }
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    //
    // Public
    //

    public boolean bluetoothIsEnabled() {
        // False both when there is no adapter and when it is switched off.
        return bluetoothAdapter != null
                && bluetoothAdapter.isEnabled();
    }

    public boolean deviceSupportsBluetooth() {
        return bluetoothAdapter != null;
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
    }

    public BluetoothStatus getBluetoothStatus() {
        // Checks support first: with no adapter the result is NOT_SUPPORTED; with an adapter, its
        // enabled state chooses between the other two values.
        return (deviceSupportsBluetooth() && bluetoothIsEnabled()) ? BluetoothStatus.SUPPORTED_AND_ENABLED
                : (deviceSupportsBluetooth() && !bluetoothIsEnabled()) ? BluetoothStatus.SUPPORTED_NOT_ENABLED
                : BluetoothStatus.NOT_SUPPORTED;
    }

    public enum BluetoothStatus {
        SUPPORTED_AND_ENABLED,
        SUPPORTED_NOT_ENABLED,
        NOT_SUPPORTED
    }
}

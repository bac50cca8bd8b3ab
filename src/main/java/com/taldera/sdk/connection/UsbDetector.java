package com.taldera.sdk.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.taldera.sdk.logs.Logger;

import java.util.Map;

/**
 * Finds a supported USB device in the system's device list and reports USB detach broadcasts to a
 * listener. A device matches on vendor id 8137 and product id 33153. Where the OS exposes a
 * product name, the name must also equal "TALDERA PRO", ignoring case and surrounding spaces.
 * Detach notices reach the listener only between registerDetachReceiver and
 * unregisterDetachReceiver.
 */
final class UsbDetector
{
    private final Context context;
    private final UsbManager usbManager;

    private final UsbDetectorListener listener;
    private final BroadcastReceiver detachReceiver;

    interface UsbDetectorListener
    {
        void onDeviceDetached();
    }

    UsbDetector(Context context, UsbManager usbManager, UsbDetectorListener listener)
    {
        this.context = context;
        this.usbManager = usbManager;
        this.listener = listener;

        detachReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                handleIntent(intent);
            }
        };
    }

    private void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        // The intent's device extra is not checked, so detaching any USB device fires
        // onDeviceDetached.
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
        {
            notifyDetached();
        }
    }

    private void notifyDetached()
    {
        Logger.d("USB Device was detached");
        listener.onDeviceDetached();
    }

    /* package */ void registerDetachReceiver()
    {
        // Removing first keeps repeated scans from registering the receiver twice.
        unregisterDetachReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(detachReceiver, filter);
    }

    /* package */ void unregisterDetachReceiver()
    {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. Ignoring it lets callers unregister without tracking state.
            context.unregisterReceiver(detachReceiver);
        } catch (IllegalArgumentException ignored) {
            // Did not need unregistering (most likely was not registered)
        }
    }

    /* package */ UsbDevice findAttachedDevice()
    {
        UsbDevice device = null;

        if (usbManager != null)
        {
            Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (!deviceList.isEmpty())
            {
                for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet())
                {
                    UsbDevice usbDevice = entry.getValue();
                    int vid = usbDevice.getVendorId();
                    int pid = usbDevice.getProductId();

                    // The first entry whose ids match decides the result, and any later entries
                    // are never examined.
                    if (vid == 8137 && pid == 33153)
                    {
                        // Product name is only available on Lollipop and above
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            String productName = usbDevice.getProductName();
                            if (productName != null)
                            {
                                // A name mismatch returns null at once instead of checking later
                                // entries, while a null name is accepted on the ids alone.
                                if (!"TALDERA PRO".equalsIgnoreCase(productName.trim()))
                                {
                                    //Not our device
                                    return null;
                                }
                            }
                        }

                        // Below Lollipop, or when the name is null, the id match alone is enough.
                        device = usbDevice;
                        break;
                    }
                }
            }
        }

        return device;
    }

    /* package */ boolean isDeviceAttached() {
        // Scans the full device list again on every call.
        return (findAttachedDevice() != null);
    }
}

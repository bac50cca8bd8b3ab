package com.taldera.sdk.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.BroadcastUtils;

/**
 * Opens a USB serial link to a given device and passes its incoming bytes to a listener. connect
 * registers a receiver for the permission broadcast and then tries to open the device. Without
 * permission it asks the system, and a granted reply re-enters openConnection with the device
 * taken from the intent. Opening runs on a dedicated high-priority handler thread, which
 * configures the port and then reports success or failure back on the UI thread. The serialPort
 * field is shared between that thread and the callers of isConnected, getSerialPort and
 * disconnect.
 */
final class UsbConnector
{
    private final Context context;
    private final UsbConnectorListener listener;
    private final UsbManager usbManager;

    private final BroadcastReceiver permissionReceiver;
    private final Handler handler;

    private UsbSerialDevice serialPort;

    /**
     * onConnected, and failures raised on the worker thread, arrive through TaldeRa.runOnUiThread.
     * onDataReceived comes from the serial library's read callback, and onPermissionDenied comes
     * from the permission receiver.
     */
    interface UsbConnectorListener
    {
        void onConnected();
        void onDataReceived(byte[] data);
        void onConnectionFailed();
        void onPermissionDenied();
    }

    UsbConnector(Context context, UsbManager usbManager, UsbConnectorListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = usbManager;

        // All open attempts run one after another on this single thread, so two posted opens
        // cannot both create a port.
        HandlerThread handlerThread = new HandlerThread("GTUSBDeviceConnector Thread");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This action must match the intent built in requestPermission and the filter in
                // registerPermissionReceiver, or the reply is never seen.
                if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {

                    Bundle extras = intent.getExtras();
                    // Missing extras count as a denial.
                    boolean isGranted = (extras != null && extras.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED));
                    Logger.d("USB Device permission granted: %b", isGranted);

                    if (isGranted) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Re-enters openConnection, which now sees hasPermission true and posts
                        // the open. The receiver stays registered until disconnect or a failure.
                        openConnection(device);
                    } else {
                        unregisterPermissionReceiver();
                        listener.onPermissionDenied();
                    }
                }
            }
        };
    }

    private void openConnection(final UsbDevice device)
    {
        // A null manager fails at once on the calling thread, not through the UI thread like the
        // worker's failures.
        if (usbManager == null)
        {
            Logger.e("UsbManager was null. Unable connect to usb device");
            unregisterPermissionReceiver();
            listener.onConnectionFailed();
        }
        else if (!usbManager.hasPermission(device))
        {
            // Returns without notifying the listener; the outcome arrives later through
            // permissionReceiver.
            requestPermission(device);
        }
        else
        {
            Logger.i("CONNECTING to USB device: %s", device.getDeviceName());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // An existing port is reused and onConnected still fires, so a second connect
                    // reports connected again without reopening.
                    if (serialPort == null)
                    {
                        UsbDeviceConnection connection = usbManager.openDevice(device);
                        if (connection == null)
                        {
                            failConnection();
                            return;
                        }

                        // serialPort is assigned before the check below so that disconnect() can
                        // close it when open() returns false.
                        serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                        if (serialPort == null)
                        {
                            failConnection();
                            return;
                        }

                        if (!serialPort.open())
                        {
                            // disconnect closes the half-created port, sets serialPort back to
                            // null and broadcasts gt-connection-lost before the failure is
                            // reported.
                            disconnect();
                            failConnection();
                            return;
                        }

                        Logger.i("CONNECTED to USB device: %s", device.getDeviceName());

                        // Uses 115200 baud, 8 data bits and 1 stop bit; parity and flow control
                        // are passed as the library's code 0.
                        serialPort.setBaudRate(115200);
                        serialPort.setDataBits(8);
                        serialPort.setStopBits(1);
                        serialPort.setParity(0);
                        serialPort.setFlowControl(0);

                        // Reading starts only after the line is configured. Each received chunk
                        // goes straight to the listener on the library's callback thread, with no
                        // buffering here.
                        serialPort.read(new UsbSerialInterface.UsbReadCallback()
                        {
                            @Override
                            public void onReceivedData(byte[] data)
                            {
                                listener.onDataReceived(data);
                            }
                        });
                    }
                    else
                    {
                        Logger.i("USB Connection already exists for: %s. Will reuse connection.", device.getDeviceName());
                    }

                    // Reached both after a fresh open and when an existing port is reused.
                    TaldeRa.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onConnected();
                        }
                    });
                }
            });
        }
    }

    private void requestPermission(UsbDevice device)
    {
        if (usbManager == null)
        {
            Logger.e("UsbManager was null. Unable to check usb permissions");
            listener.onConnectionFailed();
            return;
        }

        Logger.i("Requesting user permission for USB device: %s", device.getDeviceName());
        // The system delivers the user's answer as a broadcast with this action, and
        // permissionReceiver acts on it only while it is registered.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        usbManager.requestPermission(device, permissionIntent);
    }

    private void registerPermissionReceiver() {
        // Unregistering first keeps a repeated connect from registering the same receiver twice.
        unregisterPermissionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        context.registerReceiver(permissionReceiver, filter);
    }

    private void unregisterPermissionReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Swallowing it lets this be called any number of times.
        try {
            context.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException ignored) {
            // Did not need unregistering (most likely was not registered)
        }
    }

    private void failConnection()
    {
        // Notify the listener on the UI thread
        TaldeRa.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the UI thread, so listeners see worker failures and onConnected on the
                // same thread.
                unregisterPermissionReceiver();
                listener.onConnectionFailed();
            }
        });
    }

    /* package */ UsbSerialDevice getSerialPort() {
        return serialPort;
    }

    /* package */ void connect(UsbDevice device)
    {
        registerPermissionReceiver();
        openConnection(device);
    }

    /* package */ boolean isConnected() {
        // True from the moment the port object is created until disconnect, which includes the
        // short time before open() succeeds.
        return (serialPort != null);
    }

    /* package */ void disconnect()
    {
        unregisterPermissionReceiver();

        if (serialPort != null)
        {
            Logger.i("CLOSING USB CONNECTION");
            serialPort.close();
            serialPort = null;
        }

        // Broadcast on every call, even when no port was open.
        BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(), "gt-connection-lost");
        Logger.i("USB DISCONNECTED");
    }
}

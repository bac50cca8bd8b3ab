package com.taldera.sdk.connection;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.BroadcastUtils;
import com.taldera.sdk.utils.ByteUtils;

/**
 * Connects to the device over USB serial by combining three helpers: UsbDetector finds the device
 * and watches for detaches, UsbConnector opens the port, and UsbConnection handles packets.
 * handleDeviceType starts a scan that either connects the found device or reports
 * UNSUPPORTED_USB_DEVICE. Once the port opens, onConnected starts the connection. Outgoing
 * commands go to the packet processor, which hands bytes back through writeBytes onto the port,
 * while received bytes flow the other way. Detaches and errors tear down in the same order: stop
 * detach listening, close the port, stop packet processing, then report DISCONNECTED.
 */
final class UsbSerialConnection extends ConnectionBase
        implements UsbConnector.UsbConnectorListener, UsbConnection.DataListener, UsbDetector.UsbDetectorListener
{
    private final UsbDetector usbDetector;
    private final UsbConnection packetProcessor;
    private final UsbConnector usbConnector;

    UsbSerialConnection(ConnectionBase.ConnectionStateListener listener) {
        super(listener);

        // context comes from ConnectionBase. A null UsbManager is passed on as is, and the
        // detector and connector each check for null.
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        usbDetector = new UsbDetector(context, usbManager, this);
        usbConnector = new UsbConnector(context, usbManager, this);
        packetProcessor = new UsbConnection(context, this);
    }

    @Override
    void release()
    {
    }

    @Override
    public void onConnected()
    {
        startConnection();
    }

    private void connectDevice(UsbDevice device)
    {
        // CONNECTING is reported before the connector registers for permission, so any permission
        // prompt happens while in this state.
        notifyConnectionState(GTConnectionState.CONNECTING, null);

        usbConnector.connect(device);
    }

    private void notifyDisconnected(GTConnectionError error)
    {
        // Used by both detach and error teardown. onConnectionFailed and onPermissionDenied report
        // DISCONNECTED directly, so they neither pause the queue nor update the last connected
        // time.
        commandCenter.pauseQueue();
        commandCenter.handleDeviceChargingState(false);

        UserDataStore.getInstance().updateLastConnectedTime();

        notifyConnectionState(GTConnectionState.DISCONNECTED, error);
    }

    @Override
    void onConnectionError(GTConnectionError error)
    {
        // As after a detach, detach listening stops, the port is closed and packet processing
        // stops before the state change is reported.
        usbDetector.unregisterDetachReceiver();
        usbConnector.disconnect();
        packetProcessor.stopConnection();
        notifyDisconnected(error);
        // Follows the gt-connection-lost broadcast that usbConnector.disconnect has already sent.
        BroadcastUtils.sendLocalBroadcast(context, "gt-disconnected");
    }

    @Override
    void disconnect()
    {
        failConnection();
    }

    @Override
    void writeCommand(GTCommand command)
    {
        packetProcessor.writeCommand(command);
    }

    @Override
    public void onConnectionFailed()
    {
        // Reports DISCONNECTED with no error and without the teardown in onConnectionError, so the
        // detach receiver registered by scanForDevice stays registered.
        notifyConnectionState(GTConnectionState.DISCONNECTED, null);
    }

    @Override
    public void onPermissionDenied()
    {
        notifyConnectionState(GTConnectionState.DISCONNECTED, null);
    }

    @Override
    public void onDeviceDetached()
    {
        usbDetector.unregisterDetachReceiver();
        usbConnector.disconnect();
        packetProcessor.stopConnection();
        // Unlike onConnectionError, this passes a null error and sends no gt-disconnected
        // broadcast.
        notifyDisconnected(null);
    }

    @Override
    void handleDeviceType(GTDeviceType deviceType)
    {
        this.deviceType = deviceType;
        scanForDevice();
    }

    private void scanForDevice()
    {
        Logger.i("INITIATING SCAN FOR TALDERA: USB");
        notifyConnectionState(GTConnectionState.SCANNING, null);

        // Detach listening starts before the lookup, so a device removed right after it is found
        // is still reported.
        usbDetector.registerDetachReceiver();
        UsbDevice device = usbDetector.findAttachedDevice();
        if (device == null)
        {
            Logger.i("No USB device attached.");
            // No matching device is reported as UNSUPPORTED_USB_DEVICE, which also sends the
            // gt-connection-lost and gt-disconnected broadcasts.
            onConnectionError(new GTConnectionError(GTConnectionError.GTConnectionErrorState.UNSUPPORTED_USB_DEVICE));
        }
        else
        {
            Logger.i("USB DEVICE FOUND: %s", device.getDeviceName());
            connectDevice(device);
        }
    }

    /*
        UsbConnection.DataListener
     */
    @Override
    public void writeBytes(byte[] data)
    {
        // The port is read fresh on each write; after disconnect it is null and the bytes are
        // dropped with only a log line.
        UsbSerialDevice serialPort = usbConnector.getSerialPort();
        if (serialPort == null)
        {
            Logger.d("Could not write data to null serial port");
        }
        else
        {
            Logger.v("WRITING PACKET: %s", ByteUtils.bytesToHexString(data));
            serialPort.write(data);
        }
    }

    @Override
    public void onDataReceived(byte[] data)
    {
        // Called on the serial library's read callback thread, not the UI thread.
        packetProcessor.onPacketReceived(data);
    }

    @Override
    protected void onConnectionEstablished()
    {
        packetProcessor.onEchoProcessed();
    }

    @Override
    protected boolean isEchoSupported()
    {
        // Echo counts as supported whenever a port object exists, including before open() has
        // succeeded.
        return usbConnector.isConnected();
    }

    boolean isUsbAttached() {
        // Reports whether a matching device is plugged in by scanning the device list, not whether
        // a port is open.
        return usbDetector.isDeviceAttached();
    }
}

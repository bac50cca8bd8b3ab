/*
 * Stand-in for the USB serial library UsbSerial's serial port class, which no package registry serves.
 * It drives a CDC-ACM device through Android's UsbManager/UsbDeviceConnection: claims the interfaces, sets the
 * line coding and control lines by controlTransfer, writes and reads with bulkTransfer. Only the members the SDK
 * calls (UsbConnector, UsbSerialConnection) are here.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbSerialDevice implements UsbSerialInterface {

    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT_MS = 100;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private int flowControl = 0;
    private volatile Thread reader;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * A port for the device, or null when the device has no interface with a bulk endpoint each way.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        UsbSerialDevice port = new UsbSerialDevice(device, connection);
        return port.findEndpoints() ? port : null;
    }

    private boolean findEndpoints() {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            UsbInterface usbInterface = device.getInterface(n);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            }
            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = endpoint;
                    } else {
                        bulkOut = endpoint;
                    }
                }
            }
            if (bulkIn != null && bulkOut != null && dataInterface == null) {
                dataInterface = usbInterface;
                in = bulkIn;
                out = bulkOut;
            }
        }
        if (controlInterface == null) {
            controlInterface = dataInterface;
        }
        return dataInterface != null;
    }

    /**
     * Opens the port: claims its interfaces, sets the line coding and raises DTR and RTS.
     */
    public boolean open() {
        if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        return setLineCoding() && control(SET_CONTROL_LINE_STATE, 0x03, null) >= 0;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * CDC-ACM has no flow control of its own; the setting is kept.
     */
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    /**
     * Starts reading: each chunk read from the device goes to the callback, from the reader thread.
     */
    public void read(final UsbReadCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[Math.max(64, in.getMaxPacketSize())];
                while (reader == Thread.currentThread()) {
                    int count = connection.bulkTransfer(in, buffer, buffer.length, TIMEOUT_MS);
                    if (count > 0) {
                        byte[] data = new byte[count];
                        System.arraycopy(buffer, 0, data, 0, count);
                        callback.onReceivedData(data);
                    }
                }
            }
        }, "UsbSerial reader");
        reader = thread;
        thread.start();
    }

    public void write(byte[] data) {
        int offset = 0;
        while (offset < data.length) {
            int count = connection.bulkTransfer(out, data, offset, data.length - offset, TIMEOUT_MS);
            if (count <= 0) {
                return;
            }
            offset += count;
        }
    }

    /**
     * Stops reading, drops DTR and RTS and closes the connection.
     */
    public void close() {
        reader = null;
        control(SET_CONTROL_LINE_STATE, 0, null);
        connection.releaseInterface(dataInterface);
        if (controlInterface != dataInterface) {
            connection.releaseInterface(controlInterface);
        }
        connection.close();
    }

    private boolean setLineCoding() {
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        return control(SET_LINE_CODING, 0, coding) >= 0;
    }

    private int control(int request, int value, byte[] data) {
        return connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, controlInterface.getId(),
                data, data == null ? 0 : data.length, TIMEOUT_MS);
    }
}

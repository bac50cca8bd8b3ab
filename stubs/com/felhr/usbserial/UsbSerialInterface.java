/*
 * Stand-in for the USB serial library UsbSerial's port interface, which no package registry serves.
 * Only its read callback is used by the SDK (UsbConnector).
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

    /**
     * Called from the port's reader thread with each chunk of bytes read from the device.
     */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}

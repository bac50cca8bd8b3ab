package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's UsbSerialPort (not served by any reachable registry): only the
 * members UsbSerialBridge calls.
 */
public interface UsbSerialPort {

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;

    int STOPBITS_1 = 1;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** Reads what the device sent into dest; 0 when nothing came within timeoutMs. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    void write(byte[] src, int timeoutMs) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;
}

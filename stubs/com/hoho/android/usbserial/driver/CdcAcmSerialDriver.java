package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's CdcAcmSerialDriver (not served by any reachable registry): only the
 * members UsbSerialBridge calls. Real CDC-ACM over Android's USB API: it claims the control and data
 * interfaces, sets the line with SET_LINE_CODING and SET_CONTROL_LINE_STATE, and moves data by bulk transfers.
 * Reads are always synchronous (bulkTransfer); setAsyncReads only records the wish.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final CdcAcmSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        port = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    public class CdcAcmSerialPort implements UsbSerialPort {

        private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;

        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private boolean dtr;
        private boolean rts;
        private boolean asyncReads;

        public void setAsyncReads(boolean asyncReads) {
            this.asyncReads = asyncReads;
        }

        /**
         * The library's open throws when the port is already open; this stub has no such check and
         * simply claims the interfaces again.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null)
                    controlInterface = intf;
                else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null)
                    dataInterface = intf;
            }
            if (dataInterface == null)
                throw new IOException("no CDC data interface");
            if (controlInterface == null)
                controlInterface = dataInterface;
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true))
                throw new IOException("could not claim the interfaces");
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = dataInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    readEndpoint = ep;
                else
                    writeEndpoint = ep;
            }
            if (readEndpoint == null || writeEndpoint == null)
                throw new IOException("no bulk endpoints");
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null)
                throw new IOException("already closed");
            connection.releaseInterface(dataInterface);
            if (controlInterface != dataInterface)
                connection.releaseInterface(controlInterface);
            connection.close();
            connection = null;
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            if (connection == null)
                throw new IOException("not open");
            int n = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMs);
            return Math.max(n, 0);
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            if (connection == null)
                throw new IOException("not open");
            int offset = 0;
            while (offset < src.length) {
                int n = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMs);
                if (n <= 0)
                    throw new IOException("write failed after " + offset + " of " + src.length + " bytes");
                offset += n;
            }
        }

        /**
         * The library rejects a baud rate of zero or less and unknown data bits, stop bits or
         * parity with IllegalArgumentException. This stub checks none of these and sends the
         * values as given, with any unknown stop-bits value sent as 1 stop bit.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte stopBitsByte = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);   // 1, 1.5 (3), 2
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsByte, (byte) parity, (byte) dataBits };
            control(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        private void control(int request, int value, byte[] data) throws IOException {
            if (connection == null)
                throw new IOException("not open");
            int n = connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, controlInterface.getId(),
                    data, data == null ? 0 : data.length, 5000);
            if (n < 0)
                throw new IOException("control request " + request + " failed");
        }
    }
}

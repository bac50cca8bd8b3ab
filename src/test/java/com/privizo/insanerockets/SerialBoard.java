/*
 * Simulates a USB CDC serial board for Robolectric tests. The constructor builds a device with a
 * communication interface and a data interface, maps both to this board in
 * SerialConnection.boards, and attaches it to the USB manager without permission; allow() then
 * grants permission and broadcasts the result. SerialConnection, the shadow of every
 * UsbDeviceConnection, finds the board from the interface the app claims, records line-coding and
 * control-line requests, passes OUT bulk writes to receive() and serves IN bulk reads from send().
 * receive() gathers characters into a line until CR, then queues an echo, any answer and a prompt
 * in output, which send() drains.
 */
package com.privizo.insanerockets;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A USB serial board (CDC-ACM) plugged into the phone, played through ShadowUsbManager (attached, the user's
 * permission) and SerialConnection, a ShadowUsbDeviceConnection that carries its control and bulk transfers.
 * Like a Numato board it echoes each line it gets (ended by CR), answers "id get" with its id and "ver" with its
 * version, and prompts with ">". A silent board never answers.
 */
class SerialBoard {

    final UsbDevice device;
    final String id;
    /**
     * When true, written lines are still recorded in received, but nothing is queued, so every
     * read times out.
     */
    final boolean silent;
    /** What the app wrote, the line coding it set (baud, stop bits code, parity code, data bits) and DTR/RTS states. */
    final StringBuilder received = new StringBuilder();
    final List<Integer> lineCoding = new ArrayList<>();
    /**
     * Each SET_CONTROL_LINE_STATE value is appended in order, so a test can follow DTR/RTS
     * changes. The list is synchronized because controlTransfer takes no lock on the board.
     */
    final List<Integer> controlLines = Collections.synchronizedList(new ArrayList<>());
    /** The app's connections to the board that it has not closed; a board that never prompts ends its answers with a line break. */
    final Set<Object> openConnections = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * When false, no '>' follows an answered line.
     */
    boolean prompt = true;
    /**
     * Characters since the last CR. Only the synchronized receive() touches it.
     */
    private final StringBuilder line = new StringBuilder();
    /**
     * Bytes queued for the app's IN reads, appended by receive() and removed from the front by
     * send(); both hold the board's lock.
     */
    private final StringBuilder output = new StringBuilder();

    SerialBoard(int vid, int pid, String id, boolean silent) {
        this.id = id;
        this.silent = silent;
        // Subclass 2 with protocol 1 on the communication class. Its single interrupt endpoint is
        // 0x83, an IN endpoint because bit 7 is set.
        UsbInterface comm = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 255)});
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // 0x81 is the bulk IN endpoint and 0x02 the bulk OUT endpoint. bulkTransfer tells them
        // apart by direction alone.
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[]{comm, data});
        // Each board adds two entries to boards, so the path number rises by two per board: with
        // the map empty the first board gets "/dev/bus/usb/001/010" and the second ".../012".
        device = new UsbDevice.Builder("/dev/bus/usb/001/0" + (10 + SerialConnection.boards.size()), vid, pid, 2, 0, 0,
                "Numato Systems", "Rocket Relay", "1.0", new UsbConfiguration[]{config}, id, false, false, false,
                false, false).build(new IUsbSerialReader.Default());
        // Both interfaces point to this board, so whichever one the app claims, claimInterface
        // finds it. The map compares by identity, so only these exact instances match.
        SerialConnection.boards.put(comm, this);
        SerialConnection.boards.put(data, this);
        // The board starts without permission, so the app has to ask for it before opening;
        // allow() re-adds it with permission granted.
        shadowOf(UsbSerialBridge.usbManager).addOrUpdateUsbDevice(device, false);
    }

    /** The user allows the app to use the board: Android tells the app's permission receiver. */
    void allow() {
        shadowOf(UsbSerialBridge.usbManager).addOrUpdateUsbDevice(device, true);
        // This is the action the app's permission receiver listens for. It carries the device and
        // a granted flag, as Android's reply to a permission request does.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(InsaneRockets.USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /**
     * Example: writing "ver\r" appends "ver\r" to received and queues "ver\n\r00000008\n\r>" in
     * output.
     */
    private synchronized void receive(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            char c = (char) b[i];
            received.append(c);
            // CR ends a line. It goes into received but never into line.
            if (c != '\r') {
                line.append(c);
                continue;
            }
            String l = line.toString();
            line.setLength(0);
            if (silent)
                continue;
            // The echo comes first, then any answer, then the prompt; a reader sees them in that
            // order.
            output.append(l).append("\n\r");
            if (l.equals("id get"))
                output.append(id).append("\n\r");
            else if (l.equals("ver"))
                output.append("00000008\n\r");
            if (prompt)
                output.append('>');
        }
    }

    private synchronized int send(byte[] b, int off, int len) {
        // Copies as many characters as the caller's buffer holds, narrowing each to a byte, and
        // returns 0 when nothing is queued.
        int n = Math.min(len, output.length());
        for (int i = 0; i < n; i++)
            b[off + i] = (byte) output.charAt(i);
        output.delete(0, n);
        return n;
    }

    @Implements(UsbDeviceConnection.class)
    public static class SerialConnection extends ShadowUsbDeviceConnection {

        /**
         * Static because each connection gets its own shadow instance, so the board can only be
         * found from the claimed interface.
         */
        static final Map<UsbInterface, SerialBoard> boards = Collections.synchronizedMap(new IdentityHashMap<>());
        /**
         * Set by claimInterface. The transfer methods use it without checking, so the app must
         * claim an interface before any transfer.
         */
        private SerialBoard board;

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            board = boards.get(intf);
            board.openConnections.add(this);
            return super.claimInterface(intf, force);
        }

        @Implementation
        protected void close() {
            // If no interface was claimed, board is still null and closing does nothing.
            if (board != null)
                board.openConnections.remove(this);
        }

        @Override
        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (request == 0x20) {      // SET_LINE_CODING
                // SET_LINE_CODING data is little-endian: bytes 0-3 are the baud rate, then the
                // stop-bits code, parity code and data bits. For example, 9600 baud 8N1 is stored
                // as [9600, 0, 0, 8]. Any earlier coding is replaced.
                ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                board.lineCoding.clear();
                Collections.addAll(board.lineCoding, b.getInt(0), (int) b.get(4), (int) b.get(5), (int) b.get(6));
            } else if (request == 0x22) // SET_CONTROL_LINE_STATE: DTR bit 0, RTS bit 1
                board.controlLines.add(value);
            // Every request reports its full length as transferred.
            return length;
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // A write is always taken whole.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                board.receive(buffer, offset, length);
                return length;
            }
            // An IN read returns at once if output has data. Otherwise it sleeps the full timeout
            // and returns -1, as a timed-out read does, so with a silent board each read costs the
            // app its whole timeout.
            int n = board.send(buffer, offset, length);
            if (n > 0)
                return n;
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller's thread can still see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
            return -1;
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The offset-less form reads into the buffer from index 0.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}

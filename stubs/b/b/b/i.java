/*
 * Stand-in for the renamed USB serial library's port interface (b.b.b.i), which no package registry serves.
 * Only its read callback, g, is used by the SDK (UsbConnector).
 */
package b.b.b;

public interface i {

    /**
     * Called from the port's reader thread with each chunk of bytes read from the device.
     */
    interface g {
        void onReceivedData(byte[] data);
    }
}

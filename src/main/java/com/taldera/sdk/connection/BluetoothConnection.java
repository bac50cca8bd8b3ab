/*
 * Drives one GATT link to a radio in a fixed order. connect opens the link; the connected state
 * starts service discovery; onServicesDiscovered picks the write and notify characteristics and
 * writes the notification descriptor; the descriptor's completion, or its absence, starts the MTU
 * request; and only the MTU result sets ready. sendCommand needs ready and queues the packets in
 * pendingWrites. writeNext sends one packet, and onCharacteristicWrite sends the next, while
 * writing prevents overlapping writes. Notifications go to the ChunkProcessor, and outcomes reach
 * the ConnectionListener on the UI thread.
 */
package com.taldera.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.CommandMode;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.packets.GTPacket;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.BroadcastUtils;
import com.taldera.sdk.utils.ByteUtils;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link to a TaldeRa: connects, discovers the device's service, finds its write and notify
 * characteristics, enables notifications and settles the MTU. Command packets are written one GATT write at a
 * time; notifications are joined into responses by a {@link ChunkProcessor}.
 */
final class BluetoothConnection extends BluetoothGattCallback {

    interface ConnectionListener {
        void onConnected(BluetoothDevice device);

        void onConnectionFailed();

        void onDisconnected();

        void onServiceDiscoveryFailed();

        void onReady();

        void onCharacteristicsMissing();
    }

    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor makes the device send notifications;
     * onDescriptorWrite waits for that write to finish.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final ConnectionListener listener;
    private final ChunkProcessor chunkProcessor = new ChunkProcessor(CommandMode.BLUETOOTH);
    /**
     * Guarded by its own monitor together with writing, because callers and GATT callbacks run on
     * different threads.
     */
    private final LinkedList<byte[]> pendingWrites = new LinkedList<>();

    /**
     * The current link. Callbacks from any other BluetoothGatt object, such as one already closed,
     * are ignored by comparing against it.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean connected;
    private boolean ready;
    /**
     * True while one GATT write is outstanding; the next write waits for onCharacteristicWrite.
     */
    private boolean writing;

    BluetoothConnection(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void connect(final BluetoothDevice device) {
        Logger.i("CONNECTING TO %s", device.getAddress());
        connected = false;
        ready = false;
        // Cleared so that partial data from an earlier link is not joined to the new one.
        chunkProcessor.reset();
        // autoConnect false makes a direct attempt over LE only.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        // A null link is reported straight away on the caller's thread, not through
        // notifyListener.
        if (gatt == null) {
            listener.onConnectionFailed();
        }
    }

    /**
     * Closes the link; no disconnect report follows.
     */
    void disconnect() {
        BluetoothGatt closing = gatt;
        // Cleared before closing, so callbacks from the closing object fail the gatt check and
        // writeNext stops.
        gatt = null;
        connected = false;
        ready = false;
        synchronized (pendingWrites) {
            pendingWrites.clear();
            writing = false;
        }
        if (closing != null) {
            Logger.i("CLOSING BLUETOOTH CONNECTION");
            closing.disconnect();
            closing.close();
        }
    }

    boolean isConnectionReady() {
        return ready;
    }

    void onEchoProcessed() {
        Logger.i("ECHO PROCESSED, READY FOR COMMANDS");
    }

    void sendCommand(GTCommand command) {
        // Commands sent before ready are dropped, not queued.
        if (!ready) {
            Logger.w("NOT CONNECTED, DROPPING %s", command.name);
            return;
        }
        // A command's packets are added under one lock, so packets from different commands never
        // interleave.
        synchronized (pendingWrites) {
            for (GTPacket packet : command.packets) {
                pendingWrites.add(packet.data);
            }
        }
        writeNext();
    }

    private void writeNext() {
        byte[] data;
        synchronized (pendingWrites) {
            // A write in flight continues the queue from onCharacteristicWrite, so there is
            // nothing to do here.
            if (writing || pendingWrites.isEmpty() || gatt == null) {
                return;
            }
            writing = true;
            data = pendingWrites.removeFirst();
        }
        Logger.v("WRITING PACKET: %s", ByteUtils.bytesToHexString(data));
        writeCharacteristic.setValue(data);
        // When the write is refused, writing is cleared so the next sendCommand starts the queue
        // again; the refused packet is not requeued.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            Logger.w("PACKET WRITE FAILED");
            synchronized (pendingWrites) {
                writing = false;
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (pendingWrites) {
            // The write status is not checked; the next packet follows either way.
            writing = false;
        }
        writeNext();
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        if (gatt != this.gatt) {
            return;
        }
        // A connection counts only with GATT_SUCCESS; other statuses with STATE_CONNECTED are
        // ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            connected = true;
            final BluetoothDevice device = gatt.getDevice();
            TaldeRa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected(device);
                }
            });
            if (!gatt.discoverServices()) {
                notifyListener(Event.SERVICE_DISCOVERY_FAILED);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Read before disconnect clears it. A link that never connected reports
            // CONNECTION_FAILED; one that was up reports DISCONNECTED and sends the local
            // broadcast.
            boolean wasConnected = connected;
            disconnect();
            if (wasConnected) {
                Logger.i("BLUETOOTH CONNECTION LOST");
                BroadcastUtils.sendLocalBroadcast(context, "gt-connection-lost");
                notifyListener(Event.DISCONNECTED);
            } else {
                notifyListener(Event.CONNECTION_FAILED);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != this.gatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            notifyListener(Event.SERVICE_DISCOVERY_FAILED);
            return;
        }
        BluetoothGattCharacteristic writer = null;
        BluetoothGattCharacteristic notifier = null;
        // Services are tried in this order, and within each service, the first matching
        // characteristic wins.
        for (UUID uuid : new UUID[]{BleDeviceScanner.UUID_MESH_SERVICE, BleDeviceScanner.UUID_PRO_SERVICE, BleDeviceScanner.UUID_V1_SERVICE}) {
            BluetoothGattService service = gatt.getService(uuid);
            if (service == null) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // Through the else-if, a characteristic with both write and notify becomes only
                // the writer, so the notifier must be another characteristic.
                if (writer == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    writer = characteristic;
                } else if (notifier == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifier = characteristic;
                }
            }
        }
        // setCharacteristicNotification enables notifications on the phone's side only; a failure
        // counts as missing characteristics.
        if (writer == null || notifier == null || !gatt.setCharacteristicNotification(notifier, true)) {
            Logger.w("TALDERA CHARACTERISTICS MISSING");
            notifyListener(Event.CHARACTERISTICS_MISSING);
            return;
        }
        writeCharacteristic = writer;
        BluetoothGattDescriptor config = notifier.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor, there is nothing to write, so the MTU step follows directly.
        if (config == null) {
            requestMtu(gatt);
        } else {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the config descriptor's completion moves on to MTU; its status is not checked.
        if (gatt == this.gatt && CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
            requestMtu(gatt);
        }
    }

    private void requestMtu(BluetoothGatt gatt) {
        // onMtuChanged passes the device's answer to GTMtuRequestHandler, which then calls
        // onMtuFinished.
        GTMtuRequestHandler.requestMtu(gatt, new GTMtuRequestHandler.MtuCallback() {
            @Override
            public void onMtuFinished() {
                TaldeRa.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A disconnect during the MTU exchange clears connected, so ready stays
                        // false and onReady is not called.
                        if (connected) {
                            ready = true;
                            listener.onReady();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        GTMtuRequestHandler.handleMtuResult(mtu, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Notifications from a stale link, or with no value, are dropped.
        if (gatt == this.gatt && value != null) {
            Logger.v("RECEIVED PACKET: %s", ByteUtils.bytesToHexString(value));
            chunkProcessor.addChunk(value);
        }
    }

    private enum Event { CONNECTION_FAILED, DISCONNECTED, SERVICE_DISCOVERY_FAILED, CHARACTERISTICS_MISSING }

    /**
     * GATT callbacks come on a binder thread; the listener hears of them on the UI thread.
     */
    private void notifyListener(final Event event) {
        // GATT callbacks arrive on a binder thread; posting keeps every listener call on the UI
        // thread.
        TaldeRa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case CONNECTION_FAILED:
                        listener.onConnectionFailed();
                        break;
                    case DISCONNECTED:
                        listener.onDisconnected();
                        break;
                    case SERVICE_DISCOVERY_FAILED:
                        listener.onServiceDiscoveryFailed();
                        break;
                    case CHARACTERISTICS_MISSING:
                        listener.onCharacteristicsMissing();
                        break;
                }
            }
        });
    }
}

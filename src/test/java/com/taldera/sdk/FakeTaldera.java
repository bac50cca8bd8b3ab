package com.taldera.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.utils.CRC16Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A TaldeRa radio played through Robolectric's Bluetooth shadows: it advertises the mesh service, accepts a
 * GATT connection, unframes the command packets written to it and answers with framed notifications.
 * Messages for this phone wait in its inbox until a get-message command pulls them.
 */
public final class FakeTaldera {

    public static final long MY_GID = 5550001;
    static final String ADDRESS = "00:11:22:33:44:55";
    static final UUID MESH_SERVICE = UUID.fromString("1276aaee-df5e-11e6-bf01-fe55135034f3");

    /** Answers a command body ([code, seq, data...]) with [response code, data...], or null for no answer. */
    public interface Responder {
        byte[] answer(byte[] body);
    }

    public final BluetoothDevice device;
    /** Each command received, unframed: [code, seq, data...]. */
    public final List<byte[]> commands = new ArrayList<>();
    /** Messages waiting to be pulled, each the TLV sections of one message. */
    public final Deque<byte[]> inbox = new ArrayDeque<>();
    public Responder responder = this::standardAnswer;
    public BluetoothGatt gatt;
    public int connections;
    /** How many connections the radio takes; later ones never come up. */
    public int connectionLimit = Integer.MAX_VALUE;

    private final BluetoothGattService service = new BluetoothGattService(MESH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifier;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGattCallback app;

    /**
     * A fresh SDK, started the way the app starts it, with this phone's user, and a device advertising.
     */
    public static FakeTaldera start(boolean withCharacteristics) {
        for (String singleton : new String[]{"com.taldera.sdk.data.GTCommandCenter", "com.taldera.sdk.connection.GTConnectionManager",
                "com.taldera.sdk.connection.BluetoothAdapterManager", "com.taldera.sdk.ftp.GTFileTransferTaskManager"}) {
            ReflectionHelpers.setStaticField(classFor(singleton), "instance", null);
        }
        ReflectionHelpers.setStaticField(classFor("com.taldera.sdk.connection.GTMtuRequestHandler"), "mtuRequestAttempts", 0);
        ReflectionHelpers.setStaticField(classFor("com.taldera.sdk.data.CommandRateLimiter"), "lastSendTimeMs", 0L);
        ReflectionHelpers.setStaticField(classFor("com.taldera.sdk.data.CommandRateLimiter"), "delayPending", false);
        Application app = RuntimeEnvironment.getApplication();
        new TaldeRa(app);
        UserDataStore.getInstance().deleteCurrentUser();
        UserDataStore.getInstance().registerUser("Me", MY_GID);
        return new FakeTaldera(app, withCharacteristics);
    }

    private FakeTaldera(Context context, boolean withCharacteristics) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        BluetoothGattCharacteristic writer = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifier = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        if (withCharacteristics) {
            service.addCharacteristic(writer);
            service.addCharacteristic(notifier);
        }
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        connections++;
        incoming.reset();
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                incoming.write(characteristic.getValue(), 0, characteristic.getValue().length);
                byte[] body = unframe(incoming.toByteArray());
                if (body != null) {
                    incoming.reset();
                    commands.add(body);
                    final byte[] reply = responder.answer(body);
                    if (reply != null) {
                        new Handler(Looper.getMainLooper()).post(() -> send(frame(reply[0], body[1], Arrays.copyOfRange(reply, 1, reply.length))));
                    }
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // The link comes up once connectGatt has returned, as on a phone.
        if (connections > connectionLimit) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
    }

    /**
     * Puts a command straight into the command centre's queue: the way past the licence check that the SDK's
     * public calls apply.
     */
    public static void enqueue(GTCommand command) {
        Object queue = ReflectionHelpers.getField(GTCommandCenter.getInstance(), "commandQueue");
        ReflectionHelpers.callInstanceMethod(queue, "enqueue", ReflectionHelpers.ClassParameter.from(GTCommand.class, command));
    }

    /** Advertises the mesh service, then scans and runs the phone until the SDK reports CONNECTED. */
    public void advertiseAndConnect() {
        advertise();
        GTConnectionManager.getInstance().scanAndConnect(GTDeviceType.MESH);
        await(() -> GTConnectionManager.getInstance().isConnected());
    }

    /** Starts advertising: a scan started from now on finds the radio. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(MESH_SERVICE.getLeastSignificantBits()).putLong(MESH_SERVICE.getMostSignificantBits()).array();
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, scanRecord, -50, 0));
    }

    /** Sends raw bytes as notifications of at most 20 bytes, as a radio with the default MTU does. */
    public void send(byte[] data) {
        for (int i = 0; i < data.length; i += 20) {
            notifier.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
            app.onCharacteristicChanged(gatt, notifier);
        }
    }

    /** The link of the latest connection attempt comes up. */
    public void linkUp() {
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /** The radio drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** Runs the phone's main looper (and its worker threads) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The radio's usual answers: a pulled message (or none), and the positive code for every other command. */
    public byte[] standardAnswer(byte[] body) {
        int code = body[0] & 0xFF;
        if (code == 0x06) {
            return inbox.isEmpty() ? new byte[]{(byte) 0xC6} : concat(new byte[]{0x46}, inbox.peek());
        }
        if (code == 0x07 && !inbox.isEmpty()) {
            inbox.poll();
        }
        return new byte[]{(byte) (code | 0x40)};
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** DLE STX, the body and its CRC with every DLE doubled, DLE ETX. */
    public static byte[] frame(byte code, byte seq, byte[] data) {
        byte[] body = concat(new byte[]{code, seq}, data);
        int crc = CRC16Utils.generateCRC16Checksum(body);
        body = concat(body, new byte[]{(byte) (crc >> 8), (byte) crc});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10);
        out.write(0x02);
        for (byte b : body) {
            out.write(b);
            if (b == 0x10) {
                out.write(b);
            }
        }
        out.write(0x10);
        out.write(0x03);
        return out.toByteArray();
    }

    /** The body of a complete frame (without its CRC), or null while the frame is incomplete. */
    static byte[] unframe(byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 2; i + 1 < data.length; i++) {
            if (data[i] == 0x10) {
                if (data[i + 1] == 0x03) {
                    byte[] all = body.toByteArray();
                    return Arrays.copyOf(all, all.length - 2);
                }
                i++;
            }
            body.write(data[i]);
        }
        return null;
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

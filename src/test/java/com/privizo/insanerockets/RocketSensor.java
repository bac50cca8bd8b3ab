package com.privizo.insanerockets;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * A Bluetooth LE rocket sensor in range, played through Robolectric's shadows: it advertises the service 0000ffcd-…
 * to the app's scans (ShadowBluetoothLeScanner), accepts the app's connection (ShadowBluetoothDevice,
 * ShadowBluetoothGatt), answers each framed command written to 0000ffce-… ('v' version, 'g' register, 'r' rate,
 * 'e'/'d' gain) with an ack frame, and sends 'P' telemetry and 'R' result frames as notifications of 0000ffa1-….
 * Its frames are masked and checked like the app's (a CRC-32 checksum).
 */
class RocketSensor {

    static final short VERSION = 0x0107;
    final BluetoothDevice device;
    final String name;
    volatile BluetoothGatt gatt;
    /** The acks the app wrote to the sensor's frames. */
    final AtomicInteger acks = new AtomicInteger();
    private short seq = 1000;
    private final Random rng = new Random();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Set<Object> servedScans = Collections.newSetFromMap(new IdentityHashMap<>());
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ffa1"),
            PROPERTY_NOTIFY | PROPERTY_READ, PERMISSION_READ);
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("ffce"),
            PROPERTY_WRITE, PERMISSION_WRITE) {
        @Override   // the frame the app writes: the sensor answers it at once
        public boolean setValue(byte[] value) {
            receive(value);
            return super.setValue(value);
        }
    };

    RocketSensor(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(uuid("ffcd"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        // the link comes up a moment after connectGatt, and only then are its services found
        shadowOf(device).setGattConnectionInterceptor(g -> ui.post(() -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }));
    }

    static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** Advertises once to each of the app's scans whose filters it matches; Android reports it on the UI thread. */
    void answerScans() {
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid("ffcd").getLeastSignificantBits()).putLong(uuid("ffcd").getMostSignificantBits()).array();
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer adv = ByteBuffer.allocate(3 + 18 + 2 + n.length).put(new byte[]{2, 1, 6, 17, 7}).put(uuid)
                .put((byte) (n.length + 1)).put((byte) 9).put(n);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -58,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter f : scan.scanFilters())
                matches |= f.matches(result);
            if (matches && servedScans.add(scan))
                ui.post(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** A 'P' frame: time, altitude (m), drag, energy (%), acceleration x, y, z (g). */
    void telemetry(int time, float altitude, float drag, float energy, float ax, float ay, float az) throws Exception {
        fromBinder(ByteBuffer.allocate(13).put((byte) 'P').putShort((short) time).put((byte) (drag * 2))
                .put((byte) Math.round(energy * 2.55f)).putFloat(altitude).put((byte) Math.round(ax * 31.75f))
                .put((byte) Math.round(ay * 31.75f)).put((byte) Math.round(az * 31.75f)).array());
    }

    /** An 'R' frame with seven results. */
    void results(int... v) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(1 + 2 * v.length).put((byte) 'R');
        for (int x : v)
            b.putShort((short) x);
        fromBinder(b.array());
    }

    /** A 'p' frame (a periodic value, which the app acks), sent again unchanged, as when the app's ack was lost. */
    void periodicTwice(int value) throws Exception {
        byte[] f = mask(seq++, ByteBuffer.allocate(3).put((byte) 'p').putShort((short) value).array(), rng.nextInt());
        for (int i = 0; i < 2; i++) {
            Thread binder = new Thread(() -> deliver(f));
            binder.start();
            binder.join();
        }
    }

    /** Android hands a notification to the app on one of its binder threads. */
    private void fromBinder(byte[] payload) throws InterruptedException {
        Thread binder = new Thread(() -> notifyApp(payload));
        binder.start();
        binder.join();
    }

    /** A frame the app wrote: acks go unanswered, a command is acked with ':', the app's sequence char and its values. */
    private void receive(byte[] frame) {
        byte[] d = unmask(frame);
        if (d != null && d[4] == ':')
            acks.incrementAndGet();
        if (d == null || d[4] == ':')
            return;
        ByteBuffer in = ByteBuffer.wrap(d);
        ByteBuffer ack = ByteBuffer.allocate(12).put((byte) ':').put((byte) ((in.getShort(2) & 0x3f) + 0x20))
                .put((byte) '0').put(d[4]);
        switch (d[4]) {
            case 'v': ack.putShort(VERSION); break;
            case 'g': ack.put(d[5]).putShort((short) (d[5] * 10)).putShort((short) (d[5] * 100)); break;
            case 'r': ack.putShort(in.getShort(5)).putShort(in.getShort(7)); break;
            case 'e': ack.put(d[5]).putShort(in.getShort(6)).putShort((short) d[8]); break;
            case 'd': ack.put(d[5]); break;
            default: return;
        }
        notifyApp(Arrays.copyOf(ack.array(), ack.position()));
    }

    private synchronized void notifyApp(byte[] payload) {
        deliver(mask(seq++, payload, rng.nextInt()));
    }

    private synchronized void deliver(byte[] f) {
        notify.setValue(f);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, f);
    }

    /** [random byte, checksum, sequence (2)] + payload; the header masked by the random byte, the rest by the header. */
    static byte[] mask(short seq, byte[] payload, int gen) {
        byte[] d = new byte[4 + payload.length];
        System.arraycopy(payload, 0, d, 4, payload.length);
        ByteBuffer b = ByteBuffer.wrap(d).put(0, (byte) gen).putShort(2, seq);
        d[1] = (byte) (0xa9653227 ^ crc32(d, 4, d.length - 4) ^ 0x6325a469 ^ crc32(d, 0, 1) ^ crc32(d, 2, 2));
        Random r = new Random((0xea4567df ^ gen) & 0xff);
        for (int i = 1; i < 4; i++)
            d[i] ^= r.nextInt();
        r.setSeed(0xeacd9adf ^ b.getInt(0));
        for (int i = 4; i < d.length; i++)
            d[i] ^= r.nextInt();
        return d;
    }

    /** The plain frame, or null when its checksum fails. */
    static byte[] unmask(byte[] frame) {
        byte[] d = frame.clone();
        int seed = ByteBuffer.wrap(d).getInt(0) ^ 0xeacd9adf;
        Random r = new Random((d[0] ^ 0xea4567df) & 0xff);
        for (int i = 1; i < 4; i++)
            d[i] ^= r.nextInt();
        r.setSeed(seed);
        for (int i = 4; i < d.length; i++)
            d[i] ^= r.nextInt();
        byte sum = (byte) (0xa9653227 ^ crc32(d, 4, d.length - 4) ^ 0x6325a469 ^ crc32(d, 0, 1) ^ crc32(d, 2, 2));
        return d.length > 4 && d[1] == sum ? d : null;
    }

    /** CRC-32 of data[offset..offset+length). */
    private static int crc32(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return (int) crc.getValue();
    }
}

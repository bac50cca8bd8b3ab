/*
 * Runs Bluetooth LE discovery and per-device command links as an Android Service. Scan results are
 * reported to a script handler as JSON. connectDevice creates one DeviceLink per address; the link
 * rescans for that address every 15 s until it is found, then opens a GATT connection whose
 * callbacks are a GattSession. Text commands starting with "at " enter through processRequest and
 * processCommand, become short byte requests on the session's queue, and are sent by the link's
 * CommandLoop thread through sendCommand. sendCommand masks and writes each frame, then waits
 * until decodeFrame, running on the notification thread, stores a matching ':' reply. Shared state
 * is the static devices list (locked on itself), the queue (queueLock) and the write handshake
 * (writeLock with awaitingWrite).
 */
package com.privizo.insanerockets;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Keeps Bluetooth state in static fields so the static helpers and the nested link classes can
 * reach the same adapter, device list and callback.
 */
public class BluetoothService extends Service {

    /**
     * Shared object that the static helpers startBluetooth and disconnectAllDevices call into.
     */
    public static BluetoothService instance = new BluetoothService();

    /**
     * Holds one DeviceLink per remote address. Lookups, the add in connectDevice and the clear in
     * disconnectAll lock on this list. connectDevice checks for the address and adds under a
     * single lock, so two calls with the same uid create only one link.
     */
    static ArrayList<DeviceLink> devices = new ArrayList<>();

    /**
     * Set by initBluetooth. It stays null when the device lacks the Bluetooth feature, and it is
     * set back to null when reading the adapter name or address throws SecurityException.
     */
    static BluetoothAdapter bluetoothAdapter;

    private static String   baseUuidText            = "00030000-0000-1000-8000-00805F9B34FB";
    private static String   serviceUuidText         = "0000ffcd-0000-1000-8000-00805f9b34fb";
    /**
     * Used in three places: as the scan filter for the service-wide scan, for legacy scans, and to
     * look up the write characteristic in sendCommand.
     */
    private static UUID     serviceUuid             = UUID.fromString(serviceUuidText);

    /**
     * sendCommand parses this UUID and looks the characteristic up again on every write, rather
     * than using the cached writeCharacteristic.
     */
    private static String   writeCharUuidText       = "0000ffce-0000-1000-8000-00805f9b34fb";

    private static String   notifyCharUuidText      = "0000ffa1-0000-1000-8000-00805f9b34fb";
    /**
     * onServicesDiscovered enables notifications only for this UUID, and onNotification decodes
     * frames only from it.
     */
    private static UUID     notifyCharUuid          = UUID.fromString(notifyCharUuidText);

    /**
     * Only obtained on API 21 and later. Older versions scan through bluetoothAdapter with
     * legacyScanCallback instead.
     */
    BluetoothLeScanner      scanner                 = null;
    /**
     * Returned by onBind. LocalBinder declares no members, so binding clients receive only a plain
     * Binder.
     */
    private final IBinder   binder                  = new LocalBinder();
    ScanCallback            scanCallback            = null;
    /**
     * Makes the service-wide setScanning idempotent: a second start or stop in a row does nothing.
     */
    private boolean         scanning = false;

    /**
     * Receives device replies and ":::FAIL:::" markers, keyed by the link's vid, pid and uid.
     * Every use checks for null first, so leaving it unset only drops the notifications.
     */
    public static RequestCallback callback;

    /// pre 5 apis
    BluetoothAdapter.LeScanCallback legacyScanCallback = null;

    /**
     * Binder handed to clients in onBind.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * builds the device filter for le scanning
     */
    private List<ScanFilter> buildScanFilters() {
        // Builds a single filter on the advertised service UUID, so the scan only reports devices
        // that advertise serviceUuid.
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(new ParcelUuid(serviceUuid));
        scanFilters.add(builder.build());
        return scanFilters;
    }

    /**
     * Diagnostic counters. packetCount goes up on every sendCommand call, including nested
     * priority sends.
     */
    static int packetCount = 0;
    /**
     * Goes up in decodeFrame for every frame whose checksum matches, whether or not its sequence
     * number is then accepted.
     */
    static int validFrameCount = 0;
    /**
     * Goes up in decodeFrame for every frame whose checksum byte does not match.
     */
    static int badCharCount = 0;
    /**
     * Goes up when sendCommand gives up without receiving the expected ':' reply.
     */
    static int failCount = 0;

    /**
     * Master disconnect all
     */
    public static void disconnectAllDevices() {
        // Stops every link and empties the device list through the shared instance.
        instance.disconnectAll();
    }

    /**
     * Initializes bluetooth on the shared instance
     */
    public static void startBluetooth() {
        UUID baseUUID = UUID.fromString(baseUuidText);
        // Checks for the feature, gets the adapter and, on API 21 and later, the LE scanner.
        instance.initBluetooth();
    }

    /**
     * Parses an "at" command and queues it on the device link
     * @return the connection state as json
     */
    public String processCommand( final DeviceLink dl, final String vid, final String pid, final String uid, final String payload ) {
        // Parses text of the form "at <command> [arg1 [arg2 [arg3]]]", splitting on single spaces,
        // and queues the matching request on the link's session. For example, "at set A3 100 2"
        // gives command "set", arg1 "A3", arg2 "100" and arg3 "2". Text that does not start with
        // "at " queues nothing and only returns the status JSON.
        String cmdData = payload;

        // indexOf == 0 requires the payload to start with "at "; the command therefore begins at
        // index 3.
        if( cmdData.indexOf("at ") == 0) {

            /// first item is the command
            int spaceLocation = cmdData.indexOf(' ', 3);
            // With no further space, the command runs to the end of the text, so "at v" yields
            // command "v".
            if (spaceLocation < 0) {
                spaceLocation = cmdData.length();
            }
            String command = "";
            // The payload starts with "at ", so spaceLocation is at least 3 and this branch is
            // taken. For exactly "at " the command is empty and falls through to the default case.
            if( spaceLocation > 0) {
                command = cmdData.substring(3, spaceLocation);

                /// space after command
                int spaceLocationNext = spaceLocation + 1;
                String arg1 = "";
                String arg2 = "";
                String arg3 = "";

                /// arg1
                spaceLocation = cmdData.indexOf(' ', spaceLocationNext);
                if (spaceLocation < 0) {
                    spaceLocation = cmdData.length();
                }
                // A zero-length slice, from two adjacent spaces or a trailing space, stops
                // parsing, so the remaining arguments stay "". For example, "at set  5" leaves
                // arg1 empty.
                if (spaceLocation - spaceLocationNext > 0) {
                    arg1 = cmdData.substring(spaceLocationNext, spaceLocation);

                    /// space after arg1
                    spaceLocationNext = spaceLocation + 1;

                    /// arg2
                    spaceLocation = cmdData.indexOf(' ', spaceLocationNext);
                    if (spaceLocation < 0) {
                        spaceLocation = cmdData.length();
                    }
                    if (spaceLocation - spaceLocationNext > 0) {

                        arg2 = cmdData.substring(spaceLocationNext, spaceLocation);

                        /// space after arg2
                        spaceLocationNext = spaceLocation + 1;

                        /// arg3
                        spaceLocation = cmdData.indexOf(' ', spaceLocationNext);
                        if (spaceLocation < 0) {
                            spaceLocation = cmdData.length();
                        }
                        if (spaceLocation - spaceLocationNext > 0) {
                            arg3 = cmdData.substring(spaceLocationNext, spaceLocation);
                        }
                    }
                }

                GattSession dlLink = dl.link;
                // Replacing the command with "fail" sends unconnected links to the default case,
                // which reports ":::FAIL:::". This keeps dlLink.enqueue from being reached while
                // dlLink is null.
                if( dlLink == null || dl.device == null || !dl.connected) {
                    command = "fail";
                }
                try {
                    switch ( command ) {
                        case "v" :
                            // Queues the one-byte request 'v' at normal priority, so it goes to
                            // the back of the queue.
                            dlLink.enqueue(new byte[]{'v'},0);
                            break;
                        // The register argument is either a decimal number or 'A' followed by one,
                        // which adds 64: "A3" becomes 67. If arg2 is exactly "0", the request is
                        // two bytes {'d', gain}. Otherwise it is five bytes {'e', gain, arg2 high,
                        // arg2 low, arg3}. For example, "at set A3 100 2" queues {'e', 67, 0x00,
                        // 0x64, 2}.
                        case "set": {

                            short gain = 0;
                            if( arg1.indexOf('A') == 0) {
                                String suba = arg1.substring(1);
                                // Short.parseShort throws NumberFormatException on text such as
                                // "Ax" or "70000". The catch below turns that into a ":::FAIL:::"
                                // callback instead of queuing anything.
                                gain = (short)((64 + Short.parseShort(suba)));
                            } else {
                                gain = Short.parseShort(arg1);
                            }
                            byte[] request = null;

                            // compareTo == 0 is an exact string match, so "00" takes the five-byte
                            // 'e' branch.
                            if( arg2.compareTo("0") == 0){
                                request = new byte[]{'d', (byte) gain};
                            } else {
                                request = new byte[5];
                                ByteBuffer bb = ByteBuffer.wrap( request );
                                request[0] = 'e';
                                request[1] = (byte) gain;
                                // ByteBuffer writes big-endian by default, so 100 is stored as
                                // 0x00 0x64 at bytes 2 and 3.
                                bb.putShort(2, Short.parseShort(arg2));

                                if( arg3.length() == 0) arg3 = "0";
                                // The cast keeps only the low 8 bits: 300 (0x12C) is sent as 44
                                // (0x2C).
                                request[4] = (byte) Short.parseShort(arg3);
                            }
                            dlLink.enqueue(request, 0);
                            break;
                        }
                        // Builds {'r', arg1 high, arg1 low, arg3 high, arg3 low}; arg2 is parsed
                        // past but not used. For example, "at rate 50 x 7" queues {'r', 0, 50, 0,
                        // 7}.
                        case "rate":
                        {
                            byte[] request =new byte[5];
                            request[0] = 'r';
                            short rate = Short.parseShort(arg1);

                            ByteBuffer bb = ByteBuffer.wrap( request );
                            bb.putShort(1, rate);

                            if( arg3.length() == 0) arg3 = "0";
                            // Payloads replayed from onServicesDiscovered do not go through
                            // processRequest's stripping, so a trailing carriage return is removed
                            // here before parsing.
                            arg3 = arg3.replace("\r","");
                            bb.putShort( 3, Short.parseShort(arg3) );
                            dlLink.enqueue(request, 0);
                            break;
                        }
                        // Builds the two-byte request {'g', register}, using the same "A" plus 64
                        // rule as set, so "at get A1" queues {'g', 65}.
                        case "get": {
                            byte[] request =new byte[2];
                            request[0] = 'g';
                            short reg = 0;
                            System.out.println(payload);
                            if( arg1.indexOf('A') == 0){
                                String suba = arg1.substring(1);
                                reg = (short) (64 + Short.parseShort(suba));
                            } else {
                                reg = Short.parseShort(arg1);
                            }
                            request[1] = (byte) reg;
                            System.out.println("get " + reg);
                            dlLink.enqueue(request, 0);
                            break;
                        }
                        // Unknown commands, an empty command and the forced "fail" all land here.
                        // Nothing is queued.
                        default:
                            if( callback != null) {
                                callback.onRequest( dl.vid, dl.pid, dl.uid, ":::FAIL:::");
                            }
                            break;
                    }
                } catch (NumberFormatException e) {
                    if( callback != null) {
                        callback.onRequest( dl.vid, dl.pid, dl.uid, ":::FAIL:::");
                    }
                }
            }
        }
        // Builds the status JSON from the link's own fields, for example
        // {"VID":"1","PID":"2","UID":"AA:BB:..","C":1} while connected. The values are inserted
        // without escaping.
        if( dl != null) {
            StringBuilder connected = new StringBuilder("{\"VID\":\"" + dl.vid + "\",\"PID\":\"" + dl.pid + "\",\"UID\":\"" + dl.uid + "\",\"C\":");
            if (dl.connected)
                connected.append("1");
            else
                connected.append("0");
            connected.append("}");
            return connected.toString();
        }

        // Without a link, the status uses the caller's identifiers and always reports C:0.
        return "{\"VID\":\"" + vid + "\",\"PID\":\"" + pid + "\",\"UID\":\"" + uid + "\",\"C\":0}";
    }

    /**
     * Removes CR and LF from the payload, then finds the link whose device address equals uid and
     * hands it to processCommand. If no link matches, it reports ":::FAIL:::" and returns a C:0
     * status.
     */
    public String processRequest(final String vid, final String pid, final String uid, String payload) {
        payload = payload.replace("\r", "");
        payload = payload.replace("\n", "");
        DeviceLink dl = null;
        int dlFound = 0;
        // The lock is held only for the search. processCommand runs after it is released.
        synchronized (devices) {
            /// we made a link?
            for (int d = 0; d < devices.size(); d++) {
                dl = devices.get(d);
                if (dl.device.getAddress().compareTo(uid)==0) {
                    dlFound = 1;
                    break;
                }
                // Clearing dl on each miss means dl is null when the loop ends without a match,
                // which the checks below rely on.
                dl = null;
            }
        }

        // dlFound == 0 covers an unknown address, for example a uid that connectDevice was never
        // called with.
        if( dlFound == 0 || dl.device == null) {

            ///FAIL the connection
            if( callback != null) {
                callback.onRequest( vid, pid, uid, ":::FAIL:::");
            }
        } else if( dlFound == 1) {
            return processCommand(dl, vid, pid, uid, payload);
        }

        if( callback != null && dl != null) {
            callback.onRequest( dl.vid, dl.pid, dl.uid, ":::FAIL:::");
        }
        return "{\"VID\":\"" + vid + "\",\"PID\":\"" + pid + "\",\"UID\":\"" + uid + "\",\"C\":0}";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stops each link (scan, GATT and threads) outside the lock, then clears the list under it.
     * Once the list is cleared, connectDevice can create a fresh link for the same address.
     */
    public void disconnectAll() {
        for( int d = 0; d < devices.size(); d++) {
            DeviceLink dl = devices.get(d);
            dl.stopLink();
        }
        synchronized (devices) {
            devices.clear();
        }
    }

    /**
     * Creates and starts a link for the device address unless one exists
     */
    public void connectDevice( final String vid, final String connectedJson, final String pid, final String uid, final String payload ) {
        // Creates a link for uid unless the list already has one for that address. A duplicate
        // call returns without touching the existing link. The thread is started after the lock is
        // released, so the list is not held while threads spin up.
        DeviceLink link;
        synchronized (devices) {
            for (int d = 0; d < devices.size(); d++) {
                if (devices.get(d).device.getAddress().toString().compareTo(uid) == 0) {
                    return;
                }
            }
            // getRemoteDevice throws IllegalArgumentException for text that is not a valid
            // Bluetooth address, so nothing is added in that case.
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(uid);
            link = new DeviceLink(remoteDevice, vid, connectedJson, pid, uid, payload);
            devices.add(link);
        }
        // The DeviceLink constructor has already started the CommandLoop worker. start() runs the
        // 15-second rescan loop in DeviceLink.run.
        link.start();
    }

    /**
     * Checks the Bluetooth system feature through the InsaneRockets context, takes the default
     * adapter, and gets the LE scanner on API 21 and later. The adapter is dropped (set to null)
     * if reading its name or address is refused with SecurityException.
     */
    public void initBluetooth() {
        if (!InsaneRockets.instance.getPackageManager().hasSystemFeature("android.hardware.bluetooth")) {
            return;
        }
        System.out.println("bluetooth supported.");
        UUID.fromString(baseUuidText);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        try {
            String adapterInfo = bluetoothAdapter.getName() + "\n" + bluetoothAdapter.getAddress();
            System.out.println(adapterInfo);
        } catch (SecurityException e) {
            e.printStackTrace();
            bluetoothAdapter = null;
        }
        if (bluetoothAdapter == null) {
            return;
        }
        System.out.println("bluetooth available.");
    }

    /**
     * Starts or stops the service-wide scan, filtered by serviceUuid. It uses startLeScan below
     * API 21 and BluetoothLeScanner from API 21 on. Each callback is created once and reused
     * across restarts. Every result goes to the service-level onDeviceFound, which reports it to
     * the script.
     */
    public void setScanning( final boolean set ) {
        if( set ) {
            if (!scanning) {
                scanning = true;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (legacyScanCallback == null) {
                        legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                onDeviceFound(device, rssi);
                            }
                        };
                    }
                    // The legacy API takes the service UUID array as its filter.
                    bluetoothAdapter.startLeScan(new UUID[]{serviceUuid}, legacyScanCallback);
                } else {
                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                    // A report delay of 0 delivers each result immediately through onScanResult
                    // rather than in batches.
                    builder.setReportDelay(0);

                    if (scanCallback == null) {
                        scanCallback = new ScanCallback() {
                            @Override
                            public void onBatchScanResults(List<ScanResult> results) {
                                super.onBatchScanResults(results);
                            }

                            @Override
                            public void onScanFailed(int errorCode) {
                                super.onScanFailed(errorCode);
                            }

                            @Override
                            public void onScanResult(int callbackType, ScanResult result) {
                                super.onScanResult(callbackType, result);

                                BluetoothDevice device = result.getDevice();
                                int rssi = result.getRssi();

                                onDeviceFound( device, rssi);
                            }
                        };
                    }
                    // buildScanFilters limits results to devices advertising serviceUuid, matching
                    // the legacy path.
                    scanner.startScan(buildScanFilters(), builder.build(), scanCallback);
                }
            }
        } else {
            if( scanning ) {
                scanning = false;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if(legacyScanCallback!=null) {
                        bluetoothAdapter.stopLeScan(legacyScanCallback);
                    }
                } else {
                    if(scanCallback!=null) {
                        scanner.stopScan(scanCallback);
                        // Flushing after stopping lets the controller release results it is still
                        // holding for this callback.
                        scanner.flushPendingScanResults(scanCallback);
                    }
                }
            }
        }
    }

    /**
     * Turns a scan result into {"name":..,"address":..,"rssi":..} and passes it to the script
     * handler as ("BTItem", "<json>"). The JSON is escaped so that it can sit inside a
     * double-quoted JavaScript string literal.
     */
    void onDeviceFound( final BluetoothDevice device, final int rssi ) {
        JsonWriter json = new JsonWriter();
        json.beginObject();
        json.putString("name",device.getName());
        json.putString("address",device.getAddress());
        json.putInt("rssi",rssi);
        json.endObject();
        System.out.println( json.toString() );
        String deviceJson = json.toString();
        // The backslash is escaped first; otherwise the backslashes added for quotes and newlines
        // would be doubled again. U+2028 and U+2029 are escaped because older JavaScript engines
        // treat them as line breaks inside string literals.
        deviceJson = deviceJson.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        String js = InsaneRockets.scriptHandler;
        // When the handler name is empty, the result is only printed and no script is run.
        if( js.length() > 0 ) {
            InsaneRockets.instance.runScript(js
                            + "(\"BTItem\",\"" + deviceJson + "\")"
            );
        }
    }

    /**
     * One thread per bluetooth device,
     * each with its own handshake and state
     */
    public class DeviceLink extends Thread {

        /**
         * Identifiers copied from connectDevice. uid is the Bluetooth address used for matching
         * scans and for list lookups.
         */
        String vid = "";
        String pid = "";
        String uid = "";
        /**
         * The "at ..." command text that onServicesDiscovered replays twice after each successful
         * service discovery.
         */
        String payload = "";
        /**
         * Set true by onServicesDiscovered once both characteristics are found, and false on
         * disconnect. processCommand refuses to queue anything while it is false.
         */
        boolean connected = false;
        /**
         * Checked by CommandLoop on every pass. stopLink sets it to end that loop.
         */
        boolean stopped = false;

        BluetoothGatt gatt = null;
        BluetoothDevice device = null;
        /**
         * The GattSession for this device. connectGatt assigns it, and onServicesDiscovered
         * assigns it again. CommandLoop reads it on each pass.
         */
        GattSession link = null;

        /**
         * Replaced in the constructor by the CommandLoop thread, and set to null by stopLink once
         * interrupted.
         */
        Thread worker = new Thread();

        DeviceLink( BluetoothDevice device, final String vid, final String connectedjson, final String pid, final String uid, final String payload ) {
            this.device = device;
            this.vid = vid;
            this.pid = pid;
            this.uid = uid;
            this.payload = payload;
            // The command thread starts as soon as the link is built, even before a GATT
            // connection exists. It sleeps 10 s first, then polls until the session has a write
            // characteristic.
            worker = new Thread( new CommandLoop(this) );
            worker.start();
        }

        /**
         * Opens the GATT connection once: gatt must be null, so repeated scan hits do not create a
         * second connection. It does nothing below API 18. autoConnect is true, and from API 23
         * the LE transport is requested explicitly. discoverServices is called right away, and
         * onConnectionStateChange asks for discovery again 1.5 s after connecting.
         */
        void connectGatt() {
            /// connect
            BluetoothDevice d = device;
            System.out.println(
                            "Name: " + d.getName() + "\n"
                            + "Address: " + d. getAddress()+ "\n"
                            + "BondState: " + d.getBondState()+ "\n"
                            + "BluetoothClass: " + d.getBluetoothClass()+ "\n"
                            + "Class: " + d.getClass()
            );
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long timeoutstart = System.currentTimeMillis();
                if( gatt == null) {
                    GattSession session = new GattSession(this);
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        gatt = d.connectGatt( BluetoothService.this, true, session,BluetoothDevice.TRANSPORT_LE);
                    }
                    else{
                        gatt = d.connectGatt(BluetoothService.this, true, session);
                    }
                    // The session keeps its own gatt reference, which sendCommand and decodeFrame
                    // use. onServicesDiscovered sets it again from the callback's gatt.
                    session.gatt = gatt;
                    link = session;
                    gatt.discoverServices();
                }
            }
        }

        /**
         * Set by the first scan hit for this address. Later hits are ignored, and the rescan loop
         * in run() exits once it sees this flag.
         */
        boolean connectCalled = false;
        /**
         * Reacts only to the first result whose address equals uid. It stops this link's scan and
         * then connects. Any exception from either step is caught and dropped, and connectCalled
         * stays true, so this path does not try again.
         */
        public void onDeviceFound( final BluetoothDevice device, final int rssi ) {
            if( !connectCalled) {
                if( device.getAddress().equals(this.uid)) {
                    connectCalled = true;
                    System.out.println("connectcalled = true");
                    this.device = device;
                    try {
                        setScanning(false);
                        connectGatt();
                    } catch( Exception e) {

                    }
                }
            }
        }

        /**
         * Per-link scan state. These fields and the method below shadow the service-wide ones, so
         * calls to setScanning inside DeviceLink, including the one in run(), reach this version.
         */
        private boolean scanning = false;
        ScanCallback scanCallback = null;
        BluetoothAdapter.LeScanCallback legacyScanCallback = null;
        /**
         * Starts or stops a scan for this link's address only. On API 21 and later it filters by
         * device address; below that it filters by service UUID and checks the address in the
         * callback. Unlike the service-wide version, new callbacks are created on each start and
         * set to null on stop.
         */
        public void setScanning( final boolean set ) {

            if( set ) {
                if (!scanning) {
                    scanning = true;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                if( device.getAddress().equals(uid)) {
                                    onDeviceFound(device, rssi);
                                }
                            }
                        };
                        // The legacy API cannot filter by address, so the callback above drops
                        // results from any other device.
                        bluetoothAdapter.startLeScan(new UUID[]{serviceUuid},legacyScanCallback);
                    } else {
                        ScanSettings.Builder builder = new ScanSettings.Builder();
                        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                        builder.setReportDelay(0);

                        scanCallback = new ScanCallback() {
                            @Override
                            public void onBatchScanResults(List<ScanResult> results) {
                                super.onBatchScanResults(results);
                            }

                            @Override
                            public void onScanFailed(int errorCode) {
                                super.onScanFailed(errorCode);
                            }

                            @Override
                            public void onScanResult(int callbackType, ScanResult result) {
                                super.onScanResult(callbackType, result);

                                BluetoothDevice device = result.getDevice();
                                int rssi = result.getRssi();

                                onDeviceFound( device, rssi);
                            }
                        };

                        // Filtering on uid means the controller only reports this one device to
                        // the link.
                        ScanFilter scanFilter = new ScanFilter.Builder()
                                .setDeviceAddress(uid)
                                .build();

                        List<ScanFilter> scanFilters = Arrays.asList(scanFilter);

                        scanner.startScan(scanFilters, builder.build(), scanCallback);
                    }
                }
            } else {
                if( scanning ) {
                    scanning = false;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if(legacyScanCallback!=null) {
                            bluetoothAdapter.stopLeScan(legacyScanCallback);
                            legacyScanCallback = null;
                        }
                    } else {
                        if(scanCallback!=null) {
                            scanner.stopScan(scanCallback);
                            scanner.flushPendingScanResults(scanCallback);
                            scanCallback = null;
                        }
                    }
                }
            }
        }

        /**
         * Exit the BTLink
         */
        void stopLink() {
            // stopped is set first so that CommandLoop exits at its next check, even when the
            // worker interrupt below is skipped.
            stopped = true;
            setScanning(false);
            // Interrupting this thread wakes its 15-second sleep, and the InterruptedException
            // ends the rescan loop.
            if( isInterrupted() == false && isAlive() == true) {
                interrupt();
            }
            if( gatt != null) {
                // Releases the GATT client for this link. The session's gatt reference is left as
                // it is.
                gatt.close();
            }
            if( link != null) {
                // closing tells onCharacteristicChanged to close the connection instead of
                // decoding further frames. The interrupt wakes the worker from queueLock.wait,
                // writeLock.wait or sleep, which ends CommandLoop, or a send in progress, through
                // InterruptedException.
                if( worker != null && worker.isAlive() && worker.isInterrupted() == false) {
                    link.closing = true;
                    if( worker != null) {
                        worker.interrupt();
                        worker = null;
                    }
                }
            }
        }


        /**
         * Sends queued commands of the link
         */
        public class CommandLoop implements Runnable {

            /**
             * The DeviceLink whose session queue this loop drains.
             */
            DeviceLink owner = null;

            CommandLoop( DeviceLink link) {
                owner = link;
            }

            /**
             * Waits 10 s, then repeats until stopped. When the session has a gatt and a write
             * characteristic, it takes the first queued message, waiting up to 500 ms under
             * queueLock if the queue is empty. It then sends that message outside the lock. Each
             * pass sleeps 10 ms, plus another 240 ms while the session is not ready, so an idle
             * link is polled about every 250 ms.
             */
            public void run() {
                try {
                    Thread.sleep(10000);
                    while( stopped == false ) {
                        SimpleMessage command = null;
                        GattSession dlLink = owner.link;
                        if( dlLink != null && dlLink.gatt != null) {
                            synchronized (dlLink.queueLock) {
                                if( dlLink.writeCharacteristic != null) {
                                    if (dlLink.commandQueue.size() == 0) {

                                        /// nothing in queue so wait
                                        dlLink.queueLock.wait(500);
                                    }
                                    // The size is checked again because the wait may have timed
                                    // out, or been woken by reset clearing the queue.
                                    if (dlLink.commandQueue.size() > 0) {

                                        /// get something off the queue
                                        command = dlLink.commandQueue.removeFirst();
                                    }
                                }
                            }
                        }

                        if( command != null && dlLink != null) {
                            // Sending happens outside queueLock, so enqueue calls from the
                            // notification thread are not held up during the write and reply wait,
                            // which can last around 2 s.
                            dlLink.sendCommand(command);
                        }
                        Thread.sleep(10);

                        if (dlLink == null || dlLink.writeCharacteristic == null ) {
                            Thread.sleep(240);
                        }
                    }
                } catch( InterruptedException e) {
                    e.printStackTrace();
                }
                // Reached when the loop ends, either because stopped was set or because an
                // interrupt broke a wait.
                System.out.println("BT thread end.");
            }
        }

        /// restarts the device scan every 15s until a connect was started
        @Override
        public void run() {
            // Every 15 s, posts a request for this link's scan to the UI thread, until
            // connectCalled is set. setScanning ignores the request while a scan is already
            // running. connectCalled is checked after posting, so the round in which it becomes
            // true still posts one request.
            try {
                while( true ) {
                    Thread.sleep(15000);
                    InsaneRockets.instance.runOnUiThread(new Runnable() {

                        public void run() {
                            setScanning(true);
                        }
                    });
                    if(connectCalled) return;
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * This is a device connection it manages
     * 1. sequence numbers
     * 2. error codes
     */
    public class GattSession extends BluetoothGattCallback {

        /**
         * The link this session reports for. Its vid, pid and uid label every callback, and its
         * connected flag is updated here.
         */
        DeviceLink owner = null;
        /**
         * Pending outgoing requests. Every access goes through queueLock, and priority entries sit
         * at the front.
         */
        public LinkedList<SimpleMessage> commandQueue = new LinkedList<>();
        /**
         * Found in onServicesDiscovered and cleared on disconnect. CommandLoop sends nothing while
         * it is null.
         */
        BluetoothGattCharacteristic writeCharacteristic = null;
        BluetoothGattCharacteristic notifyCharacteristic = null;

        public GattSession( final DeviceLink owner ) {
            this.commandQueue = new LinkedList<>();
            this.writeCharacteristic = null;
            this.notifyCharacteristic = null;
            // The starting sequence number, 32762 (0x7FFA), gives a first reply character of (0x3A
            // + 0x20) = 'Z'. After five increments the number passes 32767 and wraps to -32768.
            this.seq = 32762;
            this.prefix = new byte[2];
            this.lastReply = new byte[2];
            this.lastSentTime = 0;
            this.closing = false;
            this.queueLock = new Object();
            this.writeLock = new Object();
            this.awaitingWrite = false;
            this.gatt = null;
            this.receivedCount = 0;
            this.synced = false;
            this.lastSeq = 0;
            this.lastAck = -1;
            this.headerLength = 4;
            this.rng = new Random(System.currentTimeMillis());
            this.owner = owner;
        }

        /**
         * Returns the session to an unsynced state. The next valid frame's sequence number is
         * adopted, no frame counts as a repeat (lastAck -1), and both reply buffers point to one
         * fresh zero array. Queued requests are discarded, and CommandLoop is woken. seq itself is
         * not reset.
         */
        public void reset() {
            this.prefix = this.lastReply = new byte[2];
            this.lastAck = -1;
            synced = false;
            synchronized (queueLock) {
                this.commandQueue.clear();
                this.queueLock.notify();
            }
        }

        /**
         * The outgoing sequence number. It is written into bytes 2 and 3 of every frame, and its
         * low 6 bits plus 0x20 form the reply character that sendCommand waits for. It is advanced
         * only after an acknowledgement is sent or a reply arrives.
         */
        public volatile short seq = 32762; /// sequence 2 bytes
        public byte[] prefix = new byte[2];
        /**
         * Payload of the latest ':' frame, stored by decodeFrame on the notification thread.
         * sendCommand polls its first two bytes, and forwardReply formats it.
         */
        public byte[] lastReply = new byte[2];
        public long lastSentTime = 0;
        /**
         * Set by stopLink. From then on, notifications close the connection instead of being
         * decoded.
         */
        public boolean closing = false;
        public Object queueLock = new Object();
        /**
         * Write handshake: sendCommand sets awaitingWrite and waits on writeLock.
         * onCharacteristicWrite clears the flag and notifies, ending the wait early.
         */
        public Object writeLock = new Object();
        public boolean awaitingWrite = false;
        public BluetoothGatt gatt = null;
        /**
         * Goes up on every periodic 'p' frame and on every handled 'P' or 'R' frame.
         */
        public int receivedCount = 0;
        /**
         * False until a frame with a valid checksum fixes lastSeq. While false, each frame's
         * sequence number is adopted as the reference.
         */
        boolean synced = false;
        short lastSeq = 0;
        /**
         * Reply character (0x20 to 0x5F) of the last frame accepted for handling. A frame with the
         * same character is treated as a repeat. The value -1 matches none.
         */
        short lastAck = -1;

        /// sending / generate random numbers
        Random rng = new Random( System.currentTimeMillis() );

        /**
         * Decodes only values from the notify UUID on a characteristic that also has the READ
         * property. Any exception from decoding, such as a buffer underflow on a short frame, is
         * printed and the frame is dropped.
         */
        public void onNotification( BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
            if((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ ) > 0) {
                if (chara.getUuid().equals(notifyCharUuid)) {
                    long time = System.currentTimeMillis();
                    try {

                        byte[] result = chara.getValue();
                        decodeFrame(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Encrypts and writes the message, then waits for the device to echo the reply prefix
         * @param message
         */
        protected void sendCommand( final SimpleMessage message ) {
            // Sends one message and waits for the reply whose prefix is ':' plus the reply
            // character for the current seq. It makes up to 20 rounds within 2 s, each round
            // rewriting the same payload and seq with a fresh random byte 0. Messages starting
            // with ':', '!' or 'A' to 'Z' expect no reply, so seq advances right after the write.
            // On success it advances seq and forwards the reply. On failure it reports
            // ":::FAIL:::" and keeps seq. An interrupt ends the send silently.
            byte[] replyCommand = new byte[] {0,0};
            final BluetoothGatt gatt = this.gatt;
            packetCount++;
            try {

                lastSentTime = System.currentTimeMillis();
                /// prefix of the expected reply is ':' followed by seq + 32
                byte[] reply2Send = String.format(":%c", (byte) ((this.seq & 0x3f) + 0x20)).getBytes("UTF-8");
                prefix = reply2Send;

                int msgSent = 0;
                boolean foundCommand = false;

                long startTime = System.currentTimeMillis();
                // tildAcks counts rounds. Setting it back to 0 after a priority send restarts the
                // count, and adding 1000 after a match ends the loop.
                for (int tildAcks = 0; tildAcks < 20; tildAcks++) {

                    /// send a queued priority message first
                    if( message.priority == 0 && msgSent == 0) {
                        SimpleMessage priorMessageResend = null;
                        synchronized (queueLock) {
                            if (this.commandQueue.size() > 0 && this.commandQueue.getFirst().priority == 1) {
                                priorMessageResend = this.commandQueue.removeFirst();
                            }
                        }
                        if( priorMessageResend != null ) {
                            sendCommand( priorMessageResend );
                            startTime = System.currentTimeMillis();
                            prefix = reply2Send;
                            tildAcks = 0;
                            msgSent = 1;
                        }
                    }
                    // A null gatt ends the attempts, which leads to the failure report below.
                    if (gatt == null) break;

                    /// single write attempt
                    for (int w = 0; w < 1 && gatt != null; w++) {

                        BluetoothGattService service = gatt.getService( serviceUuid );
                        BluetoothGattCharacteristic chara = service.getCharacteristic( UUID.fromString(writeCharUuidText) );

                        // Frame layout: byte 0 is random, byte 1 is the checksum, bytes 2-3 are
                        // seq in big-endian order, and the payload starts at byte 4. A one-byte
                        // 'v' request becomes a 5-byte frame.
                        byte[] data = new byte[headerLength + message.payload.length];
                        System.arraycopy(message.payload, 0, data, headerLength, message.payload.length);

                        int gen = rng.nextInt();
                        // Only the low 8 bits survive, so seed1 is between 0 and 255. It depends
                        // only on the byte stored at offset 0, which decodeFrame reads to rebuild
                        // the same seed.
                        int seed1 = (0xea4567df ^ (gen)) & 0xff;

                        /// crypt stuff
                        Random rg = new Random(seed1);
                        ByteBuffer bb = ByteBuffer.wrap(data);
                        /// random byte 0 seeds the header cipher
                        bb.put(0, (byte) gen);

                        /// set seq
                        bb.putShort(2, this.seq);

                        /// checksum byte
                        int xorv = ( 0xa9653227 ^ crc32(data, 4, data.length - 4) ) & 0xff;
                        // The checksum XORs three CRC-32 values, each combined with a fixed
                        // constant: one over the payload, one over byte 0 and one over the seq
                        // bytes. Only the low 8 bits are kept. It is computed over the unmasked
                        // bytes, so the receiver checks it after unmasking.
                        xorv = (xorv ^ ( 0x6325a469 ^ crc32(data, 0, 1))) & 0xff;
                        xorv = (( xorv ^ crc32(data, 2, 2))) & 0xFF;
                        {
                           // Stores the checksum in byte 1 before masking, so it is hidden with
                           // the rest of the header.
                           bb.put(1, (byte) (xorv & 0xff));
                        }

                       /// header bytes 1-3 masked with the first seed
                       for (int i = 1; i < 4; i++) {
                            // Bytes 1-3 are XORed with successive values from the seed1 generator.
                            // Byte 0 is left readable because the receiver needs it to rebuild
                            // seed1.
                            byte a = (byte) (rg.nextInt() ^ (data[i] & 0xff));
                            data[i] = (byte) (a & 0xff);
                       }
                       // The second seed comes from the first four bytes as they will be sent,
                       // after header masking. The receiver can therefore read it straight from
                       // the received frame before unmasking anything.
                       int seed2 = (0xeacd9adf ^ (bb.getInt(0)));
                       rg.setSeed(seed2);

                        /// payload masked with a seed from the header
                       for (int i = 4; i < data.length; i++) {
                            byte a = (byte) (rg.nextInt() ^ (data[i] & 0xff));
                            data[i] = (byte) (a & 0xff);
                        }

                        chara.setValue(data);
                        // A default write is acknowledged by the peripheral, which triggers the
                        // onCharacteristicWrite callback this method waits for.
                        chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        // The flag is set before the write starts, so a callback that arrives
                        // before the wait below is not missed.
                        awaitingWrite = true;
                        // When the write cannot even be started, sending stops without advancing
                        // seq. A failure is reported, except for acknowledgement messages that
                        // start with ':'.
                        if (!gatt.writeCharacteristic(chara)) {

                            /// was non-blocking send error
                            awaitingWrite = false;

                            if( message.payload[0] != ':' && callback != null) {
                                RequestCallback callbackClone = callback;
                                callbackClone.onRequest(owner.vid, owner.pid, owner.uid, ":::FAIL:::");
                            }
                            return;
                        } else {
                            synchronized (writeLock) {
                                int writeTriesOut = 4;
                                // With writeTriesOut going 4, 3, 2, 1, 0, there are up to five 250
                                // ms waits, about 1.25 s. The send continues even if the write
                                // callback never arrives.
                                while (awaitingWrite && writeTriesOut >= 0) {
                                    writeLock.wait(250);
                                    writeTriesOut--;
                                }
                                awaitingWrite = false;
                            }
                            // Acknowledgements and '!' or uppercase frames get no reply, so the
                            // sequence number advances right after the write, and the reply
                            // buffers are cleared, before returning.
                            if(message.payload[0] == ':' || message.payload[0] == '!' ||
                                    (message.payload[0] >= 'A' && message.payload[0] <= 'Z') ) {
                                // Masking with 0xffff and casting back to short changes nothing.
                                // The increment then wraps 32767 to -32768.
                                this.seq = (short) (this.seq & 0xffff);
                                this.seq++;
                                lastReply = new byte[2];
                                prefix = lastReply;
                                prefix[0] = 0;
                                prefix[1] = 0;
                                return;
                            }
                        }
                        Thread.sleep(5);
                    }
                    if (foundCommand == true) {
                        break;
                    } else {
                        /// we are waiting here now for a reply to prefix request!
                        int waitRetry = 0;
                        // Polls about 20 times, 1 ms apart, for decodeFrame to replace lastReply
                        // with a payload that starts with the expected ':' and reply character.
                        while (waitRetry < 20) {
                            Thread.sleep(1);
                            if (lastReply[0] != reply2Send[0] || lastReply[1] != reply2Send[1]) {
                                waitRetry++;
                            } else {
                                foundCommand = true;
                                long endTime = System.currentTimeMillis();
                                System.out.println("found in " + (endTime - lastSentTime) + "ms index:" + tildAcks + " " + waitRetry + " result:" + (char) lastReply[0] + "" + (char) lastReply[1]);
                                replyCommand = lastReply;
                                // Adding 1000 pushes tildAcks past 20, so the outer loop ends
                                // after this round.
                                tildAcks += 1000;
                                break;
                            }
                        }
                    }

                    // The time limit is 2 s from startTime (reset after a priority send). A single
                    // slow write wait can therefore use most of the budget.
                    if (foundCommand == false && System.currentTimeMillis() > startTime + 2000 ) {
                        break;
                    }
                }
                // With no matching reply, the reply buffers are cleared and ":::FAIL:::" is
                // reported. seq is not advanced, so the next message reuses the same number.
                if( foundCommand == false ) {

                    System.out.println("FAIL!!! " + (char) reply2Send[0] + "" + (char) reply2Send[1] );
                    failCount ++;
                    lastReply = new byte[2];
                    prefix = lastReply;
                    prefix[0] = 0;
                    prefix[1] = 0;
                    if( callback != null) {
                        RequestCallback callbackClone = callback;
                        callbackClone.onRequest(owner.vid, owner.pid, owner.uid, ":::FAIL:::");
                    }
                    return;
                } else {
                    this.seq = (short) (this.seq & 0xffff);
                    this.seq ++;
                    // replyCommand is the lastReply array that matched, that is, the reply frame
                    // from byte 4 onward.
                    forwardReply(replyCommand);
                }
            } catch( InterruptedException | UnsupportedEncodingException e) {

            }
        }

        /**
         * Formats a reply payload as text for the callback. The first four bytes are copied as
         * characters, followed by a space. Values are then read big-endian from index 4, in a
         * layout chosen by data[3]. For example, {':','Z','a','v',0x01,0x02} becomes ":Zav
         * \r258\r". An unknown type appends ":::FAIL:::". A payload too short for its type throws,
         * and the catch reports ":::FAIL:::" instead.
         */
        public void forwardReply(final byte[] data) {
            try {
                if (callback != null) {
                    StringBuilder replyln = new StringBuilder();
                    ByteBuffer wrapped = ByteBuffer.wrap(data);
                    wrapped.position(headerLength);

                    replyln.append((char)data[0]);
                    replyln.append((char)data[1]);
                    replyln.append((char)data[2]);
                    replyln.append((char)data[3]);
                    replyln.append(' ');

                    switch ((char) data[3]) {
                        case 'g':
                            replyln.append(wrapped.get());
                            replyln.append('\r');
                            replyln.append(wrapped.getShort());
                            replyln.append(' ');
                            replyln.append(wrapped.getShort());
                            replyln.append('\r');
                            break;
                        case 'r':
                            replyln.append('\r');
                            replyln.append(wrapped.getShort());
                            replyln.append(' ');
                            replyln.append(wrapped.getShort());
                            replyln.append('\r');
                            break;
                        case 'e':
                            replyln.append(wrapped.get());
                            replyln.append(' ');
                            replyln.append(wrapped.getShort());
                            replyln.append(' ');
                            replyln.append(wrapped.getShort());
                            break;
                        case 'd':
                            replyln.append(wrapped.get());
                            break;
                        case 'v':
                            replyln.append('\r');
                            replyln.append(wrapped.getShort());
                            replyln.append('\r');
                            break;
                        default:
                            replyln.append(":::FAIL:::");

                    }
                    callback.onRequest(owner.vid, owner.pid, owner.uid, replyln.toString());
                    replyln.setLength(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringBuilder replyln = new StringBuilder();
                replyln.append(":::FAIL:::");
                callback.onRequest(owner.vid, owner.pid, owner.uid, replyln.toString());
                replyln.setLength(0);
            }
        }

        /// priority above 0 goes to the front of the queue
        public void enqueue( byte[] request, int priority) {

            synchronized (queueLock) {
                SimpleMessage message = new SimpleMessage((short)0,request);
                message.priority = priority;
                if( priority <= 0 ) {
                    this.commandQueue.addLast(message);
                } else {
                    this.commandQueue.addFirst(message);
                }
                queueLock.notify();
            }
        }

        /**
         * Size of the frame header (random byte, checksum, two sequence bytes). Payloads and
         * replies start at this offset.
         */
        protected int headerLength = 4;

        /**
         * Decrypts a notification frame, checks checksum and sequence and handles it
         * @param inData
         */
        void decodeFrame(final byte[] inData) {
            // Works on a copy, so the characteristic's value is left unchanged. The header is
            // unmasked with seed1, and the checksum and sequence number are read from it. The
            // payload is unmasked with the seed taken from the raw first four bytes. The checksum
            // is then recomputed and the sequence checked, and only then is the frame dispatched
            // on its type byte at offset 4.
            int size = inData.length;
            boolean processFrame = true;
            final byte[] data = new byte[size];
            System.arraycopy(inData,0,data,0,inData.length);

                    if( size < headerLength ) {
                        /// didnt a get a full packet
                        return;
                    }
                        ByteBuffer bb = ByteBuffer.wrap(data);
                        // Read before anything is unmasked, so this matches the seed2 that
                        // sendCommand derived from the transmitted bytes.
                        int gen = bb.getInt(0) ^ 0xeacd9adf;
                        // The signed byte is sign-extended, but the & 0xff below masks those bits
                        // off. The result equals the sender's seed1: the low byte XOR the
                        // constant's low byte.
                        int seed1 = bb.get(0) ^ 0xea4567df;

                        /// crypt stuff
                        Random rg = new Random(seed1 & 0xff);
                        for (int i = 1; i < 4; i++) {
                            data[i] = (byte) ((data[i] & 0xff) ^ (rg.nextInt()));
                        }
                        int checksumByte = bb.get(1) & 0xff;
                        short us = bb.getShort(2);
                        rg.setSeed(gen);

                        for (int i = 4; i < size; i++) {
                            data[i] = (byte) ((data[i] & 0xff) ^ (rg.nextInt()));
                        }
                        ///check xor
                        int xorv = (0xa9653227 ^ crc32(data, 4, data.length - 4)) & 0xff;
                        // The terms are grouped differently from sendCommand, but XOR is
                        // associative and commutative, so an intact frame produces the same
                        // checksum byte.
                        xorv = (xorv ^ (0x6325a469 ^ crc32(data, 0, 1) ^ crc32(data, 2, 2))) & 0xff;

                        // The first frame after a reset or on a new session becomes the sequence
                        // reference, so it always passes the check below.
                        if( synced == false ){
                           lastSeq = us;
                            System.out.print("packet #");
                            System.out.println(us);
                        }
                        // A valid frame is accepted if it repeats the last number or is the next
                        // one. For example, with lastSeq 10, numbers 10 and 11 pass, while 13
                        // resets the session, clearing the queue, and is dropped. The & 0xFFFF and
                        // short cast let 32767 be followed by -32768.
                        short expectedSeq = (short)((lastSeq + 1) & 0xFFFF);
                        if( xorv == checksumByte) {
                            validFrameCount++;
                            if( expectedSeq == us || us == lastSeq) {
                                lastSeq = us;
                                synced = true;
                            } else {
                                if( gatt != null ) {
                                    reset();
                                }
                                return;
                            }
                        } else {
                            // A checksum mismatch drops the frame without touching lastSeq or
                            // synced.
                            System.out.print("fchar!\r\n");
                            badCharCount++;
                            processFrame = false;
                        }

                        if (processFrame == false) {
                            return;
                        }

                        // The acknowledgement echoes ':' plus the frame's reply character. For
                        // example, sequence 33 gives (33 + 0x20) = 'A', so the ack is ":A".
                        String replyln = ""
                                + String.format(":%c", (short) ((us & 0x3f) + 0x20));
                        char r = (char) data[4];
                        // A frame with the same reply character as the last accepted one is a
                        // repeat. It is acknowledged again at high priority, unless it is itself
                        // an acknowledgement, a '!' frame or an uppercase frame, and is not
                        // handled a second time.
                        if( lastAck == ((short) ((us & 0x3f) + 0x20))) {
                            /// repeated frame
                            if (r != ':' && r != '!' && (r < 'A' || r > 'Z')) {
                                enqueue(replyln.getBytes(), 1);
                            }
                            return;
                        }
                        lastAck = (short) ((us & 0x3f) + 0x20);
                        // '!' and uppercase frames are handled directly and are not acknowledged
                        // here, just as sendCommand expects no reply to such frames.
                        if( r == '!' || (r >= 'A' && r <='Z')) {
                            /// process command
                            handleFrame( r, data, bb, 5);
                            return;
                        } else if( r == ':') {
                            // A ':' frame is the device's reply to our last request. Storing its
                            // payload in lastReply is what sendCommand's polling loop waits for.
                            System.out.println("ACK->" + (char) data[4] + (char) data[5]);
                            if (data.length - headerLength > 0) {
                                byte[] result = new byte[data.length - headerLength];
                                System.arraycopy(data, headerLength, result, 0, data.length - headerLength);
                                lastReply = result;
                            }
                            return;
                        } else if( r == 'p' ) {
                            try {
                                // Periodic 'p' frames are acknowledged at priority 1, so the ack
                                // goes ahead of queued commands.
                                enqueue(replyln.getBytes("UTF-8"), 1);
                                short vv = bb.getShort(5);
                                System.out.println("periodic v:" + vv);
                                receivedCount++;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if( r == 'e') {
                            bb.get(5);
                            bb.get(6);
                        }
                        return;
                    }

        /**
         * Reads the frame body from offset. For '!' frames the type byte is read from offset
         * first; otherwise the type is the character at byte 4. 'P' telemetry is parsed and sent
         * to the script as BTTele. 'R' results are sent as BTV. Any other type returns without
         * counting the frame.
         */
        public void handleFrame( final char dataChar, final byte[] data, final ByteBuffer bb, final int offset ) {
            bb.position(offset);
            // For an uppercase frame the type byte sits at index 4, so reading starts right after
            // it at 5. For a '!' frame, index 5 holds the type and the data starts at 6.
            switch ( dataChar == '!' ?  (char) bb.get() : dataChar) {
            case 'P' :
                // 'P' needs 11 bytes after the type: a big-endian short time, signed drag,
                // unsigned energy, a big-endian float altitude and three signed acceleration
                // bytes. A shorter frame throws, and onNotification catches the exception.
                short time = bb.getShort();
                byte dragByte = bb.get();
                short energyByte = (short)(bb.get() & 0xff);
                byte[] accel = new byte[3];

                float drag = dragByte / 2.0f;
                // The scale maps the full byte to 0..100: 255 / 2.55 = 100. Drag is halved, so -10
                // becomes -5.0.
                float energy = energyByte / 2.55f;
                float altitude = bb.getFloat();
                accel[0] = bb.get();
                accel[1] = bb.get();
                accel[2] = bb.get();
                // Signed bytes are scaled so that 127 becomes 4.0 and -127 becomes -4.0.
                float ax = accel[0] / 31.75f;
                float ay = accel[1] / 31.75f;
                float az = accel[2] / 31.75f;

                /// baro
                if( altitude != 0 && !InsaneRockets.instance.altitudeLocked  ) {
                    InsaneRockets.instance.altitude = altitude;
                }

                String js = InsaneRockets.scriptHandler;
                if( js.length() > 0 ) {
                    InsaneRockets.instance.runScript(js
                                + "(\"BTTele\",\"" + owner.vid + "\",\"" + owner.pid + "\",\"" + owner.uid + "\"," +
                                time + "," + altitude + "," + drag + "," + energy + ","
                                + ax + "," + ay + "," + az + ")"
                     );
                }
                break;
                case 'R' : //RESULT
                    // Reads up to seven big-endian shorts. If the frame runs out, the underflow is
                    // caught and the remaining entries stay 0, so the script always gets seven
                    // numbers.
                    int[] contentRes = new int[7];
                    try {
                        for( int i = 0; i < contentRes.length; i++ ) {
                            contentRes[i] = bb.getShort();
                        }
                    } catch(BufferUnderflowException e) {

                    }
                    StringBuilder vv = new StringBuilder(InsaneRockets.scriptHandler);
                    if( vv.length() > 0  ) {
                        vv.append("(\"BTV\",\"" + owner.vid + "\",\"" + owner.pid + "\",\"" + owner.uid + "\",");
                        for( int i = 0; i < contentRes.length; i++ ) {
                            vv.append(contentRes[i]);
                            if( i != contentRes.length - 1) vv.append(',');
                        }
                        vv.append(')');
                        InsaneRockets.instance.runScript(vv.toString());
                    }
                    System.out.printf("\n");
                break;
                default:
                    return;
            }
            receivedCount++;
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if( closing ) {
                if( this.gatt != null ) {
                    this.gatt.close();
                }
            } else {
                super.onCharacteristicChanged(gatt, characteristic);
                this.onNotification(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            System.out.println("tehere");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                System.out.print("here->");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (writeLock) {
                awaitingWrite = false;
                writeLock.notify();
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status||BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status){
                System.out.println("we are here!");
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                System.out.println("Connected to GATT server.");
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1500);
                            System.out.println("Attempting to start service discovery:" +
                                    gatt.discoverServices());
                        } catch(InterruptedException e) {

                        }
                    }
                }).start();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                System.out.println("Disconnected from GATT server.");
                DeviceLink dl = null;
                // With writeCharacteristic null, CommandLoop stops dequeuing until services are
                // discovered again.
                notifyCharacteristic = null;
                writeCharacteristic = null;
                owner.connected = false;
                String uid = gatt.getDevice().getAddress();
                synchronized (devices) {
                    for (int d = 0; d < devices.size(); d++) {
                        if (devices.get(d).uid.compareTo(uid)==0) {
                            dl = devices.get(d);
                            break;
                        }
                    }
                }
                if(dl != null){
                    BluetoothGatt linkGatt = dl.gatt;
                }
                // Clears queued requests and sequence sync, so the first frame after reconnecting
                // becomes the new sequence reference.
                reset();
                synced = false;
                lastReply = new byte[2];
                prefix = lastReply;
                prefix[0] = 0;
                prefix[1] = 0;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                for (BluetoothGattService gattService : gatt.getServices()) {
                    String serviceUUID = gattService.getUuid().toString();
                    System.out.println("Service discovered: " + serviceUUID);
                    for (BluetoothGattCharacteristic chara : gattService.getCharacteristics()) {
                        String charUUID = chara.getUuid().toString();
                        System.out.print("Characteristic discovered for service: " + charUUID);
                        int prop = chara.getProperties();
                        if((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY ) > 0) {

                            if (chara.getUuid().equals(notifyCharUuid)) {
                                // setCharacteristicNotification only enables delivery on this
                                // side. The descriptor write below asks the peripheral itself to
                                // start sending notifications.
                                gatt.setCharacteristicNotification(chara, true);

                                if( chara.getDescriptors().size() > 0 ) {
                                    BluetoothGattDescriptor descriptor = chara.getDescriptors().get(0);
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                    System.out.print(" NOTIFY");
                                    this.notifyCharacteristic = chara;
                                }
                            }
                        }
                        if((prop & BluetoothGattCharacteristic.PROPERTY_READ ) > 0) {
                            // Characteristics that can be read also get local notification
                            // delivery. onNotification only decodes those with the notify UUID.
                            gatt.setCharacteristicNotification(chara, true);
                            System.out.print(" READ");
                        }
                        if((prop & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS ) > 0) {
                            gatt.setCharacteristicNotification(chara, true);
                            System.out.print(" EXTENDED_PROPS");
                        }
                        if((prop & BluetoothGattCharacteristic.PROPERTY_WRITE ) > 0) {
                            System.out.print(" WRITE");
                            // Any characteristic with WRITE property overwrites the previous one,
                            // so the last one found across all services is kept.
                            this.writeCharacteristic = chara;
                        }
                        System.out.println("");
                    }

                    /// need to reset
                    this.reset();
                    // The reset just before this check runs after every service and clears
                    // anything queued so far. The start sequence runs at most once per connection,
                    // because it sets owner.connected, which is cleared only on disconnect.
                    if( writeCharacteristic != null &&
                            notifyCharacteristic != null && owner.connected == false) {
                        final byte[]kickoff = new byte[]{'v'};
                        /// attach bluetooth link
                        owner.link = this;
                        owner.gatt = gatt;
                        this.gatt = gatt;

                        long time = System.currentTimeMillis();
                        DeviceLink dl = null;
                        String uid = gatt.getDevice().getAddress();
                        synchronized (devices) {
                            for (int d = 0; d < devices.size(); d++) {
                                if( devices.get(d).uid.compareTo(uid)==0) {
                                    dl = devices.get(d);
                                    break;
                                }
                            }
                        }
                        if( dl != null) {
                            // This is normally the same link as owner. Setting connected here is
                            // what allows processCommand to queue the replayed payload below.
                            dl.connected = true;
                            time = System.currentTimeMillis();
                        }
                        /// kick it off with version requests and the initial command
                        enqueue( kickoff, 0);
                        enqueue( kickoff, 0);
                        processCommand( owner, owner.vid, owner.pid, owner.pid, owner.payload);
                        try {
                            // Blocks this callback thread for 8 s before repeating the start
                            // sequence, while CommandLoop sends the first round.
                            Thread.sleep(8000);
                        } catch (InterruptedException e) {

                        }
                        enqueue( kickoff, 0);
                        enqueue( kickoff, 0);

                        // Replays the connect-time payload a second time, for example "at rate 50
                        // 0 1". A payload that does not start with "at " queues nothing.
                        processCommand( owner, owner.vid, owner.pid, owner.pid, owner.payload);
                    }
                }
            } else {
                System.out.println("onServicesDiscovered received: " + status);
            }
        }
    }

    /** CRC-32 of data[offset..offset+length). */
    private static int crc32(byte[] data, int offset, int length) {
        // Returns the standard CRC-32 with its unsigned 32-bit value cast to int. For example,
        // "123456789" gives 0xCBF43926, a negative int whose low byte is 0x26. Callers only keep
        // the low 8 bits.
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return (int) crc.getValue();
    }
}

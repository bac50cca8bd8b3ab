/*
 * Hosts the app's WebView page and carries out the native actions it asks for: location fixes,
 * accelerometer readings, a minute timer, speech, launch video, HTTP requests, and serial
 * peripherals over Bluetooth LE or USB. onCreate must run first, because it sets the static
 * instance that the static methods here and other classes such as TaldeRa and LocationTracker go
 * through. It also loads the page with the JavaScript bridge and wires one RequestCallback into
 * both BluetoothService and UsbSerialBridge. Results go back to the page as JavaScript calls,
 * built from script names the page registered and run by runScript on the UI thread. Device
 * replies wait in bleReplies or in a USB bridge's responses until peripRead takes them.
 */
package com.privizo.insanerockets;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.data.GTDeviceType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's main activity: the WebView page and everything the page's actions reach.
 */
public class InsaneRockets extends Activity {

    /**
     * Loaded at start and again by the home button.
     */
    static final String HOME_URL = "https://www.flightdeck.example/local/index.html";
    /**
     * sendRequest replaces this prefix with the "server" setting when that setting is not empty.
     */
    static final String SERVER = "https://www.flightdeck.example";
    /**
     * Action of the broadcast that the system sends back after requestPermission. peripSetup
     * limits the intent to this package, and usbPermissionReceiver listens for it.
     */
    static final String USB_PERMISSION = "com.privizo.insanerockets.USB_PERMISSION";

    /**
     * Both set in onCreate; onDeviceMotion, onGtMin and TaldeRa's dispatch dereference instance,
     * so they need onCreate to have run.
     */
    public static InsaneRockets instance = null;
    public static InsaneRockets activity = null;
    /** The page's function that BluetoothService calls with "BTItem", "BTTele" and "BTV". */
    public static String scriptHandler = "scriptHandler";
    /** 0 while the page is up: the page's loop timeouts fire only then. */
    public static int loopState = 0;
    /** The page's scripts (function names) for its events: each is called with the event's values. */
    public static String locationStartMessage = null;
    /**
     * TaldeRa's dispatch calls this script with the radio's events; null or empty drops them.
     */
    public static String dispatchMessage = null;
    static String deviceMotionMessage = null;
    static String gtMinMessage = null;
    public static String versionName = "";

    /**
     * Both paths end in a separator, so a file name can be appended directly, as
     * startVideoRecording does.
     */
    String dcimPath = "";
    String docsPath = "";
    boolean docsChanged = false;
    WebView webView = null;
    TextToSpeech textToSpeech = null;
    /**
     * Read by stopVideoRecording: when false, the recorded file is deleted.
     */
    boolean launchValid = false;
    /**
     * Script called with no arguments once USB permission is granted.
     */
    String usbInitMessage = null;
    LocationTracker locationTracker = null;
    /**
     * Milliseconds between fixes; LocationTracker.start reads it, so set it before starting.
     */
    long locationInterval = 1000;
    boolean cellEnabledDefault = true;
    String userName = "";
    long userId = 0;
    TaldeRa taldeRa = null;
    float altitude = 0;
    boolean altitudeLocked = false;

    /**
     * Runs minuteTick on the main thread; onDestroy clears every callback posted here.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Device replies of Bluetooth peripherals by address, until peripRead takes them. */
    private final HashMap<String, StringBuilder> bleReplies = new HashMap<>();
    private SensorEventListener motionListener = null;
    private Runnable minuteTick = null;
    MediaRecorder recorder = null;
    private Camera camera = null;
    private TextureSurface preview = null;
    private String videoFile = null;
    /**
     * Counter that gives each speak call a distinct utterance ID.
     */
    private int utterance = 0;

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing runs on a refusal, or when the page never set usbInitMessage.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbInitMessage != null)
                runScript(usbInitMessage + "()");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        activity = this;
        // Reset so the page's loop timeouts fire again when the activity is created anew.
        loopState = 0;
        setContentView(R.layout.activity_insane_rockets);
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        docsPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator;
        dcimPath = getExternalFilesDir(Environment.DIRECTORY_DCIM) + File.separator;
        // requestPermissions exists only from Android M. The result is not awaited, so location,
        // camera and Bluetooth calls below may still lack permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS}, 1);

        // JavaScript and DOM storage are both required by the page, which calls into "JsBridge2"
        // as a global object.
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        AppWebViewClient client = new AppWebViewClient(this);
        client.attach(this);
        webView.setWebViewClient(client);
        webView.addJavascriptInterface(new JsBridge2(this, client), "JsBridge2");
        // The home button hides itself and reloads the start page.
        findViewById(R.id.buttonHome).setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            webView.loadUrl(HOME_URL);
        });
        webView.loadUrl(HOME_URL);

        Intent service = new Intent(this, MyService.class).setAction("START_SERVICE");
        // From Android O, a background start of this service must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(service);
        else
            startService(service);

        BluetoothService.startBluetooth();
        // Routes every device reply by uid. For example, "00:11:22:33:AA:BB" passes
        // checkBluetoothAddress and is buffered in bleReplies, while "" or a lower-case address
        // fails it and goes to the USB bridge with those ids.
        RequestCallback requestCallback = (vid, pid, uid, reply) -> {
            if (BluetoothAdapter.checkBluetoothAddress(uid)) {
                // Locked because replies arrive on the devices' threads while peripRead runs on
                // the page's bridge thread.
                synchronized (bleReplies) {
                    bleReplies.computeIfAbsent(uid, k -> new StringBuilder()).append(reply);
                }
            } else {
                UsbSerialBridge bridge = UsbSerialBridge.getOrAddByIds(vid, pid, uid, uid);
                synchronized (bridge.responses) {
                    bridge.responses.append(reply);
                }
            }
        };
        // One callback serves both transports, so peripRead finds replies wherever they came from.
        UsbSerialBridge.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbSerialBridge.listener = requestCallback;
        BluetoothService.callback = requestCallback;
        // From Android 13, a runtime receiver must declare whether it is exported; this one only
        // needs the app's own broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(usbPermissionReceiver, new IntentFilter(USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(usbPermissionReceiver, new IntentFilter(USB_PERMISSION));

        // Speech setup finishes asynchronously; the status is only printed.
        textToSpeech = new TextToSpeech(this, status -> System.out.println("speech ready: " + status));
        locationTracker = new LocationTracker(this);
        taldeRa = new TaldeRa(this);
        // The radio connects by itself: the page's radio actions only act while taldeRa.connected.
        GTConnectionManager.getInstance().scanAndConnect(GTDeviceType.MESH);
    }

    @Override
    protected void onDestroy() {
        // Non-zero stops the page's loop timeouts.
        loopState = 1;
        // A null token removes everything, including a pending minuteTick.
        handler.removeCallbacksAndMessages(null);
        if (motionListener != null)
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(motionListener);
        locationTracker.stop();
        textToSpeech.shutdown();
        unregisterReceiver(usbPermissionReceiver);
        // The stop goes as a command intent that the service handles.
        startService(new Intent(this, MyService.class).setAction("STOP_SERVICE"));
        super.onDestroy();
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /** Runs JavaScript in the page, on the UI thread. */
    public void runScript(final String js) {
        // evaluateJavascript must run on the UI thread, which lets sensor, network and device
        // threads all call runScript.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    public void speak(String text) {
        // QUEUE_ADD plays the text after anything already speaking.
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "speak" + (utterance++));
    }

    /** The page's script m gets the accelerometer's x, y, z (m/s²) from now on. */
    public static void onDeviceMotion(String m) {
        // The name is stored before the guard, so a later call swaps the script without adding a
        // second listener.
        deviceMotionMessage = m;
        if (instance.motionListener != null)
            return;
        instance.motionListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // An empty or null name silences the readings but leaves the sensor registered.
                if (deviceMotionMessage != null && deviceMotionMessage.length() > 0)
                    instance.runScript(deviceMotionMessage + "(" + event.values[0] + "," + event.values[1] + ","
                            + event.values[2] + ")");
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        SensorManager sm = (SensorManager) instance.getSystemService(Context.SENSOR_SERVICE);
        // The default accelerometer at SENSOR_DELAY_NORMAL; onDestroy unregisters it.
        sm.registerListener(instance.motionListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /** The page's script m gets the time (ms) once a minute from now on. */
    public static void onGtMin(String m) {
        // Same pattern as onDeviceMotion: the name can be swapped at any time, and the timer is
        // created once.
        gtMinMessage = m;
        if (instance.minuteTick != null)
            return;
        instance.minuteTick = new Runnable() {
            @Override
            public void run() {
                if (gtMinMessage != null && gtMinMessage.length() > 0)
                    instance.runScript(gtMinMessage + "(" + System.currentTimeMillis() + ")");
                // The tick reposts itself even when the name is empty, so clearing the name pauses
                // calls without stopping the timer.
                instance.handler.postDelayed(this, 60000);
            }
        };
        // The first call comes 60 s after registration, not immediately.
        instance.handler.postDelayed(instance.minuteTick, 60000);
    }

    public void onLoopTimeout(String m) {
        runScript(m + "()");
    }

    /** Stops the location updates before their speed changes. */
    public void prepareActivitySpeed() {
        locationTracker.stop();
    }

    /** mode 0: fixes from GPS, else from the network; level: ms between fixes (0 keeps them off). */
    public void setActivitySpeed(int mode, long level) {
        // Any mode but 0 selects the network provider; for example, mode 2 gives network fixes.
        locationTracker.provider = mode == 0 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationInterval = level;
        // Starts only when a locationStart script is registered and level is non-zero, so level 0
        // leaves the tracker as prepareActivitySpeed left it.
        if (locationStartMessage != null && level != 0)
            locationTracker.start();
    }

    /** Off: this app's traffic goes over a network other than cellular, when there is one; on: the default. */
    public void setCellEnabled(boolean enabled) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network other = null;
        // When enabled is true, other stays null.
        if (!enabled)
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                // When several non-cellular networks exist, the last one listed wins.
                if (nc != null && !nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    other = n;
            }
        // Binding to null restores the system default, both when cellular is allowed and when no
        // other network exists.
        cm.bindProcessToNetwork(other);
    }

    /** Records the launch video into docsPath, unless free space there is under reserveBytes. */
    public void startVideoRecording(long reserveBytes) {
        // Only one recording at a time.
        if (recorder != null)
            return;
        // For example, a 500 MB reserve with 300 MB usable means nothing is recorded.
        if (new File(docsPath).getUsableSpace() < reserveBytes) {
            System.out.println("video: free space under the reserve, not recording");
            return;
        }
        try {
            // Fixed name: each recording overwrites the previous one.
            videoFile = docsPath + "launchvideo.mp4";
            camera = Camera.open();
            // The camera must be unlocked before MediaRecorder can take it over.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder's setup order matters: sources before the output format, encoders and
            // the file after it, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(videoFile);
            // The preview display is built on a SurfaceTexture rather than a view in the layout.
            preview = new TextureSurface(new SurfaceTexture(0));
            recorder.setPreviewDisplay(preview);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
        }
    }

    /** Stops the recording; the video stays only when the launch was valid. */
    public void stopVideoRecording() {
        if (recorder == null)
            return;
        try {
            // stop throws a RuntimeException when no valid data was captured, such as right after
            // start; the release still follows.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        releaseRecorder();
        // The file is removed after release, so the recorder no longer holds it.
        if (!launchValid)
            new File(videoFile).delete();
    }

    /**
     * Nulls each of the three, so the recorder checks in start and stop see no recording.
     */
    private void releaseRecorder() {
        if (recorder != null)
            recorder.release();
        recorder = null;
        if (camera != null)
            camera.release();
        camera = null;
        if (preview != null)
            preview.release();
        preview = null;
    }

    /**
     * Sends the request on its own thread; the page's script logline then gets the HTTP status and the reply
     * (status 0 when it failed). The setting "server" (preferences "settings") replaces the FlightDeck server.
     */
    public void sendRequest(final String method, String url, final byte[] body, final int timeoutMs,
                            final String logline, final String contentType) {
        String server = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server", "");
        // For example, with the setting S, the URL SERVER + "/log" becomes S + "/log"; URLs for
        // other hosts pass unchanged.
        final String target = server.length() > 0 ? url.replace(SERVER, server) : url;
        // Network I/O is not allowed on the main thread; the result comes back only through
        // runScript.
        new Thread(() -> {
            // Stays 0 when the failure happens before a status arrives; a failure after that keeps
            // the received status.
            int status = 0;
            String reply;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout(timeoutMs);
                c.setReadTimeout(timeoutMs);
                c.setRequestProperty("Content-Type", contentType);
                if (body != null) {
                    c.setDoOutput(true);
                    // Fixed-length streaming sends the body with a known Content-Length instead of
                    // buffering it.
                    c.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body);
                    }
                }
                status = c.getResponseCode();
                // Statuses from 400 up carry their body on the error stream, which can be null;
                // the loop guards against that.
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; in != null && (n = in.read(b)) > 0; )
                    buf.write(b, 0, n);
                reply = buf.toString("UTF-8");
                c.disconnect();
            } catch (IOException e) {
                reply = e.toString();
            }
            System.out.println("sendRequest " + target + " -> " + status);
            // Quoting makes the reply a valid JavaScript string literal inside the call.
            if (logline != null && logline.length() > 0)
                runScript(logline + "(" + status + "," + JsonWriter.quote(reply) + ")");
        }).start();
    }

    /** multipart/form-data; a payload's name may carry "; filename=..." after it. */
    public byte[] buildMultipartBody(ArrayList<Payload> payloads, String boundary) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each part is written as "--B", a Content-Disposition line, an optional binary
        // Content-Type line, a blank line, the value, then CRLF. Example: name a, value 1,
        // boundary B gives "--B\r\nContent-Disposition: form-data; name=a\r\n\r\n1\r\n--B--\r\n".
        // p.name is written as is, so any quotes and a filename come from the caller.
        for (Payload p : payloads) {
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=" + p.name + "\r\n"
                    + (p.binary ? "Content-Type: application/octet-stream\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            out.write(head, 0, head.length);
            out.write(p.value, 0, p.value.length);
            out.write('\r');
            out.write('\n');
        }
        // The closing boundary has the trailing "--".
        byte[] tail = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    /** The attached USB devices, one "VID,PID" a line, in UsbSerialBridge's upper-case unpadded hex. */
    public String usbListCsv() {
        StringBuilder csv = new StringBuilder();
        for (UsbDevice d : UsbSerialBridge.usbManager.getDeviceList().values())
            csv.append(hex(d.getVendorId())).append(',').append(hex(d.getProductId())).append('\n');
        return csv.toString();
    }

    /**
     * Upper-case, no padding: vendor 0x0403 gives "403", and 0x2341 gives "2341", matching the ids
     * the page passes back.
     */
    private static String hex(int id) {
        return Integer.toHexString(id).toUpperCase();
    }

    private static boolean isBluetooth(String uid) {
        return BluetoothAdapter.checkBluetoothAddress(uid);
    }

    /**
     * Sets up a serial peripheral: a Bluetooth LE device when uid is its address, else a USB device by vid/pid
     * (uid "" adopts the device's answer to init). resetPulseMs > 0 pulses DTR to reset a USB device.
     */
    public String peripSetup(String vid, String format, String pid, String uid, String init, String baud,
                             int resetPulseMs) {
        // Connects, then a request with empty text returns the connection state without sending
        // anything.
        if (isBluetooth(uid)) {
            BluetoothService.instance.connectDevice(vid, "", pid, uid, init);
            return BluetoothService.instance.processRequest(vid, pid, uid, "");
        }
        // Each matching device without permission gets a request. The grant reaches
        // usbPermissionReceiver later; configuration below goes ahead without waiting.
        for (UsbDevice d : UsbSerialBridge.usbManager.getDeviceList().values())
            if (hex(d.getVendorId()).equals(vid) && hex(d.getProductId()).equals(pid)
                    && !UsbSerialBridge.usbManager.hasPermission(d))
                UsbSerialBridge.usbManager.requestPermission(d, PendingIntent.getBroadcast(this, 0,
                        new Intent(USB_PERMISSION).setPackage(getPackageName()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        UsbSerialBridge bridge = UsbSerialBridge.getOrAddByIds(vid, pid, uid, uid);
        // A baud that is not a decimal number throws NumberFormatException.
        String result = bridge.configure(init, format, Integer.parseInt(baud));
        if (resetPulseMs > 0)
            synchronized (bridge.responses) {
                try {
                    if (bridge.port != null) {
                        bridge.port.setDTR(true);
                        Thread.sleep(resetPulseMs);
                        bridge.port.setDTR(false);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        return result;
    }

    /** Sends txt to the peripheral; returns its connection state as JSON, the reply comes to peripRead. */
    public String peripWrite(String vid, String format, String pid, String uid, String txt) {
        // The reply does not come back here; it arrives through the request callback.
        if (isBluetooth(uid))
            return BluetoothService.instance.processRequest(vid, pid, uid, txt);
        return UsbSerialBridge.getOrAddByIds(vid, pid, uid, uid).queueCommand(txt);
    }

    /** What the peripheral answered since the last read. */
    public String peripRead(String vid, String format, String pid, String uid) {
        if (isBluetooth(uid))
            synchronized (bleReplies) {
                // Removing the buffer returns each reply once; a device with no reply yet gives
                // "".
                StringBuilder reply = bleReplies.remove(uid);
                return reply == null ? "" : reply.toString();
            }
        return UsbSerialBridge.getOrAddByIds(vid, pid, uid, uid).takeResponse();
    }
}

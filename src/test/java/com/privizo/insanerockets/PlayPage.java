package com.privizo.insanerockets;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.example.flightdeck.FlightDeckServer;
import com.taldera.sdk.FakeTaldera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app in Robolectric and plays its page: mvn -q test -Dtest=PlayPage -Dpage=FILE
 * FILE has one request a line, handed to the WebView's client as the page would:
 * URL (a request: shouldInterceptRequest), "nav URL" (a navigation: shouldOverrideUrlLoading), "home" (the home
 * button), "error URL" (a failed load: onReceivedError, then the dialog's OK), "wait MS" (time passes),
 * "location LAT LON ALT" (a GPS fix), "motion X Y Z" (an accelerometer reading); "#" starts a comment.
 * With -Dradio=true a Taldera radio (FakeTaldera) is in reach from the start.
 * Peripherals: "ble ADDRESS NAME" (a Bluetooth LE rocket sensor in range, RocketSensor), "tele ADDRESS TIME ALT DRAG
 * ENERGY AX AY AZ" and "results ADDRESS V1 .. V7" (its 'P' and 'R' frames), "usb VID PID ID [silent]" (a USB serial
 * board plugged in, SerialBoard), "allow ID" (the user lets the app use that board), "sleep MS" (MS pass in real time).
 * It prints each response body, every script the app runs in the page and every activity or service it starts.
 * The FlightDeck server stand-in runs on this machine, and the setting "server" points the app at it.
 * The tests start the app the same way (start(), get(), scripts()).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayPage {

    ActivityController<InsaneRockets> controller;
    InsaneRockets app;
    AppWebViewClient client;
    Sensor accelerometer;
    final Map<String, RocketSensor> sensors = new HashMap<>();
    final Map<String, SerialBoard> boards = new HashMap<>();

    @Test
    public void play() throws Exception {
        File store = Files.createTempDirectory("flightdeck").toFile();
        FlightDeckServer server = new FlightDeckServer(store);
        setting("server", server.start());
        System.out.println("FlightDeck stand-in stores into " + store);
        if (Boolean.getBoolean("radio")) {
            FakeTaldera.start(true).advertise();
            System.out.println("Taldera radio stand-in advertising");
        }
        start();
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            String[] w = line.trim().split("\\s+", 2);
            if (w[0].isEmpty() || w[0].startsWith("#"))
                continue;
            System.out.println("\n>> " + line);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "nav":
                    boolean overridden = client.shouldOverrideUrlLoading(app.webView, arg);
                    System.out.println("<< overridden: " + overridden + ", home button shown: " + app.findViewById(R.id.buttonHome).isShown());
                    if (!overridden) {
                        app.webView.loadUrl(arg);
                        print(get(arg));
                    }
                    break;
                case "home":
                    app.findViewById(R.id.buttonHome).performClick();
                    break;
                case "error":
                    client.onReceivedError(app.webView, -2, "net::ERR_NAME_NOT_RESOLVED", arg);
                    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("<< dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                    break;
                case "wait":
                    for (String js : waitFor(Long.parseLong(arg)))
                        System.out.println("<< script: " + js);
                    break;
                case "location":
                    String[] v = arg.split("\\s+");
                    Location l = new Location(LocationManager.GPS_PROVIDER);
                    l.setLatitude(Double.parseDouble(v[0]));
                    l.setLongitude(Double.parseDouble(v[1]));
                    l.setAltitude(Double.parseDouble(v[2]));
                    l.setTime(System.currentTimeMillis());
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
                    break;
                case "motion":
                    String[] m = arg.split("\\s+");
                    shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                            SensorEventBuilder.newBuilder(accelerometer, new float[]{Float.parseFloat(m[0]),
                                    Float.parseFloat(m[1]), Float.parseFloat(m[2])}).build());
                    break;
                case "sleep":
                    for (long t = 0; t < Long.parseLong(arg); t += 50) {
                        Thread.sleep(50);
                        for (String js : scripts())
                            System.out.println("<< script: " + js);
                    }
                    break;
                case "ble":
                    String[] b = arg.split("\\s+", 2);
                    sensors.put(b[0], new RocketSensor(b[0], b[1]));
                    break;
                case "tele":
                    float[] p = floats(arg);
                    sensors.get(arg.split("\\s+")[0]).telemetry((int) p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
                    break;
                case "results":
                    float[] r = floats(arg);
                    sensors.get(arg.split("\\s+")[0]).results((int) r[0], (int) r[1], (int) r[2], (int) r[3],
                            (int) r[4], (int) r[5], (int) r[6]);
                    break;
                case "usb":
                    String[] u = arg.split("\\s+");
                    boards.put(u[2], new SerialBoard(Integer.parseInt(u[0], 16), Integer.parseInt(u[1], 16), u[2],
                            u.length > 3));
                    break;
                case "allow":
                    boards.get(arg).allow();
                    break;
                default:
                    print(get(line.trim()));
            }
            report();
        }
        server.stop();
        for (Map<String, String> post : server.posts)
            System.out.println("FlightDeck stand-in got " + post);
        for (File f : store.listFiles())
            System.out.println("FlightDeck stand-in stored " + f.getName() + " (" + f.length() + " bytes)");
    }

    /** The numbers after a device's address. */
    private static float[] floats(String arg) {
        String[] w = arg.split("\\s+");
        float[] f = new float[w.length - 1];
        for (int i = 1; i < w.length; i++)
            f[i - 1] = Float.parseFloat(w[i]);
        return f;
    }

    static void setting(String name, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString(name, value).commit();
    }

    /** The app's start on a phone with Bluetooth, an accelerometer, a share chooser and its permissions granted. */
    InsaneRockets start() throws Exception {
        ScriptRecordingWebView.ran.clear();
        Application ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        pm.addActivityIfNotPresent(chooser);
        IntentFilter share = new IntentFilter(Intent.ACTION_CHOOSER);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(chooser, share);
        controller = Robolectric.buildActivity(InsaneRockets.class).setup();
        app = controller.get();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        client = (AppWebViewClient) shadowOf(app.webView).getWebViewClient();
        while (shadowOf(app).getNextStartedActivity() != null)
            ;   // the permission request
        return app;
    }

    /** A request of the page, as the WebView hands it to its client. */
    WebResourceResponse get(final String url) {
        return client.shouldInterceptRequest(app.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** The page's action request, e.g. act("filesize?name=a.csv"): the body of the app's reply. */
    String act(String action) throws Exception {
        return body(get("https://www.flightdeck.example/local/action/" + action));
    }

    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = r.getData();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static void print(WebResourceResponse r) throws Exception {
        System.out.println(r == null ? "<< (not served by the app: the WebView loads it from the network)"
                : "<< " + r.getMimeType() + ": " + body(r));
    }

    /** The WebView as Robolectric plays it, keeping every script run in the page (robolectric.properties names it). */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        static final List<String> ran = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (ran) {
                ran.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /** Runs the UI thread's due tasks; returns each script the app ran in the page since the last call. */
    List<String> scripts() {
        for (RocketSensor s : sensors.values())
            s.answerScans();
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (ScriptRecordingWebView.ran) {
            List<String> ran = new ArrayList<>(ScriptRecordingWebView.ran);
            ScriptRecordingWebView.ran.clear();
            return ran;
        }
    }

    /** Waits (in real time, at most maxMs) until the app's own threads have made the app run a script. */
    List<String> awaitScripts(long maxMs) throws InterruptedException {
        List<String> ran = scripts();
        for (long t = 0; t < maxMs && ran.isEmpty(); t += 50) {
            Thread.sleep(50);
            ran = scripts();
        }
        return ran;
    }

    /** Lets ms pass (at most a second of it in real time, for the app's own threads) on the UI thread's clock. */
    List<String> waitFor(long ms) throws InterruptedException {
        Thread.sleep(Math.min(ms, 1000));
        List<String> ran = scripts();
        for (long t = 0; t < ms; t += 100) {
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100);
            ran.addAll(scripts());
        }
        return ran;
    }

    private String lastUrl;
    private boolean radioConnected;

    private void report() {
        for (String js : scripts())
            System.out.println("<< script: " + js);
        String url = shadowOf(app.webView).getLastLoadedUrl();
        if (url != null && !url.equals(lastUrl))
            System.out.println("<< page loads " + url);
        lastUrl = url;
        if (app.taldeRa.connected != radioConnected)
            System.out.println("<< radio connected: " + app.taldeRa.connected);
        radioConnected = app.taldeRa.connected;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("<< starts activity " + i + " " + i.getExtras());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            System.out.println("<< starts service " + i);
    }
}

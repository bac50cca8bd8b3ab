/*
 * Robolectric tests that start the app through PlayPage and check what the start wires up. They
 * cover how the web view's request hook serves local and DCIM files, how links are kept in the app
 * or sent out, and how the started service enters and leaves the foreground. Each test begins with
 * page.start().
 */
package com.privizo.insanerockets;

import static com.privizo.insanerockets.PlayPage.body;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;

import com.taldera.sdk.TaldeRa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;

/** The app's start, its files, its navigation and its service. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final PlayPage page = new PlayPage();

    @Test
    public void startServesHomePageAndSetsUpServiceBluetoothUsbSpeechRadio() throws Exception {
        // Nulling the static adapter and USB manager first means the non-null checks below can
        // only pass if start() assigned them.
        BluetoothService.bluetoothAdapter = null;
        UsbSerialBridge.usbManager = null;
        InsaneRockets app = page.start();

        assertEquals(InsaneRockets.HOME_URL, shadowOf(app.webView).getLastLoadedUrl());
        WebResourceResponse home = page.get(InsaneRockets.HOME_URL);
        assertEquals("text/html", home.getMimeType());
        // The served home page must define a script function named by InsaneRockets.scriptHandler.
        assertTrue(body(home).contains("function " + InsaneRockets.scriptHandler + "("));
        assertNotNull(shadowOf(app.webView).getJavascriptInterface("JsBridge2"));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        assertEquals("START_SERVICE", service.getAction());

        assertNotNull(BluetoothService.bluetoothAdapter);
        assertNotNull(UsbSerialBridge.usbManager);
        assertNotNull(UsbSerialBridge.listener);
        // The same listener object is shared by the USB bridge and the Bluetooth service callback.
        assertSame(UsbSerialBridge.listener, BluetoothService.callback);
        assertSame(app.textToSpeech, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertSame(app.getApplicationContext(), TaldeRa.getContext());
        // The versionName action path answers with the app's version as the body.
        assertEquals("1.0", body(page.get("https://www.flightdeck.example/local/action/versionName")));
    }

    @Test
    public void servesLocalAndDcimFilesWithMediaTypesElseFallsThrough() throws Exception {
        InsaneRockets app = page.start();
        Files.write(new File(app.dcimPath + "shot.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(app.dcimPath + "clip.mp4").toPath(), "movie".getBytes());
        // secret.png sits in the parent of the DCIM folder, outside the folder that is served.
        new File(app.dcimPath).getParentFile().toPath().resolve("secret.png").toFile().createNewFile();

        assertEquals("text/html", page.get("https://www.flightdeck.example/local/").getMimeType());
        // The query string is ignored when finding the file, and the media type follows the
        // extension. Three bytes written means three bytes available.
        WebResourceResponse jpg = page.get("https://www.flightdeck.example/DCIM/shot.jpg?t=1");
        assertEquals("image/jpg", jpg.getMimeType());
        assertEquals(3, jpg.getData().available());
        WebResourceResponse mp4 = page.get("https://www.flightdeck.example/DCIM/clip.mp4");
        assertEquals("video/mp4", mp4.getMimeType());
        assertEquals("movie", body(mp4));

        // A missing file gives a null response, meaning the request is not intercepted.
        assertNull(page.get("https://www.flightdeck.example/local/missing.css"));
        assertNull(page.get("https://www.flightdeck.example/DCIM/missing.png"));
        // Escaping DCIM with ../ also gets null, although secret.png exists.
        assertNull(page.get("https://www.flightdeck.example/DCIM/../secret.png"));
    }

    @Test
    public void navigatesOutAndBackHome() throws Exception {
        InsaneRockets app = page.start();
        View home = app.findViewById(R.id.buttonHome);

        // A mail.google.com address stays in the web view and shows the home button. Clicking the
        // button reloads HOME_URL and hides it again.
        assertFalse(page.client.shouldOverrideUrlLoading(app.webView, "https://mail.google.com/mail/"));
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        assertEquals(InsaneRockets.HOME_URL, shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(View.GONE, home.getVisibility());

        // Other sites and mailto links return true and are handed to a started activity carrying
        // the URL as data. Local action URLs stay in the web view.
        assertTrue(page.client.shouldOverrideUrlLoading(app.webView, "https://www.example.org/news"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.example.org/news", view.getDataString());
        assertTrue(page.client.shouldOverrideUrlLoading(app.webView, "mailto:pilot@example.org"));
        assertEquals("mailto:pilot@example.org", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(page.client.shouldOverrideUrlLoading(app.webView,
                "https://www.flightdeck.example/local/action/settings"));

        app.webView.loadUrl("https://www.example.org/news");
        // A load error on the external page shows a Network Error dialog. Its positive button
        // leads back to HOME_URL once page.scripts() has run.
        page.client.onReceivedError(app.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.example.org/news");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Network Error", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.scripts();
        assertEquals(InsaneRockets.HOME_URL, shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void serviceRunsInForegroundWhileTheAppRuns() throws Exception {
        page.start();
        Intent start = shadowOf(page.app).getNextStartedService();
        // The service is built from the intent the app actually started and given one start
        // command. That command must put it in the foreground with the app's title.
        ServiceController<MyService> sc = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("Insane Rockets", n.extras.getString(Notification.EXTRA_TITLE));

        // Destroying the activity must start the service again with STOP_SERVICE. Delivering that
        // intent stops both the foreground state and the service itself.
        page.controller.destroy();
        Intent stop = shadowOf(page.app).getNextStartedService();
        assertEquals("STOP_SERVICE", stop.getAction());
        sc.get().onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }
}

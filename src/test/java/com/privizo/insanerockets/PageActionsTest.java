/*
 * Checks page actions that reach Android services: text to speech, accelerometer and GPS readings,
 * timers, the mobile-data switch, location request settings and the user identity. Sensor readings
 * and timers come back as calls of the page function named in the m parameter. The tests collect
 * those calls through PlayPage.scripts and waitFor, which run due UI-thread tasks and step the
 * clock in 100 ms steps.
 */
package com.privizo.insanerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

/** Speech, sensors and timers, settings. */
@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {

    private final PlayPage page = new PlayPage();

    @Test
    public void speaksIsAskedAndInterrupted() throws Exception {
        InsaneRockets app = page.start();
        page.act("speakStart?speak=Ten%20seconds");
        page.act("speakStart?speak=Five");
        ShadowTextToSpeech tts = shadowOf(app.textToSpeech);
        // Each speakStart reaches the engine in order, and the second does not replace the first.
        assertEquals(Arrays.asList("Ten seconds", "Five"), tts.getSpokenTextList());
        assertEquals("0", page.act("speakIs"));
        // speakInterrupt answers 0 and leaves the engine stopped.
        assertEquals("0", page.act("speakInterrupt"));
        assertTrue(tts.isStopped());
    }

    @Test
    public void sensorsAndTimersReachThePageScripts() throws Exception {
        InsaneRockets app = page.start();
        // This empties the scripts recorded during start, so only the callbacks below are
        // compared.
        page.scripts();
        // The reading arrives as the function's arguments: the event below becomes
        // onMotion(0.5,-1.0,9.75).
        page.act("deviceMotion?m=onMotion");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(page.accelerometer, new float[]{0.5f, -1f, 9.75f}).build());
        page.act("locationStart?m=onFix");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        fix.setAltitude(408);
        fix.setTime(1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        page.act("dispatch?m=onRadio");
        page.act("gtmin?m=onMinute");
        page.act("loopTimeout?m=onLoop&t=2500");
        List<String> ran = page.waitFor(3000);
        // The fix appears as latitude, longitude, altitude, a fourth value 0.0 and its time of
        // 1000. onLoop fires because its 2500 ms timeout falls within the 3000 ms that waitFor
        // lets pass.
        assertEquals(Arrays.asList("onMotion(0.5,-1.0,9.75)", "onFix(47.5,8.25,408.0,0.0,1000)", "onLoop()"), ran);
        // onMinute runs only after a further 57000 ms, which is 60000 ms after the request.
        assertTrue(page.waitFor(57000).get(0).startsWith("onMinute("));
        // dispatch runs no script; it stores its message in the static field.
        assertEquals("onRadio", InsaneRockets.dispatchMessage);

        // With loopState at 1, loopTimeout schedules nothing that runs within 200 ms. The field is
        // static, so it is reset to 0 to keep it from leaking into other tests.
        InsaneRockets.loopState = 1;
        page.act("loopTimeout?m=onLoop&t=100");
        assertEquals(0, page.waitFor(200).size());
        InsaneRockets.loopState = 0;
    }

    @Test
    public void settingsTakeEffect() throws Exception {
        InsaneRockets app = page.start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // off binds the process to a Wi-Fi network; org removes the binding again.
        page.act("cellEnable?e=off");
        assertTrue(cm.getNetworkCapabilities(cm.getBoundNetworkForProcess()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        page.act("cellEnable?e=org");
        assertNull(cm.getBoundNetworkForProcess());

        page.act("locationStart?m=onFix");
        // With m=1, location updates move off GPS to the network provider, at the interval l given
        // in ms.
        page.act("activitySpeed?m=1&l=5000");
        page.scripts();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        assertTrue(lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(5000, lm.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

        page.act("user?n=ada&id=42");
        assertEquals("ada", app.userName);
        assertEquals(42, app.userId);
        // A request without an id answers a single space and leaves the earlier id of 42 in place.
        assertEquals(" ", page.act("user?n=bob"));
        assertEquals(42, app.userId);
    }
}

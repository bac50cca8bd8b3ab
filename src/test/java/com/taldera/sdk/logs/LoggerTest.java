/*
 * Checks that Logger passes to a listener only what the current level keeps, with message
 * formatting and a tag taken from the calling class. At NORMAL four of the five calls reach the
 * listener and the debug call is dropped. At NONE even an error is dropped.
 */
package com.taldera.sdk.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private final List<String> logs = new ArrayList<>();

    @After
    public void tearDown() {
        // The listener and level are static, so both are reset after each test.
        Logger.setLogListener(null);
        Logger.setLogLevel(Logger.LogLevel.NORMAL);
    }

    @Test
    public void listenerReceivesWhatTheLevelKeeps() {
        Logger.setLogListener((level, tag, message) -> logs.add(level + " " + tag + " " + message));

        Logger.i("connected to %s after %d tries", "PRO", 2);
        Logger.d("dropped at NORMAL");
        Logger.w(new IllegalStateException("boom"));
        // With no arguments the text is passed through unformatted, so the lone % survives.
        Logger.e("100% plain");
        new Runnable() {
            @Override
            public void run() {
                // The tag is still LoggerTest here, not the anonymous class's name.
                Logger.w("from an anonymous class");
            }
        }.run();

        assertEquals(4, logs.size());
        assertEquals(Log.INFO + " LoggerTest connected to PRO after 2 tries", logs.get(0));
        assertTrue(logs.get(1).startsWith(Log.WARN + " LoggerTest java.lang.IllegalStateException: boom"));
        assertEquals(Log.ERROR + " LoggerTest 100% plain", logs.get(2));
        assertEquals(Log.WARN + " LoggerTest from an anonymous class", logs.get(3));

        Logger.setLogLevel(Logger.LogLevel.NONE);
        Logger.e("silent");
        assertEquals(4, logs.size());
    }
}

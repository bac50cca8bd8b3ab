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
        Logger.setLogListener(null);
        Logger.setLogLevel(Logger.LogLevel.NORMAL);
    }

    @Test
    public void listenerReceivesWhatTheLevelKeeps() {
        Logger.setLogListener((level, tag, message) -> logs.add(level + " " + tag + " " + message));

        Logger.i("connected to %s after %d tries", "PRO", 2);
        Logger.d("dropped at NORMAL");
        Logger.w(new IllegalStateException("boom"));
        Logger.e("100% plain");

        assertEquals(3, logs.size());
        assertEquals(Log.INFO + " taldeRa connected to PRO after 2 tries", logs.get(0));
        assertTrue(logs.get(1).startsWith(Log.WARN + " taldeRa java.lang.IllegalStateException: boom"));
        assertEquals(Log.ERROR + " taldeRa 100% plain", logs.get(2));

        Logger.setLogLevel(Logger.LogLevel.NONE);
        Logger.e("silent");
        assertEquals(3, logs.size());
    }
}

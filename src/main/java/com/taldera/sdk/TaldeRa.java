package com.taldera.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's entry point. The app creates one with its Context; the SDK's classes reach that Context and the UI
 * thread through the static part.
 */
public class TaldeRa {

    private static Context context;
    private static Handler uiThreadHandler;

    // The licence: nothing in this edition verifies a token, so both checks answer false.
    private static boolean tokenVerified;
    private static boolean superToken;

    /** The other group members' GIDs (c0..c8). */
    public long[] keys = new long[9];
    /** Whether messages are sent encrypted. */
    public boolean aesEnabled;
    /** This phone's GID. */
    public long locId;
    public long pskId;
    public String radioFrequency;
    /** Follows the connection's state. */
    public boolean connected;

    public TaldeRa(Context context) {
        TaldeRa.context = context.getApplicationContext();
    }

    /** Reconnects so that a new GID and frequency take effect. Joined to the SDK by the radio issue. */
    public void restart() {
    }

    /** Sends data to the GID uid. Joined to the SDK by the radio issue. */
    public void send(short type, long uid, byte[] data, String tag) {
    }

    /** Rebuilds the group of this phone and the member GIDs. Joined to the SDK by the radio issue. */
    public void resetGroup(boolean announce) {
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized Handler getUiThreadHandler() {
        if (uiThreadHandler == null) {
            uiThreadHandler = new Handler(Looper.getMainLooper());
        }
        return uiThreadHandler;
    }

    public static void runOnUiThread(Runnable runnable) {
        getUiThreadHandler().post(runnable);
    }

    public static void runOnUiThreadWithDelay(Runnable runnable, long delayMs) {
        getUiThreadHandler().postDelayed(runnable, delayMs);
    }

    public static boolean tokenIsVerified() {
        return tokenVerified;
    }

    public static boolean hasSuperToken() {
        return superToken;
    }
}

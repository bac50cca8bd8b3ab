package com.taldera.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldera.sdk.caches.FrequencySetCache;
import com.taldera.sdk.caches.LedStatusCache;
import com.taldera.sdk.caches.NetworkModeCache;
import com.taldera.sdk.caches.OperationModeCache;
import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.data.BdiLogManager;
import com.taldera.sdk.data.DdiLogManager;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTGatewayManager;
import com.taldera.sdk.data.GTStoreDateTimeEmergencyManager;
import com.taldera.sdk.data.PacketVerifier;
import com.taldera.sdk.data.encryption.BroadcastEncryptionCache;
import com.taldera.sdk.data.encryption.BroadcastEncryptionKeyManager;
import com.taldera.sdk.data.encryption.EncryptionCounterManager;
import com.taldera.sdk.data.encryption.FileListener;
import com.taldera.sdk.data.encryption.GroupSecretManager;
import com.taldera.sdk.data.encryption.PublicKeyManager;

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

        // The stored settings, keys and logs the commands are built from.
        OperationModeCache.load();
        NetworkModeCache.load();
        LedStatusCache.load();
        FrequencySetCache.load();
        PacketVerifier.load();
        BdiLogManager.getInstance().loadFromDisk();
        DdiLogManager.getInstance().loadFromDisk();
        EncryptionCounterManager.getInstance().load();
        BroadcastEncryptionCache.load();
        FileListener loaded = new FileListener() {
            @Override
            public void didLoadData() {
            }
        };
        GTGatewayManager.getInstance().loadGatewayGidData(loaded);
        GroupSecretManager.getInstance().loadSecretData(TaldeRa.context, loaded);
        PublicKeyManager.getInstance().loadPublicKeyData(TaldeRa.context, loaded);
        BroadcastEncryptionKeyManager.getInstance().loadKeys(loaded);
        GTStoreDateTimeEmergencyManager.getInstance().startListening();

        // The command centre hears of the device and its connection from the connection manager.
        GTCommandCenter commandCenter = GTCommandCenter.getInstance();
        GTConnectionManager.getInstance().addGtConnectionListener(commandCenter);
        GTConnectionManager.getInstance().addDeviceTypeChangedListener(commandCenter);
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

package com.taldera.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.privizo.insanerockets.InsaneRockets;
import com.taldera.sdk.caches.FrequencySetCache;
import com.taldera.sdk.caches.LedStatusCache;
import com.taldera.sdk.caches.NetworkModeCache;
import com.taldera.sdk.caches.OperationModeCache;
import com.taldera.sdk.connection.GTConnectionError;
import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.connection.GTConnectionState;
import com.taldera.sdk.data.BdiLogManager;
import com.taldera.sdk.data.DdiLogManager;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTGatewayManager;
import com.taldera.sdk.data.GTStoreDateTimeEmergencyManager;
import com.taldera.sdk.data.PacketVerifier;
import com.taldera.sdk.data.encryption.BroadcastEncryptionCache;
import com.taldera.sdk.data.encryption.BroadcastEncryptionKeyManager;
import com.taldera.sdk.data.encryption.EncryptionCounterManager;
import com.taldera.sdk.data.encryption.FileListener;
import com.taldera.sdk.data.encryption.GroupSecretManager;
import com.taldera.sdk.data.encryption.PublicKeyManager;
import com.taldera.sdk.data.messages.GTBaseMessageData;
import com.taldera.sdk.data.messages.GTMessageData;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.logs.Logger;

import java.util.ArrayList;
import java.util.List;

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

        // The app's radio: connected follows the connection; on connecting, a new locId becomes this phone's GID
        // (the connection's start-up commands set the current user's GID on the device from then on).
        GTConnectionManager.getInstance().addGtConnectionListener(new GTConnectionManager.GTConnectionListener() {
            @Override
            public void onConnectionStateUpdated(GTConnectionState status) {
                connected = status == GTConnectionState.CONNECTED;
                if (connected && locId != 0 && !UserDataStore.getInstance().isCurrentUserGid(locId)) {
                    String gid = Long.toHexString(locId);
                    GTCommandCenter.getInstance().setTaldeRaGID(locId, gid, error -> dispatchError(gid, error));
                }
            }

            @Override
            public void onConnectionError(GTConnectionState status, GTConnectionError error) {
                onConnectionStateUpdated(status);
            }
        });
        commandCenter.setMessageListener(new GTCommandCenter.GTMessageListener() {
            @Override
            public void onIncomingMessage(GTBaseMessageData messageData) {
                // The SDK's own messages (texts, locations, ...): the page sends and reads raw data only.
            }

            @Override
            public void onIncomingMessage(GTMessageData messageData) {
                dispatch("\"TaldeRaMessage\",\"" + Long.toHexString(messageData.getSenderGID()) + "\",\""
                        + Base64.encodeToString(messageData.getDataToProcess(), Base64.NO_WRAP) + "\"");
            }
        });
    }

    /**
     * Reconnects: the new connection's start-up commands set this phone's GID on the device (after the connection
     * listener above has made locId that GID). radioFrequency is only kept: this SDK edition sets no mesh channels.
     */
    public void restart() {
        GTConnectionManager.getInstance().disconnectWithRetry();
    }

    /** Sends data to the GID uid, encrypted when aesEnabled; the page hears the outcome under tag. */
    public void send(short type, long uid, byte[] data, final String tag) {
        GTCommandCenter.getInstance().sendMessage(data, uid,
                response -> dispatch("\"TaldeRaSent\",\"" + tag + "\",\"" + response.getResponseCode() + "\""),
                error -> dispatchError(tag, error), aesEnabled);
    }

    /** Rebuilds the group of this phone and the member GIDs (keys, 0 = none) and invites them; the page hears its GID. */
    public void resetGroup(boolean announce) {
        List<Long> members = new ArrayList<>();
        members.add(locId);
        for (long key : keys) {
            if (key != 0) {
                members.add(key);
            }
        }
        try {
            long group = GTCommandCenter.getInstance().createGroupWithGIDs(members, null,
                    (error, member) -> dispatchError(Long.toHexString(member), error));
            dispatch("\"TaldeRaGroup\",\"" + Long.toHexString(group) + "\"");
        } catch (GTDataMissingException e) {
            Logger.w(e);
        }
    }

    /** What the radio answers reaches the page's "dispatch" script: script("TaldeRa...", values...). */
    private static void dispatch(String args) {
        String js = InsaneRockets.dispatchMessage;
        if (js != null && js.length() > 0) {
            InsaneRockets.instance.runScript(js + "(" + args + ")");
        }
    }

    private static void dispatchError(String tag, GTError error) {
        dispatch("\"TaldeRaError\",\"" + tag + "\",\"" + error + "\"");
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

package com.taldera.sdk.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.utils.BroadcastUtils;
import com.taldera.sdk.utils.GTConfig;

/**
 * <p/>
 * A special class that is used to handle the automated sending of emergency messages to the taldeRa device. This class is driven by a handler.
 * There are three conditions that control whether the emergency messages are sent out.
 * <p/>
 * -Only gotennas with date/time enabled firmware will send the messages.
 * -Sending can be disabled by the app.
 * -Must be connected to a taldera device.
 *
 * @see GTConfig
 */
public final class GTStoreDateTimeEmergencyManager {

    private static final String KEY_EMERGENCY_MESSAGE = "KEY_EMERGENCY_MESSAGE";

    private static final String DEFAULT_EMERGENCY_MESSAGE = "This is an emergency, please help me!";
    /**
     * This is 300 seconds. It is multiplied by 1000 when posted because postDelayed takes
     * milliseconds (300,000 ms).
     */
    private static final int EMERGENCY_TIMEOUT_SEC = 5 * 60;

    private String emergencyMessage;
    private boolean listening;
    private boolean disabled;

    /**
     * A no-argument Handler binds to the Looper of the thread that first calls getInstance(). On a
     * thread without a Looper, construction throws.
     */
    private Handler handler = new Handler();

    private final Runnable emergencyRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself even when it does not send. The timer keeps ticking
            // while disabled or disconnected and stops only through cancelEmergencyTimer().
            if (!disabled && GTConnectionManager.getInstance().isConnected()) {
                GTCommandCenter.getInstance().sendStoreDateTimeEmergencyMessage(getEmergencyMessage(), null, null);
            }

            handler.postDelayed(emergencyRunnable, EMERGENCY_TIMEOUT_SEC * 1000);
        }
    };

    /**
     * disabled is taken from the firmware config at construction. A later config change has no
     * effect until setIsDisabled is called.
     */
    private GTStoreDateTimeEmergencyManager() {
        loadEmergencyMessage();

        // disabled unless the firmware supports StoreDateTime
        this.disabled = !GTConfig.isStoreDateTimeEnabled();
    }

    private void loadEmergencyMessage() {
        Context context = TaldeRa.getContext();
        // Load and save must use the same preference file name and key.
        SharedPreferences pref = context.getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);

        if (pref != null) {
            emergencyMessage = pref.getString(KEY_EMERGENCY_MESSAGE, null);
        }
    }

    private void saveEmergencyMessage() {
        // A null message is not written. The in-memory value reverts to the default, but the
        // previously stored message is loaded again next time.
        if (emergencyMessage != null) {
            Context context = TaldeRa.getContext();
            SharedPreferences pref = context.getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(KEY_EMERGENCY_MESSAGE, emergencyMessage);
                editor.apply();
            }
        }
    }

    private void cancelEmergencyTimer() {
        handler.removeCallbacks(emergencyRunnable);
    }

    private void restartEmergencyTimer() {
        // Cancelling first keeps a single chain of callbacks pending. post() sends the first
        // message right after connection, then every 5 minutes.
        cancelEmergencyTimer();
        handler.post(emergencyRunnable);
    }

    /**
     * The holder class creates the instance lazily on the first getInstance() call, and class
     * initialization makes that thread-safe.
     */
    private static class InstanceHolder {

        private static final GTStoreDateTimeEmergencyManager instance = new GTStoreDateTimeEmergencyManager();
    }

    public static GTStoreDateTimeEmergencyManager getInstance() {
        return GTStoreDateTimeEmergencyManager.InstanceHolder.instance;
    }

    /**
     * @return The emergency message, or the default one if none is set
     * @see GTStoreDateTimeEmergencyManager#setEmergencyMessage
     */
    public String getEmergencyMessage() {
        return emergencyMessage == null ? DEFAULT_EMERGENCY_MESSAGE : emergencyMessage;
    }

    /**
     * @return Whether or not the emergency message is set to default
     * @see GTStoreDateTimeEmergencyManager#setEmergencyMessage
     */
    public boolean isDefaultEmergencyMessage() {
        // A stored message equal to the default text also counts as default.
        return emergencyMessage == null || DEFAULT_EMERGENCY_MESSAGE.equals(emergencyMessage);
    }

    /**
     * Sets the emergency message that is sent to the taldeRa device. This message will be saved to the shared preferences.
     *
     * @param message The emergency message that will be sent out
     */
    public void setEmergencyMessage(String message) {
        this.emergencyMessage = message;
        saveEmergencyMessage();
    }

    /**
     * This can be used to disable/re-enable the sending of emergency messages.
     * It always stays disabled for devices without StoreDateTime support.
     *
     * @param disabled Whether or not to send out emergency messages
     */
    public void setIsDisabled(boolean disabled) {
        // The firmware check below overrides the caller's value, so enabling is ignored without
        // StoreDateTime support.
        this.disabled = disabled;

        // firmware must have StoreDateTime support in order for emergency messages to be delivered
        if (!GTConfig.isStoreDateTimeEnabled()) {
            this.disabled = true;
        }
    }

    /**
     * Begin listening for the connectivity events of the taldeRa
     */
    public void startListening() {
        // This guard makes sure the receivers are registered only once.
        if (listening) {
            return;
        }
        listening = true;

        Context context = TaldeRa.getContext();

        BroadcastUtils.registerForLocalBroadcast(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restartEmergencyTimer();
            }
        }, "gt-connection-established");

        BroadcastUtils.registerForLocalBroadcast(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both connection-lost and disconnected stop the timer. Only
                // connection-established starts it again.
                cancelEmergencyTimer();
            }
        }, "gt-connection-lost");

        BroadcastUtils.registerForLocalBroadcast(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelEmergencyTimer();
            }
        }, "gt-disconnected");
    }
}

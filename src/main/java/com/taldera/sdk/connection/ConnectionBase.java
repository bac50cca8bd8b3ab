package com.taldera.sdk.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.BroadcastUtils;

/**
 * What the Bluetooth and USB connections share: the state reports, the echo check that ends a connect, and
 * the keep-alive that runs while connected.
 */
abstract class ConnectionBase {

    /**
     * Told of every connection state change; the error is null unless the change was caused by one.
     */
    interface ConnectionStateListener {
        void onConnectionStateChanged(GTConnectionState state, GTConnectionError error);
    }

    private static final long KEEP_ALIVE_INTERVAL_MS = 5000;

    final Context context;
    final GTCommandCenter commandCenter;
    GTDeviceType deviceType;

    private final ConnectionStateListener stateListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts connection attempts, so an echo answer or a keep-alive from an attempt that has ended is ignored.
     */
    private int attempt;

    private final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            sendKeepAlive();
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS);
        }
    };

    ConnectionBase(ConnectionStateListener listener) {
        this.stateListener = listener;
        this.context = TaldeRa.getContext();
        this.commandCenter = GTCommandCenter.getInstance();
    }

    void notifyConnectionState(GTConnectionState state, GTConnectionError error) {
        if (state != GTConnectionState.CONNECTED) {
            attempt++;
            handler.removeCallbacks(keepAliveRunnable);
        }
        stateListener.onConnectionStateChanged(state, error);
    }

    void startConnectionCheck() {
        startConnection();
    }

    /**
     * Checks the link with an echo. Any answer, or any error but a timeout, shows the device is reached and
     * the connection is established; a timeout drops the link.
     */
    void startConnection() {
        if (!isEchoSupported()) {
            Logger.w("CONNECTION NOT READY FOR THE ECHO CHECK");
            disconnect();
            return;
        }
        final int echoAttempt = attempt;
        commandCenter.sendEchoCommand(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                if (echoAttempt == attempt) {
                    establishConnection();
                }
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                if (echoAttempt != attempt) {
                    return;
                }
                if (error.getCode() == GTError.COMMAND_TIME_OUT_ERROR_CODE) {
                    Logger.w("ECHO TIMED OUT, DROPPING CONNECTION");
                    disconnect();
                } else {
                    Logger.d("ECHO NOT SENT: %s", error.toString());
                    establishConnection();
                }
            }
        });
    }

    private void establishConnection() {
        onConnectionEstablished();
        Logger.i("CONNECTION ESTABLISHED");
        notifyConnectionState(GTConnectionState.CONNECTED, null);
        BroadcastUtils.sendLocalBroadcast(context, "gt-connection-established");
        handler.removeCallbacks(keepAliveRunnable);
        handler.postDelayed(keepAliveRunnable, KEEP_ALIVE_INTERVAL_MS);
    }

    /**
     * Asks the device for its status flags and pulls what they announce.
     */
    private void sendKeepAlive() {
        commandCenter.sendGetKeepAliveRequest(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                byte[] data = response.getMessageData();
                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE && data != null && data.length > 0) {
                    KeepAliveSender.sendKeepAliveRequests(new DeviceStatusFlags(data[0]));
                }
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                Logger.d("KEEP ALIVE FAILED: %s", error.toString());
            }
        });
    }

    /**
     * Ends the connection for good: no echo answer, keep-alive or reconnect follows.
     */
    void failConnection() {
        attempt++;
        handler.removeCallbacks(keepAliveRunnable);
        onConnectionError(null);
    }

    abstract void release();

    abstract void disconnect();

    abstract void writeCommand(GTCommand command);

    abstract void handleDeviceType(GTDeviceType deviceType);

    abstract void onConnectionError(GTConnectionError error);

    protected abstract boolean isEchoSupported();

    protected abstract void onConnectionEstablished();
}

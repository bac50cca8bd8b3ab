package com.taldera.sdk.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Process;

import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.logs.Logger;

/**
 * This class handles all MTU requests from the BLE connection.
 * <p>
 * If a request or its confirmation fails, the default MTU rate of 20 is used.
 */

public final class GTMtuRequestHandler {

    // how many times the mtu handler is allowed to be requested
    private static final int MTU_REQUEST_ATTEMPT_MAX = 5;
    // 20 is default, always use default if request fails
    private static final int DEFAULT_MTU_RATE = 20;
    // The mtu rate. Should default to the default unless requested rate fails
    private static int mtuRate = DEFAULT_MTU_RATE;
    // thread that handles mtu request
    private static Thread mtuRequestThread;
    // times the mtu request has been attempted
    private static int mtuRequestAttempts = 0;

    /**
     * Handle an mtu request's result
     *
     * @param mtu         The negotiated mtu; the rate used is 3 less
     * @param status      GATT completion code
     */
    static void handleMtuResult(int mtu, int status) {

        // The negotiated MTU includes 3 bytes of ATT header, so a granted 248 gives a rate of 245.
        int gattMtu = mtu - 3;

        // success
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.d("MTU Rate updated to: %d", gattMtu);
            // Only a success result changes the rate; any failure goes back to 20. Either outcome
            // then interrupts the request thread to end its wait loop.
            mtuRate = gattMtu;
        } else {
            Logger.d("MTU Rate change failed. Using default rate: %d", DEFAULT_MTU_RATE);
            resetMtuRate();
        }

        // interrupting thread
        mtuRequestThread.interrupt();
    }

    /**
     * Below API 21 the callback runs on the caller's thread. Otherwise it runs from the request
     * thread or from the test command's listeners.
     */
    @TargetApi(21)
    static void requestMtu(final BluetoothGatt gatt, final GTMtuRequestHandler.MtuCallback callback) {

        //
        // Request MTU
        //

        // always reset MTU rate and the attempts, so each connection gets its own requests
        resetMtuRate();
        mtuRequestAttempts = 0;

        // MTU requests need API 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.d("On older version of Android. Cannot do MTU request. Using default rate: %d", DEFAULT_MTU_RATE);

            // finished
            callback.onMtuFinished();

            return;
        }

        // request repeatedly until a result interrupts the thread or the attempts run out
        mtuRequestThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // run thread with background priority
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // Starting from 0, the counter allows up to six requests, one a second, until a
                // result interrupts the sleep. The counter is static and reset by each call.
                while (mtuRequestAttempts <= MTU_REQUEST_ATTEMPT_MAX) {
                    Logger.d("Requesting MTU rate of: %d", 248);
                    // The granted value reaches handleMtuResult, which sets mtuRate.
                    gatt.requestMtu(248);

                    // increment
                    mtuRequestAttempts++;

                    // wait until a new request is done
                    try {
                        // An interrupt sent while the thread is not sleeping stays as its
                        // interrupted flag and ends the next sleep at once.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.d("Interrupt exception. We figured this would happen.");
                        break;
                    }
                }

                // A rate still at 20 means no request succeeded, so there is nothing to confirm.
                if (mtuRate == DEFAULT_MTU_RATE) {
                    callback.onMtuFinished();
                } else {
                    // confirm the new mtu with a test command
                    confirmMtuWithTestCommand(callback);
                }
            }
        });
        mtuRequestThread.start();
    }

    private static void confirmMtuWithTestCommand(final GTMtuRequestHandler.MtuCallback callback) {
        Logger.d("Confirming mtu size works with test command");
        GTCommandCenter.getInstance().sendMtuTestCommand(mtuRate, new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {

                Logger.d("MTU Size worked with the test command.");

                // finished
                callback.onMtuFinished();
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                // Only a time-out resets the rate to 20; any other error keeps the negotiated
                // rate.
                if (error.getCode() == GTError.COMMAND_TIME_OUT_ERROR_CODE) {
                    Logger.d("MTU size did not work with test command. Defaulting to mtu of %d", DEFAULT_MTU_RATE);
                    resetMtuRate();
                } else {
                    Logger.d("MTU Size probably worked with the test command.");
                }

                // finished
                callback.onMtuFinished();
            }
        });
    }

    public static int getMtuRate() {
        return mtuRate;
    }

    private static void resetMtuRate() {
        mtuRate = DEFAULT_MTU_RATE;
    }

    /**
     * Interface callback for when mtu request is finished
     */
    interface MtuCallback {
        void onMtuFinished();
    }
}

package com.taldera.sdk.data;

import android.os.Handler;
import android.os.Looper;

import com.taldera.sdk.data.encryption.ResendIdTracker;
import com.taldera.sdk.logs.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks timeouts on all commands. Please see the comment in {@link #startTimeout(GTCommand, int, int)}
 * for how the timeouts are started.
 */

public final class GTCommandTimeoutTracker {

    //region Private Variables

    private static final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each command to its posted runnable so invalidateTimeout() can cancel it.
     */
    private static final Map<GTCommand, Runnable> pendingTimeouts = new HashMap<GTCommand, Runnable>();

    private static CommandIdentity timeoutProvider;
    //endregion

    private GTCommandTimeoutTracker() {

        /* Private constructor */
    }

    //region Private Methods

    /**
     * Sets the timeout that will fire {@link #onTimeout(GTCommand)} in a given amount
     * of time. If a command is completed normally, its corresponding runnable should be removed
     *
     * @param command The command that needs its timeout set.
     */
    static void scheduleTimeout(final GTCommand command) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                onTimeout(command);
            }
        };

        pendingTimeouts.put(command, runnable);
        // Posted to the main looper, so onTimeout() always runs on the main thread.
        timeoutHandler.postDelayed(runnable, command.commandTimeoutAmount);
    }
    //endregion

    //region Public Methods

    /**
     * Sets this command's timeout amount and starts its timeout
     *
     * @param command        The command for which the timeout will start (the GTCommandTimeoutTracker will manage it
     *                       from here on out).
     * @param hopCount       The hop count the command was sent with.
     * @param packetCount    The number of packets the command was sent in.
     */
    static void startTimeout(GTCommand command, int hopCount, int packetCount) {

        // setTimeoutProvider() must be called before the first timeout starts.
        command.commandTimeoutAmount = timeoutProvider.calculateTimeoutAmount(hopCount, packetCount);

        scheduleTimeout(command);
    }

    /**
     * Set the timeouts of the connected device's commands
     *
     * @param provider The command timeouts to set
     */
    static void setTimeoutProvider(CommandIdentity provider) {

        timeoutProvider = provider;
    }

    /**
     * When a timeout actually occurs, we call the failure block, but also make sure to set
     * in motion any retry attempts if we need to
     *
     * @param command The command for which we are now timing out
     */
    private static void onTimeout(final GTCommand command) {

        // Clean up the command once it's timed out.
        pendingTimeouts.remove(command);
        if (command.responseReceived) {

            Logger.w("COMMAND TIMEOUT TRIGGERED BUT ALREADY RECEIVED RESPONSE???");
            return;
        } else {

            Logger.i("COMMAND TIMEOUT ON %d, %s", command.sequenceNumber, command.name);
            command.responseReceived = true;

            // Code "06" is the get-message command. Clearing the pull flag lets a new pull begin
            // after it times out.
            if (command.commandCode.equals("06")) {

                // Reset the tracking of pull to make sure we can do them again.
                GTCommandCenter.getInstance().setPullInProgress(false);
            } else if (command instanceof MeshCommand) {

                MeshCommand meshCommand = (MeshCommand) command;

                // Mesh bookkeeping is cleared before the resend decision, so a resent command
                // starts without stale ack or pending entries.
                MeshAckTracker.getInstance().removeWaitingFor(meshCommand);
                ResendIdTracker.getInstance().addResendIdAndHeader(meshCommand.getResendId(), meshCommand.getEncryptionHeader());
                PendingCommandQueue.removePending(meshCommand);

                // If the command should be resent, resend it and don't finish here.
                if (CommandResendHelper.shouldResend(command, GTResponse.GTCommandResponseCode.ERROR)) {

                    CommandResendHelper.resendMessage(command);

                    // A resent command reports no error and does not drain the queue here.
                    return;
                }
            }
        }

        if (command.errorListener != null) {
            command.errorListener.onError(GTError.timeoutError(command.getResendId()));
        }

        // Drain the command queue to set a new command in motion.
        GTCommandCenter.getInstance().drainCommandQueue();
    }

    /**
     * Call when a response arrives, so onTimeout() does not fire for a finished command.
     */
    public static void invalidateTimeout(GTCommand command) {

        Runnable runnable = pendingTimeouts.get(command);
        timeoutHandler.removeCallbacks(runnable);
        pendingTimeouts.remove(command);
    }
    //endregion
}

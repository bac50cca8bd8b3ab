/*
 * Builds the startup command list for a connected device and hands it to the command center in one
 * call at REQUIRED priority. queueStartupCommands adds a reset command, then one set-GID command
 * per destination from buildUserCommands. It then adds public key, operation mode, network mode
 * and LED commands, with the mode and LED values read from their caches. For PRO and PRO_USB
 * devices with a cached frequency set, it also appends power, bitrate and frequency commands from
 * buildProCommands. Every command here that takes an error listener gets the same shared one, and
 * every response-listener argument is null.
 */
package com.taldera.sdk.data;

import com.taldera.sdk.caches.FrequencySetCache;
import com.taldera.sdk.caches.LedStatusCache;
import com.taldera.sdk.caches.NetworkModeCache;
import com.taldera.sdk.caches.OperationModeCache;
import com.taldera.sdk.data.user.User;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.exceptions.GTInvalidFrequencyChannelException;
import com.taldera.sdk.logs.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and queues the initial set of commands sent to the device.
 */
final class CommandQueueBuilder {

    /** Shared error listener that routes errors to the TaldeRa logger. */
    private static final GTErrorListener loggingErrorListener = new GTErrorListener() {
        // Errors are only logged, so a failed startup command calls no callback beyond this log
        // line.
        @Override
        public void onError(GTError error) {
            Logger.e(error.toString());
        }
    };

    /** Collects all destination GIDs (user, groups, multicast groups) for set-GID commands. */
    static ArrayList<GTCommand> buildUserCommands(GTCommandFactory factory) {
        // Destinations are added in a fixed order: the user's own GID, then group GIDs, then
        // multicast group GIDs.
        List<Destination> allGids = new ArrayList<>();
        User user = UserDataStore.getInstance().getCurrentUser();

        // A missing user or a GID of 0 leaves the list empty, so the startup sequence then has no
        // set-GID commands.
        if (user != null && user.getGID() != 0) {
            allGids.add(Destination.forGid(user.getGID()));
            for (Long gid : user.getGroupGIDs()) {
                allGids.add(Destination.forGid(gid));
            }
            for (Long gid : user.getMulticastGroupGIDs()) {
                allGids.add(Destination.forGid(gid));
            }
        }

        // Presized to the destination count, with exactly one set-GID command per destination.
        ArrayList<GTCommand> result = new ArrayList<>(allGids.size());
        for (Destination dest : allGids) {
            result.add(factory.createSetGidCommand(dest, null, loggingErrorListener));
        }
        return result;
    }

    /** Enqueues the full initialization command sequence for the connected device. */
    static void queueStartupCommands(GTDeviceType deviceType, GTCommandFactory factory) {
        ArrayList<GTCommand> commands = new ArrayList<>();

        commands.add(factory.createResetCommand());
        commands.addAll(buildUserCommands(factory));
        commands.add(factory.createSetPublicKeyCommand());
        commands.add(factory.createSetOperationModeCommand(
                OperationModeCache.getOperationMode(), null, loggingErrorListener));
        commands.add(factory.createSetNetworkModeCommand(
                NetworkModeCache.getNetworkMode(), null, loggingErrorListener));
        commands.add(factory.createSetLedActiveCommand(null, loggingErrorListener,
                LedStatusCache.isLedActive()));

        // Both PRO variants count, and the radio commands are only added when a frequency set has
        // been cached.
        boolean isPro = deviceType == GTDeviceType.PRO || deviceType == GTDeviceType.PRO_USB;
        if (isPro && FrequencySetCache.hasFrequencySet()) {
            commands.addAll(buildProCommands(factory));
        }

        GTCommandCenter.getInstance().enqueueCommandsWithPriority(commands, QueuePriority.REQUIRED);
    }

    private static List<GTCommand> buildProCommands(GTCommandFactory factory) {
        // The cached mask id and data-rate id are used directly as array indices, so they must be
        // in range or the lookup throws ArrayIndexOutOfBoundsException.
        int dataRateMaskId = FrequencySetCache.getDataRateMaskId();
        DataRateMask dataRateMask = DataRateMask.getProRateMasks()[dataRateMaskId];
        DataRate dataRate = dataRateMask.getDataRates()[FrequencySetCache.getDataRateId()];

        List<GTCommand> proCommands = new ArrayList<>(3);
        proCommands.add(factory.createSetPowerLevelCommand(
                null, loggingErrorListener, FrequencySetCache.getMaxPowerWatts()));
        proCommands.add(factory.createSetBitrateCommand(
                dataRateMask, dataRate, null, loggingErrorListener));
        // If the cached channels are rejected, the exception is logged and only the power and
        // bitrate commands are returned, so startup still goes ahead.
        try {
            proCommands.add(factory.createSetProFrequenciesCommand(
                    FrequencySetCache.getFrequencyChannels(), dataRateMask,
                    null, loggingErrorListener));
        } catch (GTInvalidFrequencyChannelException e) {
            Logger.e(e);
        }
        return proCommands;
    }
}

/*
 * Checks outgoing sends and gID changes before they happen and reports the first problem to an
 * error listener. validateSendingMessage returns the first failure among token verification, user
 * setup, sending to the user's own gID and payload size over the packet limit, or null when all
 * pass. The boolean wrappers return false without any callback when the listener is null;
 * otherwise they pass any error to it and return false.
 */
package com.taldera.sdk.data;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.utils.GTConfig;

public final class GTCommandValidator {

    private GTCommandValidator() {

        /* Private constructor */
    }

    /**
     * Only SHOUT_GID counts as reserved here, so EMERGENCY_GID passes this check.
     */
    private static GTError checkReservedGid(long gID) {

        if (gID == GIDUtils.SHOUT_GID) {
            return GTError.sendingMessageToReservedGID();
        }

        return null;
    }

    public static boolean validateBroadcast(byte[] data, GTErrorListener errorListener) {

        if (errorListener == null) {
            return false;
        }

        GTError error = validateSendingMessage(data, GIDUtils.SHOUT_GID);

        if (error != null) {
            errorListener.onError(error);
            return false;
        }

        return true;
    }

    public static boolean validateSendMessage(byte[] data, long gID, GTErrorListener errorListener) {

        if (errorListener == null) {
            return false;
        }

        // Both checks run, but a general send error is reported ahead of the reserved-gID error,
        // and only one error reaches the listener.
        GTError error = validateSendingMessage(data, gID);
        GTError reservedError = checkReservedGid(gID);

        if (error != null) {
            errorListener.onError(error);
            return false;
        }

        if (reservedError != null) {
            errorListener.onError(reservedError);
            return false;
        }

        return true;
    }

    public static GTError validateSendingMessage(byte[] data, long gID) {

        if (!TaldeRa.tokenIsVerified()) {
            return GTError.invalidAppToken();
        } else if (!UserDataStore.getInstance().hasValidUser()) {
            return GTError.hasNotSetupTaldera();
        } else if (UserDataStore.getInstance().getCurrentUser().getGID() == gID) {
            return GTError.sendingMessageToUserGID();
        }

        // Null data skips the size check and passes.
        if (data != null && data.length > GTConfig.packetDataPayloadByteLimit()) {
            return GTError.dataLengthExceedsLimits(data.length);
        }

        return null;
    }

    public static boolean validateSetTaldeRaGID(long gID, GTErrorListener errorListener) {

        if (errorListener == null) {
            return false;
        }

        GTError error = checkReservedGid(gID);

        if (error != null) {
            errorListener.onError(error);
            return false;
        }

        return true;
    }
}

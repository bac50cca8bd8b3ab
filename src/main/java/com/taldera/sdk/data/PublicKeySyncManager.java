package com.taldera.sdk.data;

import com.taldera.sdk.logs.Logger;

/**
 * Keeps the device's copy of this user's public key in step after a key exchange, so the firmware answers
 * key requests with the key this phone encrypts with. V1 devices carry the key hash in each message and need
 * nothing.
 */
final class PublicKeySyncManager {

    private static final PublicKeySyncManager instance = new PublicKeySyncManager();

    private PublicKeySyncManager() {
    }

    static PublicKeySyncManager getInstance() {
        return instance;
    }

    void syncWithDevice(GTDeviceType deviceType) {
        GTCommandFactory factory = GTCommandCenter.getInstance().commandFactory;
        if (deviceType == null || deviceType == GTDeviceType.V1 || factory == null) {
            return;
        }
        GTCommand command = factory.createSetPublicKeyCommand();
        command.errorListener = new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                Logger.w("PUBLIC KEY SYNC FAILED: %s", error.toString());
            }
        };
        GTCommandCenter.getInstance().queueCommand(command);
    }
}

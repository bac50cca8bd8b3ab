package com.taldera.sdk.data.encryption;

import android.content.Context;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.SecurePreferences;

public class SecurityManager {

    /**
     * 49 bytes is the size of a compressed secp384r1 point: one prefix byte plus 48 coordinate
     * bytes.
     */
    public static int PUBLIC_KEY_LENGTH = 49;

    private SecurityManager() {
    }

    /**
     * Retrieves the private key for this device as set from {@link SecurePreferences}
     * Generates a new keypair if it needs to.
     *
     * @param context The application context
     * @return The private key in byte data form
     */
    static byte[] getPersonalPrivateKey(Context context) {
        // If key generation throws, it is only logged, and the second read can still return null.
        byte[] privateKey = SecurePreferences.getBytes(context, "com.taldera.chat.privatekey");
        if (privateKey == null) {
            generatePersonalKeyPair(context);
            privateKey = SecurePreferences.getBytes(context, "com.taldera.chat.privatekey");
        }
        return privateKey;
    }

    /**
     * Retrieves the personal public key from {@link SecurePreferences}.
     * Generates a new keypair if it needs to.
     *
     * @param context The application context
     * @return The personal public key in byte form
     */
    public static byte[] dataForPersonalPublicKey(Context context) {
        byte[] publicKey = SecurePreferences.getBytes(context, "com.taldera.chat.publickey");
        if (publicKey == null) {
            generatePersonalKeyPair(context);
            publicKey = SecurePreferences.getBytes(context, "com.taldera.chat.publickey");
        }
        return publicKey;
    }

    /**
     * Generates a random Personal key pair and persists them to {@link SecurePreferences},
     * replacing any previously stored personal keys.
     *
     * @param context The application context
     */
    public static void generatePersonalKeyPair(Context context) {
        try {
            GTKeyPair keyPair;
            // Regenerates with no attempt limit until isValid passes.
            do {
                keyPair = KeyExchange.generateKeyPair();
            } while (!keyPair.isValid());
            // Mark every stored contact as no longer having our public key
            PublicKeyManager.getInstance().clearUserHasKeyFlags(context);

            // Saves the user's public and private key into {@link SecurePreferences}
            SecurePreferences.putBytes(context, "com.taldera.chat.publickey", keyPair.publicKey);
            SecurePreferences.putBytes(context, "com.taldera.chat.privatekey", keyPair.privateKey);
        } catch (Exception e) {
            Logger.w(e);
        }
    }
}

/*
 * Produces random 256-bit AES keys as raw bytes from a KeyGenerator created once in the static
 * initializer. If AES is unavailable, the generator stays null and every call logs a warning and
 * returns null.
 */
package com.taldera.sdk.data.encryption;

import com.taldera.sdk.logs.Logger;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Generates random 256 bit AES keys from a shared {@link KeyGenerator}.
 */
final class AesKeyGenerator {
    private static KeyGenerator keyGenerator;

    static {
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            Logger.w(e);
        }
        if (keyGenerator != null) {
            keyGenerator.init(256);
        }
    }

    static byte[] generateKey() {
        if (keyGenerator == null) {
            Logger.w("KeyGenerator was not initialized properly");
            return null;
        }

        SecretKey skey = keyGenerator.generateKey();
        // The encoded form of a 256-bit AES key is 32 bytes.
        return skey.getEncoded();
    }
}

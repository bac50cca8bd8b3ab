/*
 * Turns a password and salt into an AES-128 key using PBKDF2 with HMAC-SHA1.
 */
package com.taldera.sdk.utils.aes;

import com.taldera.sdk.logs.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PasswordKeyDeriver {
    static byte[] deriveKey(String password, byte[] salt) {
        byte[] key;

        try {
            // The length 128 is in bits, so getEncoded gives 16 bytes; any failure is logged and
            // null is returned.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1_000, 128);
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
        } catch (Exception e) {
            Logger.w(e);
            key = null;
        }

        return key;
    }
}

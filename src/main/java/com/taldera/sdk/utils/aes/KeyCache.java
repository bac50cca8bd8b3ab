/*
 * Derives the AES key once per process from a password and a stored salt, creating and saving a
 * new salt the first time.
 */
package com.taldera.sdk.utils.aes;

import android.content.Context;

class KeyCache {
    private static byte[] cachedKey;

    static byte[] getKey(Context context, String password) {
        // After the first success later calls ignore the password argument; a null result from
        // derivation stays uncached, so the next call tries again.
        if (cachedKey == null) {
            byte[] salt = SaltStorage.loadSalt(context);

            if (salt == null) {
                salt = SaltGenerator.generateSalt();
                SaltStorage.saveSalt(context, salt);
            }

            cachedKey = PasswordKeyDeriver.deriveKey(password, salt);
        }

        return cachedKey;
    }
}

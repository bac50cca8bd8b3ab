/*
 * Makes a new random 16-byte salt with one shared SecureRandom.
 */
package com.taldera.sdk.utils.aes;

import java.security.SecureRandom;

final class SaltGenerator {
    private static final SecureRandom secureRandom = new SecureRandom();

    static byte[] generateSalt() {
        byte[] salt = new byte[16];
        secureRandom.nextBytes(salt);
        return salt;
    }
}

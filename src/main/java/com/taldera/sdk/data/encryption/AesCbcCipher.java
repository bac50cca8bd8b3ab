/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a fresh random
 * IV for each message. encrypt outputs the IV followed by the cipher text. decrypt expects exactly
 * that layout and splits off the first block as the IV, so the two must be used as a pair with the
 * same key.
 */
package com.taldera.sdk.data.encryption;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesCbcCipher {
    /**
     * One shared SecureRandom supplies every IV.
     */
    private final static SecureRandom random = new SecureRandom();

    static byte[] encrypt(byte[] key, byte[] message)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        int blockSize = cipher.getBlockSize();
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // Note that on the decrypt side, we must use a corresponding IV that we need to recover from the cipher text we're given
        byte[] iv = new byte[blockSize];
        // A new random IV on each call means encrypting the same message twice gives different
        // output.
        random.nextBytes(iv);
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
        byte[] encrypted = cipher.doFinal(message);
        // Prepend the IV to the cipher text.
        byte[] all = new byte[blockSize + encrypted.length];
        System.arraycopy(iv, 0, all, 0, blockSize);
        System.arraycopy(encrypted, 0, all, blockSize, encrypted.length);
        return all;
    }

    static byte[] decrypt(byte[] key, byte[] message)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        int blockSize = decryptCipher.getBlockSize();
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        byte[] iv = new byte[blockSize];
        // The input must be at least one block long. Its first block is the IV that encrypt wrote,
        // and everything after it is the cipher text.
        System.arraycopy(message, 0, iv, 0, blockSize);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        byte[] msgData = new byte[message.length - blockSize];
        System.arraycopy(message, blockSize, msgData, 0, msgData.length);
        decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        return decryptCipher.doFinal(msgData);
    }
}

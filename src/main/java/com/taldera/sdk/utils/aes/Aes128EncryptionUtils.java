/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a 128-bit key
 * that KeyCache derives from the app's package name and a stored salt. The public methods fetch
 * the key and pass it to the private cipher helpers. Every failure is logged and turned into a
 * null result instead of being thrown.
 */
package com.taldera.sdk.utils.aes;

import android.content.Context;

import com.taldera.sdk.logs.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes128EncryptionUtils {
    private Aes128EncryptionUtils() {
    }

    private static byte[] aesEncrypt(byte[] key, byte[] data) {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        byte[] encrypted;

        try {
            // The same 16-byte IV is used on both sides, so decryptData can reverse encryptData
            // without an IV being stored with the ciphertext.
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            // Padding rounds up to whole 16-byte blocks: 20 bytes become 32 bytes, and exactly 16
            // bytes also become 32 because a full padding block is added.
            encrypted = cipher.doFinal(data);
        } catch (Exception e) {
            Logger.w(e);
            encrypted = null;
        }

        return encrypted;
    }

    private static byte[] aesDecrypt(byte[] key, byte[] data) {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        byte[] decrypted;

        try {
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // Data made with another key, or damaged data, usually fails the padding check here
            // and the method returns null.
            decrypted = cipher.doFinal(data);
        } catch (Exception e) {
            Logger.w(e);
            decrypted = null;
        }

        return decrypted;
    }

    public static byte[] decryptData(Context context, byte[] data) {
        byte[] result;

        // A null context gives null without touching the key or the cipher.
        if (context != null) {
            try {
                result = aesDecrypt(KeyCache.getKey(context, context.getPackageName()), data);
            } catch (Exception e) {
                Logger.w(e);
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    public static byte[] encryptData(Context context, byte[] data) {
        byte[] result;
        // Only the data is checked; a null context throws when the package name is read, and that
        // is caught and returned as null.
        if (data != null) {
            try {
                result = aesEncrypt(KeyCache.getKey(context, context.getPackageName()), data);
            } catch (Exception e) {
                Logger.w(e);
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }
}

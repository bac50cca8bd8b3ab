/*
 * Stores string and byte values in a private SharedPreferences file, encrypting each value with
 * Aes128EncryptionUtils and saving the ciphertext as Base64 text. getString reverses the path:
 * decode the Base64, decrypt, then build a String. The byte methods sit on top by Base64-encoding
 * bytes into a string first, so a byte value is Base64-encoded, encrypted and Base64-encoded
 * again, and must be read back with getBytes rather than getString.
 */
package com.taldera.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.aes.Aes128EncryptionUtils;

public final class SecurePreferences {

    private SecurePreferences() {
    }

    /**
     * Returns null when the key is absent or decryptData yields null; bytes become text with the
     * platform default charset, the same one putString uses in getBytes.
     */
    public static String getString(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("com.taldera.taldera.secure.prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            String encrypted = prefs.getString(key, null);
            if (encrypted != null) {
                byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
                byte[] unencrypted = Aes128EncryptionUtils.decryptData(context, encryptedBytes);
                if (unencrypted != null) {
                    return new String(unencrypted);
                }
            }
        }
        return null;
    }

    @SuppressLint("ApplySharedPref")
    public static void putString(Context context, String key, String value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.taldera.taldera.secure.prefs", Context.MODE_PRIVATE);
            if (prefs != null && key != null && value != null) {
                byte[] unencrypted =  value.getBytes();
                byte[] encryptedBytes = Aes128EncryptionUtils.encryptData(context, unencrypted);
                String encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
                SharedPreferences.Editor e = prefs.edit();
                e.putString(key, encrypted);
                e.commit();
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    public static byte[] getBytes(Context context, String key) {
        String encodedBytes = getString(context, key);
        if (encodedBytes != null) {
            return Base64.decode(encodedBytes, Base64.DEFAULT);
        }
        return null;
    }

    public static void putBytes(Context context, String key, byte[] bytes) {
        String value = Base64.encodeToString(bytes, Base64.DEFAULT);
        putString(context, key, value);
    }

    @SuppressLint("ApplySharedPref")
    public static void removeKey(Context context, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.taldera.taldera.secure.prefs", Context.MODE_PRIVATE);
            if (prefs != null && key != null) {
                SharedPreferences.Editor e = prefs.edit();
                e.remove(key);
                e.commit();
            }
        } catch (Exception e) {
            Logger.w(e);
        }
    }
};

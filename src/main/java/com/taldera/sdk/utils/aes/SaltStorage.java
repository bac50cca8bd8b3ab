/*
 * Keeps the key-derivation salt as a Base64 string in private shared preferences, so the same key
 * can be derived again after the process restarts.
 */
package com.taldera.sdk.utils.aes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

final class SaltStorage {
    private static final String PREFS_NAME = "com.taldera.taldera.encryption";
    private static final String PREFS_SALT_KEY = "ABKXALCC1FB2";

    /**
     * commit writes synchronously, so the salt is saved before any key derived from it encrypts
     * data.
     */
    @SuppressLint("ApplySharedPref")
    static void saveSalt(Context context, byte[] salt) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && salt != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // The string form with Base64.DEFAULT may carry a line break, which decode accepts, so
            // the original 16 bytes come back.
            sharedPreferencesEditor.putString(PREFS_SALT_KEY, Base64.encodeToString(salt, Base64.DEFAULT));
            sharedPreferencesEditor.commit();
        }
    }

    static byte[] loadSalt(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        byte[] salt = null;

        if (sharedPreferences != null) {
            // A missing entry leaves the result null, which makes KeyCache generate and save a new
            // salt.
            String saltString = sharedPreferences.getString(PREFS_SALT_KEY, null);

            if (saltString != null) {
                salt = Base64.decode(saltString, Base64.DEFAULT);
            }
        }

        return salt;
    }
}

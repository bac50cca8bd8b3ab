package com.taldera.sdk.caches;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldera.sdk.TaldeRa;

/**
 * This class is a utility that caches whether or not the led on the device is active.
 */

public final class LedStatusCache {

    /**
     * Java's default is false until load(), clear() or setLedActive() runs, while the stored and
     * cleared default is true.
     */
    private static boolean ledActive;

    private LedStatusCache() {
    }

    /**
     * <p>This method will clear the cache, setting it back to default. If
     * a save was made before this call then those will be lost upon clear.</p>
     */
    public static void clear() {

        // The default is LED on. clear() saves this value rather than removing the key, and load()
        // uses the same true when nothing is saved.
        ledActive = true;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("LED_ACTIVE", ledActive);
            editor.apply();
        }
    }

    /**
     * <p>This method will tell you if the led is active.</p>
     *
     * @return a boolean telling you if the led is active
     */
    public static boolean isLedActive() {
        return ledActive;
    }

    /**
     * <p>This method will load the cached led status.</p>
     * <p>If no saved the cached status will be set to default.</p>
     */
    public static void load() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        // A missing LED_ACTIVE key reads as true, matching clear().
        ledActive = sharedPreferences.getBoolean("LED_ACTIVE", true);
    }

    /**
     * <p>This method will set the device led status to be cached.</p>
     *
     * @param ledActive    the status we are setting the led to as a boolean
     */
    public static void setLedActive(boolean ledActive) {

        LedStatusCache.ledActive = ledActive;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("LED_ACTIVE", ledActive);
            editor.apply();
        }
    }
}

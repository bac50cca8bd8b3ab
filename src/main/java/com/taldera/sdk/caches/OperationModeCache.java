package com.taldera.sdk.caches;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.OperationMode;

/**
 * This class is a utility that caches the operation mode set to the TaldeRa device.
 * See {@link OperationMode}.
 */

public final class OperationModeCache {

    private static final OperationMode defaultOperationMode = OperationMode.ON;
    /**
     * Null until load(), clear() or setOperationMode() has run.
     */
    private static OperationMode operationMode;

    private OperationModeCache() {
    }

    /**
     * <p>This method will clear the cache, setting it back to default. If
     * a save was made before this call then those will be lost upon clear.</p>
     */
    public static void clear() {

        setOperationMode(defaultOperationMode);
    }

    /**
     * <p>This method will show you what operation mode is currently saved.</p>
     *
     * @return The saved operation mode stored as an <code>OperationMode</code>
     */
    public static OperationMode getOperationMode() {
        return operationMode;
    }

    /**
     * <p>This method will load the cached operation mode.</p>
     * <p>If no saved the cached status will be set to default.</p>
     */
    public static void load() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        // With no saved OPERATION_MODE, the default's int code is passed through
        // operationModeForInt instead.
        operationMode = OperationMode.operationModeForInt(sharedPreferences.getInt("OPERATION_MODE", defaultOperationMode.getMode()));
    }

    /**
     * <p>This method will set the operation mode settings to be cached.</p>
     *
     * @param mode the operation mode to cache
     */
    public static void setOperationMode(OperationMode mode) {

        OperationModeCache.operationMode = mode;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored as the int code from getMode(). load() relies on operationModeForInt mapping
            // the same code back, so changing the codes breaks values saved earlier.
            editor.putInt("OPERATION_MODE", mode.getMode());
            editor.apply();
        }
    }
}

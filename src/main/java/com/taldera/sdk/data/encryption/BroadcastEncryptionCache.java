/*
 * Keeps a static in-memory copy of two broadcast-encryption settings, the enabled flag and the
 * selected key name, backed by the app's default SharedPreferences. load() must run before the
 * getters reflect what was stored; until then they report false and null. The setter and both
 * clear methods change the field first and then queue the preference write with apply(), so reads
 * in this process see the change at once.
 */
package com.taldera.sdk.data.encryption;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldera.sdk.TaldeRa;

final public class BroadcastEncryptionCache
{
    private static final String KEY_IS_ENCRYPTION_ENABLED = "KEY_IS_ENCRYPTION_ENABLED";
    private static final String KEY_SELECTED_ENCRYPTION_KEY_NAME = "KEY_SELECTED_ENCRYPTION_KEY_NAME";

    /**
     * Set only by load() and reset by clear(); false when nothing is stored.
     */
    private static boolean encryptionEnabled;
    private static String selectedKeyName;

    /**
     * Package-private so BroadcastEncryptionKeyManager can drop the selection when the selected
     * key is deleted; the enabled flag is left as it is.
     */
    static void clearSelectedKey()
    {
        selectedKeyName = null;
        PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext()).edit().remove(KEY_SELECTED_ENCRYPTION_KEY_NAME).apply();
    }

    public static void clear()
    {
        encryptionEnabled = false;
        selectedKeyName = null;
        PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext()).edit().remove(KEY_IS_ENCRYPTION_ENABLED).remove(KEY_SELECTED_ENCRYPTION_KEY_NAME).apply();
    }

    public static String getSelectedKeyName()
    {
        return selectedKeyName;
    }

    public static boolean hasSelectedKey()
    {
        return selectedKeyName != null;
    }

    public static boolean isEncryptionEnabled()
    {
        return encryptionEnabled;
    }

    public static void load()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        encryptionEnabled = sharedPreferences.getBoolean(KEY_IS_ENCRYPTION_ENABLED, false);
        selectedKeyName = sharedPreferences.getString(KEY_SELECTED_ENCRYPTION_KEY_NAME, null);
    }

    public static void setIsEncryptionEnabled(boolean enabled)
    {
        throw new UnsupportedOperationException("Function not currently available for use in SDK");
    }

    /**
     * With a null name, BroadcastEncryptionKeyManager.getKeyWithName finds no key, so
     * EncryptionDataHandler returns null for shout messages.
     */
    public static void setSelectedKeyName(String keyName)
    {
        selectedKeyName = keyName;
        PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext()).edit().putString(KEY_SELECTED_ENCRYPTION_KEY_NAME, selectedKeyName).apply();
    }
}

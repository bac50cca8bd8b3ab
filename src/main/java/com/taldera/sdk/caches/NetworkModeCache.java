package com.taldera.sdk.caches;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.NetworkMode;
import com.taldera.sdk.logs.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a utility that caches <code>NetworkMode</code> settings from the TaldeRa device.
 * The network mode contains settings for what kind of network the TaldeRa is currently running, and what can be transmitted
 * over that network.
 */
public final class NetworkModeCache {

    /**
     * Never handed out or changed. clear() passes it to setNetworkMode, which stores a copy.
     */
    private static final NetworkMode defaultNetworkMode = new NetworkMode();
    private static NetworkMode networkMode = new NetworkMode();

    private NetworkModeCache() {
    }

    /**
     * <p>This method will clear the cache, setting it back to default. If
     * a save was made before this call then those will be lost upon clear.</p>
     */
    public static void clear() {
        // Also saves the default to preferences, overwriting any stored mode.
        setNetworkMode(defaultNetworkMode);
    }

    /**
     * <p>This method will show you a copy of the network mode that
     * was cached.</p>
     *
     * @return a copy of the network mode
     */
    public static NetworkMode getNetworkMode() {
        // Returns a copy so callers cannot change the cached mode in place.
        return new NetworkMode(networkMode);
    }

    /**
     * <p>This method will load the cached network mode.</p>
     * <p>If nothing is saved, no action is taken.</p>
     */
    public static void load() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        String savedJsonNetworkMode = sharedPreferences.getString("NETWORK_MODE", null);

        if (savedJsonNetworkMode != null) {
            try {
                // Keys missing from the stored JSON fall back to the defaults in
                // NetworkModeJson.fromJson. Unparsable text is logged, and the current mode is
                // kept.
                networkMode = NetworkModeJson.fromJson(new JSONObject(savedJsonNetworkMode));
            } catch (JSONException jsonException) {
                Logger.e(jsonException);
            }
        }
    }

    /**
     * <p>This method will set the network mode settings to be cached.</p>
     *
     * @param networkMode the network mode to cache
     */
    public static void setNetworkMode(NetworkMode networkMode) {

        // Stores a copy, so later changes to the caller's object do not reach the cache.
        NetworkModeCache.networkMode = new NetworkMode(networkMode);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("NETWORK_MODE", NetworkModeJson.toJson(networkMode).toString());
            editor.apply();
        }
    }
}

package com.taldera.sdk.caches;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.frequencies.GTFrequencyChannel;
import com.taldera.sdk.logs.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a utility that caches the frequency set model data to local preferences.
 */

public final class FrequencySetCache {

    /**
     * In-memory copy of the cached set. The setters write here first and then persist, and load()
     * replaces these values from storage.
     */
    private static final List<GTFrequencyChannel> frequencyChannels = new ArrayList<>();
    private static int maxPowerWatts;
    private static int dataRateMaskId;
    private static int dataRateId;

    private FrequencySetCache() {
    }

    /**
     * Rewrites all four values under the one FREQUENCY_SET key, so every setter persists the whole
     * set, not just the field it changed. A JSONException is only logged, and any keys put before
     * it are still written. apply() writes to disk asynchronously.
     */
    private static void saveFrequencySet() {
        JSONObject jsonFrequencySet = new JSONObject();
        try {
            jsonFrequencySet.put("MAX_POWER_WATTS", maxPowerWatts);
            jsonFrequencySet.put("DATA_RATE_MASK_ID", dataRateMaskId);
            jsonFrequencySet.put("DATA_RATE_ID", dataRateId);
            jsonFrequencySet.put("CHANNEL_LIST", GTFrequencyChannel.convertFrequencyListToJsonArray(frequencyChannels));
        } catch (JSONException e) {
            Logger.e(e);
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext()).edit();
        editor.putString("FREQUENCY_SET", jsonFrequencySet.toString());
        editor.apply();
    }

    /**
     * <p>Gets the frequency set data rate id</p>
     *
     * @return integer representing the data rate id
     */
    public static int getDataRateId() {
        return dataRateId;
    }

    /**
     * <p>Gets the frequency set data rate mask id</p>
     *
     * @return integer representing the data rate mask id
     */
    public static int getDataRateMaskId() {
        return dataRateMaskId;
    }

    /**
     * <p>Gets a copy of the list of {@link GTFrequencyChannel}s.</p>
     *
     * @return the frequency channel list.
     */
    public static List<GTFrequencyChannel> getFrequencyChannels() {
        // Returns a new list so callers cannot add or remove cached channels; the channel objects
        // themselves are shared.
        return new ArrayList<>(frequencyChannels);
    }

    /**
     * <p>Gets the maximum power in watts.</p>
     *
     * @return the power in watts.
     */
    public static int getMaxPowerWatts() {
        return maxPowerWatts;
    }

    /**
     * <p>Determines whether we have a frequency set cached.</p>
     *
     * @return {@code true} if we have a frequency set cached, {@code false} otherwise.
     */
    public static boolean hasFrequencySet() {
        // Checks storage rather than memory, so this is true once any setter has saved, even if
        // load() has not run.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        return sharedPreferences.contains("FREQUENCY_SET");
    }

    /**
     * <p>This method will load the cached frequency set.</p>
     * <p>If no saved frequency set can be found then no action is taken.</p>
     */
    public static void load() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        String savedJsonFrequencySet = sharedPreferences.getString("FREQUENCY_SET", null);
        if (savedJsonFrequencySet != null) {
            try {
                JSONObject jsonFrequencySet = new JSONObject(savedJsonFrequencySet);
                // optInt yields 0 for a missing or non-numeric value.
                maxPowerWatts = jsonFrequencySet.optInt("MAX_POWER_WATTS", 0);
                dataRateMaskId = jsonFrequencySet.optInt("DATA_RATE_MASK_ID", 0);
                dataRateId = jsonFrequencySet.optInt("DATA_RATE_ID", 0);

                // Unlike the ints, a missing CHANNEL_LIST throws. The exception is only logged,
                // and the channel list keeps its previous contents.
                JSONArray jsonChannelList = jsonFrequencySet.getJSONArray("CHANNEL_LIST");

                // Reached only after parsing succeeded, so an unparsable string leaves the whole
                // in-memory set unchanged.
                frequencyChannels.clear();
                frequencyChannels.addAll(GTFrequencyChannel.convertJsonArrayToFrequencyChannelList(jsonChannelList));
            } catch (JSONException jsonException) {
                Logger.e(jsonException);
            }
        }
    }

    /**
     * <p>This method will set the data rate id to be cached.</p>
     *
     * @param dataRateId the id for the frequency set data rate
     */
    public static void setDataRateId(int dataRateId) {
        FrequencySetCache.dataRateId = dataRateId;

        saveFrequencySet();
    }

    /**
     * <p>This method will set the data rate mask id to be cached.</p>
     *
     * @param dataRateMaskId the id for the frequency set data rate mask
     */
    public static void setDataRateMaskId(int dataRateMaskId) {
        FrequencySetCache.dataRateMaskId = dataRateMaskId;

        saveFrequencySet();
    }

    /**
     * <p>Sets the frequency channel list to be cached.</p>
     *
     * @param frequencyChannels the frequency channels to store.
     */
    public static void setFrequencyChannels(List<GTFrequencyChannel> frequencyChannels) {
        FrequencySetCache.frequencyChannels.clear();
        // The caller's list is copied, so later changes to it do not reach the cache.
        FrequencySetCache.frequencyChannels.addAll(frequencyChannels);

        saveFrequencySet();
    }

    /**
     * <p>Sets the maximum power to use in watts to be cached.</p>
     *
     * @param maxPowerWatts the maximum power in watts.
     */
    public static void setMaxPowerWatts(int maxPowerWatts) {
        FrequencySetCache.maxPowerWatts = maxPowerWatts;

        saveFrequencySet();
    }
}

package com.taldera.sdk.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldera.sdk.TaldeRa;

/**
 * HopCache
 * <p>
 *      Caches some hop configuration.
 *      There are min and max hop rates when on home groups.
 *      There is a max hop rate when in Emergency Mode.
 */
public final class HopCache {
    private static int minHopCount, maxHopCount;

    private HopCache() {
    }

    /*
        Properties
     */
    /*
        There is no such thing as a max hop count.
        Groups have one.
        Users on the home group have a max and min hop count.
        Users in emergency mode have a max hop count.

        This function returns the max hop count for a group when you aren't on the home group.
     */
    public static int getMaxHopCountGroups() {
        // Fixed at 3, below the home-group maximum of 6 that getMaxHopCount returns.
        return 3;
    }

    /*
        This function returns the max hop count when you are on the user's home group.
     */
    public static int getMaxHopCount() {
        return 6;
    }

    /*
        This function returns the min hop count when you are on the user's home group.
     */
    public static int getMinHopCount() {
        return 1;
    }

    /*
        This function returns the max hop count for Emergency Mode.
     */
    public static int getMaxHopCountEmergency() {
        return 6;
    }

    /*
        Methods
     */
    /*
        Setting the max hop count on the home group is currently a no-op.
     */
    public static void setMaxHopCount(int maxHopCount) {
    }

    /*
        Setting the min hop count for the home group is currently a no-op.
     */
    public static void setMinHopCount(int minHopCount) {
    }

    //Load the persisted hop values
    public static void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TaldeRa.getContext());
        // The defaults 1 and 6 match getMinHopCount() and getMaxHopCount(), so an empty preference
        // store gives the same values as the getters.
        minHopCount = prefs.getInt("KEY_MIN_HOP_COUNT", 1);
        maxHopCount = prefs.getInt("MAX_HOP_COUNT", 6);
    }
}

package com.taldera.sdk.data;

import com.taldera.sdk.TaldeRa;

/**
 * Allowed hop counts per device. HopCountStore rounds a requested count up to the first entry that
 * is at least as large, so each table must stay ascending.
 */
final class HopCountTable
{
    /**
     * The maximum hop count allowed
     */
    final static int MAX_HOP_COUNT = 6;

    /**
     * Hop count table for devices other than Mesh devices.
     * <p>
     * This array should go in ascending order to avoid any unusual behavior
     */
    private final static int[] defaultHopCounts = {1, 3, MAX_HOP_COUNT, MAX_HOP_COUNT};

    /**
     * Hop count table for Mesh devices when SuperToken is not unlocked
     */
    private final static int[] meshHopCounts = {1, 3, 3};

    /**
     * Hop count table for Mesh devices when SuperToken is unlocked.
     * <p>
     * This array should go in ascending order to avoid any unusual behavior
     */
    private final static int[] superTokenHopCounts = {1, 3, MAX_HOP_COUNT, MAX_HOP_COUNT};

    static int getMaxHopCount()
    {
        return MAX_HOP_COUNT;
    }

    /**
     * @return The correct hop count table based upon the device type and whether
     * or not SDK is unlocked to support SuperToken
     */
    static int[] getHopCountsForDevice(GTDeviceType deviceType)
    {
        // Mesh devices are capped at 3 hops unless SuperToken is unlocked; other devices go up to
        // MAX_HOP_COUNT. The shared static arrays are returned directly, so callers must not
        // modify them.
        if (deviceType == GTDeviceType.MESH)
        {
            if (TaldeRa.hasSuperToken())
            {
                return HopCountTable.superTokenHopCounts;
            }
            else
            {
                return HopCountTable.meshHopCounts;
            }
        }
        return HopCountTable.defaultHopCounts;
    }
}

/*
 * Keeps one hop count per gid, rounded up to a value from the device's hop count table; a gid that
 * was never set reads as the HopCache minimum.
 */
package com.taldera.sdk.data;

import android.util.LongSparseArray;

import com.taldera.sdk.utils.HopCache;

final class HopCountStore
{
    private final static LongSparseArray<Integer> hopCounts = new LongSparseArray<>();

    static int getHopCount(long gid)
    {
        return hopCounts.get(gid, HopCache.getMinHopCount());
    }

    static void setHopCount(GTDeviceType deviceType, long gid, int devHopCount)
    {
        int hopCount = HopCache.getMinHopCount();

        int[] deviceHopCounts = HopCountTable.getHopCountsForDevice(deviceType);

        if (devHopCount != 0)
        {
            // Takes the first entry at or above the request. For example, with table {1, 3, 3} a
            // request of 2 gives 3, while a request of 0 or one above every entry keeps the
            // minimum.
            for (int allowedHopCount : deviceHopCounts)
            {
                if (allowedHopCount >= devHopCount)
                {
                    hopCount = allowedHopCount;
                    break;
                }
            }
        }

        hopCounts.put(gid, hopCount);
    }
}

package com.taldera.sdk.utils;

import com.taldera.sdk.data.AntennaQuality;

/**
 * This class contains antenna utility methods for converting the reflected power ratio to different units.
 */

public final class AntennaUtils
{
    private AntennaUtils()
    {

    }

    /**
     * Convert the reflected power ratio (how much power is reflected) to an antenna quality.
     *
     * @param reflectedPowerRatio The reflected power ratio.
     * @return The antenna quality.
     */
    public static AntennaQuality reflectedPowerRatioToAntennaQuality(int reflectedPowerRatio)
    {
        // 255 is checked first because it would otherwise fall through to EXCELLENT.
        if (reflectedPowerRatio == 255)
        {
            return AntennaQuality.UNKNOWN;
        }

        // The bands are: 1 or less BAD, 2 POOR, 3-4 AVERAGE, 5-6 GOOD, and 7-254 EXCELLENT.
        if (reflectedPowerRatio <= 1)
        {
            return AntennaQuality.BAD;
        }
        else if (reflectedPowerRatio <= 2)
        {
            return AntennaQuality.POOR;
        }
        else if (reflectedPowerRatio <= 4)
        {
            return AntennaQuality.AVERAGE;
        }
        else if (reflectedPowerRatio <= 6)
        {
            return AntennaQuality.GOOD;
        }

        return AntennaQuality.EXCELLENT;
    }

    /**
     * Convert the reflected power ratio (how much power is reflected) to VSWR (Voltage Standing Wave Ratio).
     *
     * @param reflectedPowerRatio The reflected power ratio.
     * @return VSWR, or 0 if the ratio is not positive.
     */
    public static double reflectedPowerRatioToVSWR(int reflectedPowerRatio)
    {
        if (reflectedPowerRatio > 0)
        {
            // The reflection coefficient is 1 / sqrt(ratio), e.g. 9 gives 1/3 and a VSWR of 2.0; a
            // ratio of 1 (all power reflected) gives infinity.
            double reflection = 1 / Math.sqrt(reflectedPowerRatio);
            return (1 + reflection) / (1 - reflection);
        }

        // Guards 1 / sqrt, which gives infinity at 0 and NaN below 0.
        return 0f;
    }
}

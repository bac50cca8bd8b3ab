/*
 * Lists the radio transmit power levels and ties each one to a wattage through getWattsValue and
 * to an index through getIndexValue. toString renders the wattage as text, and both
 * getPowerLevelFromString and getPowerLevelStringList build on that text, so changing the format
 * changes which strings parse.
 */
package com.taldera.sdk.frequency;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The possible taldeRa power levels and their corresponding values in watts.
 */
public enum PowerLevel
{
    ONE_HALF,
    ONE,
    TWO,
    FOUR,
    FIVE;

    public static PowerLevel getPowerLevelFromString(String powerLevelString)
    {
        for (PowerLevel powerLevel : PowerLevel.values())
        {
            if (powerLevel.toString().equals(powerLevelString))
            {
                return powerLevel;
            }
        }

        return null;
    }

    /**
     * Matches watts by exact double equality, so 4.0 gives FOUR. Any unmatched value, such as 3.0,
     * falls back to TWO rather than null.
     */
    public static PowerLevel getPowerLevelFromWattsDouble(double watts)
    {
        for (PowerLevel powerLevel : PowerLevel.values())
        {
            if (powerLevel.getWattsValue() == watts)
            {
                return powerLevel;
            }
        }
        return PowerLevel.TWO;
    }

    public static List<CharSequence> getPowerLevelStringList()
    {
        List<CharSequence> powerLevelStringList = new ArrayList<>();
        for (PowerLevel powerLevel : PowerLevel.values())
        {
            powerLevelStringList.add(powerLevel.toString());
        }

        return powerLevelStringList;
    }

    /**
     * FOUR and FIVE both return 3, so an index value does not map back to a single level.
     */
    public int getIndexValue()
    {
        switch (this)
        {
            case ONE:
                return 1;
            case TWO:
                return 2;
            case FOUR:
            case FIVE:
                return 3;
            case ONE_HALF:
            default:
                return 0;
        }
    }

    public double getWattsValue()
    {
        switch (this)
        {
            case ONE_HALF:
                return 0.5;
            case ONE:
                return 1.0;
            case TWO:
                return 2.0;
            case FOUR:
                return 4.0;
            case FIVE:
                return 5.0;
            default:
                return 0.0;
        }
    }

    @Override
    public String toString()
    {
        double powerLevelValue = getWattsValue();
        // Locale.US fixes the decimal point, so ONE_HALF prints as "0.5 watts" whatever the device
        // locale.
        return String.format(Locale.US, "%.1f watts", powerLevelValue);
    }
}

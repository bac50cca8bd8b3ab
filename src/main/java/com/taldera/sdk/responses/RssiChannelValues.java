/*
 * Holds one channel's raw average, minimum and maximum RSSI readings and prints each converted to
 * dBm.
 */
package com.taldera.sdk.responses;

import java.util.Locale;

public final class RssiChannelValues {
    private int average;
    private int minimum;
    private int maximum;

    RssiChannelValues(int average, int minimum, int maximum) {
        this.average = average;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    private static int toDbm(int value) {
        // Halves with truncating division, then subtracts 130: raw 101 gives 50 - 130 = -80.
        return (value / 2) - 130;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Avg=%d Min=%d Max=%d",
                toDbm(average),
                toDbm(minimum),
                toDbm(maximum)
        );
    }
}

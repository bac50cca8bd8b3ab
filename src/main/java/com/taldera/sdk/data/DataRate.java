/*
 * Holds a rate id and its bytes-per-second value; toString divides by 1000 for display, so 4800
 * prints as "4.80 kbps".
 */
package com.taldera.sdk.data;

import java.util.Locale;

public final class DataRate {

    private int id;
    private int bytesPerSecond;

    /**
     * Package-private, so instances are built inside this package, as in DataRateMask's table.
     */
    DataRate(int id, int bytesPerSecond) {

        this.id = id;
        this.bytesPerSecond = bytesPerSecond;
    }

    //region Public Methods

    public int getBytesPerSecond() {

        return bytesPerSecond;
    }

    public int getId() {

        return id;
    }
    //endregion

    //region Overrides
    @Override
    public String toString() {

        return String.format(Locale.US, "%.2f kbps", bytesPerSecond / 1000.0);
    }
    //endregion
}

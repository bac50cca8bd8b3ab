/*
 * Pairs a channel bandwidth with the data rates offered at it, and supplies a fixed table of three
 * Pro masks. Mask ids run 0 to 2, and rate ids run 0 to 1 within each mask.
 */
package com.taldera.sdk.data;

import java.util.Locale;

public final class DataRateMask {

    private int id;
    private int bandwidthHz;
    private DataRate[] dataRates;

    //region Initialization

    private DataRateMask(int id, int bandwidthHz, DataRate[] dataRates) {

        this.id = id;
        this.bandwidthHz = bandwidthHz;
        this.dataRates = dataRates;
    }

    /**
     * Builds new objects on every call; bandwidth doubles from 6250 to 12500 to 25000 Hz, and each
     * mask's higher rate reappears as the next mask's lower rate, e.g. 4800 in masks 0 and 1.
     */
    public static DataRateMask[] getProRateMasks() {

        return new DataRateMask[] {
                new DataRateMask(0, 6250, new DataRate[] {
                        new DataRate(0, 2000),
                        new DataRate(1, 4800)
                }),
                new DataRateMask(1, 12500, new DataRate[] {
                        new DataRate(0, 4800),
                        new DataRate(1, 9600)
                }),
                new DataRateMask(2, 25000, new DataRate[] {
                        new DataRate(0, 9600),
                        new DataRate(1, 19200)
                })
        };
    }
    //endregion

    //region Public Methods

    public int getBandwidthHz() {

        return bandwidthHz;
    }

    public DataRate[] getDataRates() {

        return dataRates;
    }

    public int getId() {

        return id;
    }

    /**
     * Shows kilohertz with two decimals, so 12500 prints as "12.50 kHz".
     */
    @Override
    public String toString() {

        return String.format(Locale.US, "%.2f kHz", bandwidthHz / 1000.0);
    }

    //endregion
}

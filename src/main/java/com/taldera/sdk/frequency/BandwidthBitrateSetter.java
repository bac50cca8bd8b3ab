/*
 * Resolves a data rate mask and a data rate from a pair of indices and sends both to the radio as
 * one set-bitrate command through the shared command center. The caller hears the result only
 * through the listener. A POSITIVE response code calls onSuccess. Any other response code, or an
 * error from the command center, logs and calls onFailure.
 */
package com.taldera.sdk.frequency;

import com.taldera.sdk.data.DataRate;
import com.taldera.sdk.data.DataRateMask;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.logs.Logger;

final class BandwidthBitrateSetter
{
    private final GTCommandCenter commandCenter = GTCommandCenter.getInstance();

    interface BandwidthBitrateListener
    {
        void onSuccess();

        void onFailure();
    }

    void setBandwidthBitrate(int selectedDataRateMaskId, int selectedDataRateId, final BandwidthBitrateListener listener)
    {
        // An index outside the pro mask table throws ArrayIndexOutOfBoundsException here, before
        // any command is sent, and this method does not catch it.
        DataRateMask dataRateMask = DataRateMask.getProRateMasks()[selectedDataRateMaskId];
        // The rate index is looked up in the chosen mask's own rate list, so it only has meaning
        // relative to selectedDataRateMaskId.
        DataRate dataRate = dataRateMask.getDataRates()[selectedDataRateId];

        commandCenter.sendSetBitrate(dataRateMask, dataRate,
                new GTCommand.GTCommandResponseListener()
                {
                    @Override
                    public void onResponse(GTResponse response)
                    {
                        if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE)
                        {
                            Logger.d("Successfully set bandwidth and bitrate");
                            listener.onSuccess();
                        }
                        else
                        {
                            Logger.w("Failed to set bandwidth and bitrate");
                            listener.onFailure();
                        }
                    }
                },
                new GTErrorListener()
                {
                    @Override
                    public void onError(GTError error)
                    {
                        Logger.w(error.toString());
                        listener.onFailure();
                    }
                });
    }
}

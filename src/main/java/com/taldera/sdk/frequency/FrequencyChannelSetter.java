/*
 * Sends a list of frequency channels to the radio through the shared command center, paired with
 * the pro data rate mask picked by index. The result comes back through a success-or-failure
 * listener. A POSITIVE response calls onSuccess. A different response code, a command error, or a
 * GTInvalidFrequencyChannelException raised inside the try block each call onFailure.
 */
package com.taldera.sdk.frequency;

import com.taldera.sdk.data.DataRateMask;
import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.data.frequencies.GTFrequencyChannel;
import com.taldera.sdk.exceptions.GTInvalidFrequencyChannelException;
import com.taldera.sdk.logs.Logger;

import java.util.List;

final class FrequencyChannelSetter
{
    private final GTCommandCenter commandCenter = GTCommandCenter.getInstance();

    interface FrequencyChannelListener
    {
        void onSuccess();

        void onFailure();
    }

    void setFrequencyChannels(List<GTFrequencyChannel> frequencyChannelList, int selectedDataRateMaskId, final FrequencyChannelListener listener)
    {
        try
        {
            // Only GTInvalidFrequencyChannelException is caught below, so an out-of-range mask
            // index here escapes as ArrayIndexOutOfBoundsException instead of reaching onFailure.
            final DataRateMask dataRateMask = DataRateMask.getProRateMasks()[selectedDataRateMaskId];

            commandCenter.sendSetProFrequencyChannels(frequencyChannelList, dataRateMask,
                    new GTCommand.GTCommandResponseListener()
                    {
                        @Override
                        public void onResponse(GTResponse response)
                        {
                            if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE)
                            {
                                listener.onSuccess();
                            }
                            else
                            {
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
        catch (GTInvalidFrequencyChannelException e)
        {
            // This path calls onFailure directly within this call, whereas the response and error
            // paths call it from the command center's callbacks.
            Logger.w(e);
            listener.onFailure();
        }
    }
}

/*
 * Sends a set-power-level command for a given PowerLevel through the shared command center and
 * reduces the outcome to a success-or-failure listener. A POSITIVE response code calls onSuccess.
 * Any other code, or an error from the command center, logs and calls onFailure.
 */
package com.taldera.sdk.frequency;

import com.taldera.sdk.data.GTCommand;
import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.data.GTResponse;
import com.taldera.sdk.logs.Logger;

final class PowerLevelSetter
{
    private final GTCommandCenter commandCenter = GTCommandCenter.getInstance();

    interface PowerLevelListener
    {
        void onSuccess();

        void onFailure();
    }

    void setPowerLevel(final PowerLevel powerLevel, final PowerLevelListener listener)
    {
        // The power level is passed as the last argument, after both listeners.
        commandCenter.sendSetPowerLevel(new GTCommand.GTCommandResponseListener()
                {
                    @Override
                    public void onResponse(GTResponse response)
                    {
                        if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE)
                        {
                            Logger.d("Successfully set power level");
                            listener.onSuccess();
                        }
                        else
                        {
                            Logger.w("Failed to set power level");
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
                }, powerLevel
        );
    }
}

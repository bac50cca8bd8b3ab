package com.taldera.sdk.connection;

import com.taldera.sdk.data.GTCommandCenter;
import com.taldera.sdk.data.GTError;
import com.taldera.sdk.data.GTErrorListener;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.responses.SystemInfoResponseData;

/**
 * The sender of the keep alive request based on the flags
 * provided.
 *
 */
final class KeepAliveSender
{
    /**
     * Sends the appropriate keep alive requests based on the
     * flags provided.
     *
     * @param statusFlags the device status flags
     */
    /* package */
    static void sendKeepAliveRequests(DeviceStatusFlags statusFlags)
    {

        // Get any messages that we can ask the device for
        if (statusFlags.hasMessageToPull())
        {
            // Each flag is checked on its own, so one status byte can trigger several requests, in
            // this order: message, alert, system info, DDI, BDI. The charging state is passed on
            // every call, including false when the bit is clear or the byte is zero.
            Logger.d("ATTEMPTING TO SEND GET MESSAGE via KEEP ALIVE");
            GTCommandCenter.getInstance().sendGetMessageRequest();
        }

        // Get any alerts from the device if we can
        if (statusFlags.hasAlertToPull())
        {
            Logger.d("SENDING PULL DEVICE ALERT via KEEP ALIVE");
            GTCommandCenter.getInstance().sendPullDeviceAlert();
        }

        if (statusFlags.hasLatchErrorToPull())
        {
            Logger.d("SENDING SYSTEM INFO via KEEP ALIVE FOR LATCH ERROR");
            // The result is only logged when a latch error is flagged, and errors are ignored.
            GTCommandCenter.getInstance().sendGetSystemInfoLowPriority(new GTCommandCenter.GTSystemInfoResponseListener()
            {
                @Override
                public void onResponse(SystemInfoResponseData systemInfoResponseData)
                {
                    Logger.d("SYSTEM INFO DUMP:\n%s", systemInfoResponseData.toString());
                }
            }, new GTErrorListener()
            {
                @Override
                public void onError(GTError error)
                {
                    // Do nothing.
                }
            });
        }

        // Get detailed device debugging info if allowed
        if (statusFlags.hasDetailedDebuggingInfoToPull())
        {
            Logger.d("SENDING GET DDI via KEEP ALIVE");
            GTCommandCenter.getInstance().sendGetDdiRequest();
        }

        // Get basic device debugging info if allowed
        if (statusFlags.hasBasicDebuggingInfoToPull())
        {
            Logger.d("SENDING GET BDI via KEEP ALIVE");
            GTCommandCenter.getInstance().sendGetBdiRequest();
        }

        // Update the device charging state
        GTCommandCenter.getInstance().handleDeviceChargingState(statusFlags.isDeviceCharging());
    }
}

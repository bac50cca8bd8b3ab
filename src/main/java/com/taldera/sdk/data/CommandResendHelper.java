package com.taldera.sdk.data;

import android.annotation.SuppressLint;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.BroadcastUtils;

/**
 * Determines whether a {@link GTCommand} should be resent or not, and resends
 * the command accordingly
 */
final class CommandResendHelper
{
    // This will be the type of device that we are currently connected to
    private static GTDeviceType deviceType;

    /**
     * @param gtCommand The command to resend
     */
    @SuppressLint("DefaultLocale")
    static void resendMessage(GTCommand gtCommand)
    {
        // Non-mesh commands are ignored.
        if (gtCommand instanceof MeshCommand)
        {
            // Returning the message count, since we are going to be sending this extra message
            BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(), "refund-message-count");

            MeshCommand command = (MeshCommand) gtCommand;

            // Advance to the next hop count for the message we send
            command.nextHop();

            // nextHop must run before this point, so the log and the resend both use the advanced
            // count. !hasMoreHops() marks the resend as the last attempt once the table is used
            // up.
            Logger.d("RESENDING MESSAGE WITH %d HOP COUNT", command.getCurrentHopCount());

            // Resend this message
            GTCommandCenter.getInstance().sendMessageInternal(
                    command.getRawData(),
                    command.getTargetGid(),
                    command.getSendResponseListener(),
                    command.getErrorListener(),
                    command.isEncryptionRequested(),
                    command.getCurrentHopCount(),
                    !command.hasMoreHops(),
                    command.getResendId(),
                    command.isPliMessage()
            );
        }
    }

    /**
     * Simply set the device type
     *
     * @param gtDeviceType The type of the connected device
     */
    static void setDeviceType(GTDeviceType gtDeviceType)
    {
        // Until this is called, deviceType is null. Null is not V1, so mesh resends and response
        // waits are allowed.
        deviceType = gtDeviceType;
    }

    /**
     * Checks to see if a {@link GTCommand} should be resent or not based on
     * the {@link GTResponse.GTCommandResponseCode} received
     *
     * @param gtCommand              The command that is 'awaiting response'
     * @param gtCommandResponseCode The response code received for the command
     * @return <code>true</code> if the message should be resent; <code>false</code> if should not
     */
    static boolean shouldResend(GTCommand gtCommand, GTResponse.GTCommandResponseCode gtCommandResponseCode)
    {
        // Only resend mesh based messages
        boolean isMessageMeshBased = gtCommand instanceof MeshCommand;
        // A mesh command with no hops left is never resent, whatever the response code.
        if (isMessageMeshBased)
        {
            MeshCommand command = (MeshCommand) gtCommand;

            // If no more mesh hops, do not resend
            if (!command.hasMoreHops())
            {
                return false;
            }
        }

        // Resend only when: mesh, not connected to V1, one-to-one, and the response is not
        // POSITIVE. The cast is reached only when isMessageMeshBased is true, because &&
        // short-circuits.
        return isMessageMeshBased
                && deviceType != GTDeviceType.V1
                && ((MeshCommand) gtCommand).isOneToOne()
                && gtCommandResponseCode != GTResponse.GTCommandResponseCode.POSITIVE;
    }

}

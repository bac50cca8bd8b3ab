package com.taldera.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.taldera.sdk.logs.Logger;

/**
 * This class allows us to easily register/unregister receivers and send broadcasts.
 */

public final class BroadcastUtils
{
    private BroadcastUtils()
    {

    }

    /**
     * Register a specific Broadcast receiver from a certain action with the LocalBroadcastManager.
     *
     * @param context       The context from which the receiver is launched.
     * @param receiver      The receiver.
     * @param actionTypeKey The type of action for the receiver.
     */
    public static void registerForLocalBroadcast(Context context, BroadcastReceiver receiver, String actionTypeKey)
    {
        try
        {
            // LocalBroadcastManager only delivers intents sent inside this app process. A failure
            // here is logged, not thrown.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(actionTypeKey));
        }
        catch (Exception e)
        {
            Logger.w(e);
        }
    }

    /**
     * Unregister a specific Broadcast receiver from the LocalBroadcastManager.
     *
     * @param context  The context from which the receiver is launched.
     * @param receiver The receiver.
     */
    public static void unregisterForLocalBroadcast(Context context, BroadcastReceiver receiver)
    {
        try
        {
            // Errors are logged and swallowed, so callers never need to handle an exception from
            // unregistering.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            Logger.w(e);
        }
    }

    /**
     * Sends an implicit intent broadcast. Broadcasters register receivers for given intents and
     * listen for those intents being broadcasted.
     *
     * @param context The context this intent is coming from.
     * @param intent  The intent to send.
     */
    public static void sendLocalBroadcast(Context context, Intent intent)
    {
        // Unlike register and unregister, this method does not catch exceptions.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends an implicit intent broadcast. Broadcasters register receivers for given intents and
     * listen for those intents being broadcasted.
     *
     * @param context   The context this intent is coming from.
     * @param actionKey The action key on which to launch the receiver.
     */
    public static void sendLocalBroadcast(Context context, String actionKey)
    {
        // The Intent carries only the action, so receivers get no extras.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(actionKey));
    }
}

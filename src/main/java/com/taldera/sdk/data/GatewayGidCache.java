/*
 * Keeps the list of gateway gids in the file gateway_gids.json as Base64 text of AES-encrypted
 * JSON, and does all reading and writing on one background HandlerThread. Saving copies the list,
 * then posts a task that serializes it through GatewayGidJson, encrypts it and writes it; loading
 * posts a task that reads, decrypts and parses the file and hands the result to a listener. Both
 * kinds of task go to the same looper, so they run one at a time in the order they were posted,
 * and a load posted after a save sees that save's data.
 */
package com.taldera.sdk.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.FileUtils;
import com.taldera.sdk.utils.aes.Aes128EncryptionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cache for Gateway gids. Gateway gids are asynchronously and persistently stored.
 */
final class GatewayGidCache
{
    /**
     * Worker thread for background work.
     */
    private static final Handler workerHandler;

    static
    {
        // Setup a thread for Gateway gid tasks in the background
        HandlerThread worker = new HandlerThread("GatewayGidCache Thread");
        // The worker is started once, when the class is first used, and is never stopped.
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    /**
     * Interface for listening to Gateway gids when they're loaded.
     */
    interface GatewayGidListener
    {
        void onGatewayGidsLoaded(List<GatewayGidData> gatewayGids);
    }

    /**
     * Asynchronously load Gateway gids and then notify the provided GatewayGidListener.
     */
    static void loadGidsAsync(final GatewayGidListener listener)
    {
        workerHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<GatewayGidData>gatewayGids = decodeGatewayGids(FileUtils.loadFileSynchronously(TaldeRa.getContext(),
                        "gateway_gids.json",
                        false));
                // The listener runs on the worker thread, not on the caller's thread, and gets an
                // empty list when nothing usable could be decoded.
                listener.onGatewayGidsLoaded(gatewayGids);
            }
        });
    }

    static void saveGidsAsync(final List<GatewayGidData> gatewayGids)
    {
        // explicitly clone the list containing the mutable Gateway gid data.
        List<GatewayGidData> listCopy = new ArrayList<>();
        for (GatewayGidData data : gatewayGids)
        {
            // Each entry is rebuilt from the caller's entry, so the posted task works on its own
            // list even if the caller's list changes later.
            listCopy.add(new GatewayGidData(data));
        }
        workerHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Context applicationContext = TaldeRa.getContext();

                if (!FileUtils.writeToFileSynchronously(applicationContext,
                        "gateway_gids.json",
                        Base64.encodeToString(Aes128EncryptionUtils.encryptData(applicationContext,
                                GatewayGidJson.toJsonArray(listCopy).toString().getBytes()),
                                Base64.DEFAULT)))
                {
                    // A failed write is only logged and is not retried.
                    Logger.w("Error saving Gateway gids to disk");
                }
            }
        });
    }

    private static List<GatewayGidData> decodeGatewayGids(String encoded)
    {
        List<GatewayGidData> gatewayGids = new ArrayList<>();
        if (encoded != null && !encoded.equals(""))
        {
            try
            {
                byte[] decrypted = Aes128EncryptionUtils.decryptData(TaldeRa.getContext(),
                        Base64.decode(encoded, Base64.DEFAULT));
                if (decrypted == null)
                {
                    Logger.w("Decrypted Data for Gateway gids was null");
                }
                else
                {
                    String decryptedString = new String(decrypted);

                    JSONArray jsonArray = new JSONArray(decryptedString);
                    // A JSON error leaves the empty list in place, and the parser drops entries
                    // that lack either gid.
                    gatewayGids = GatewayGidJson.parseGatewayGids(jsonArray);
                }
            }
            catch (JSONException e)
            {
                Logger.w(e);
            }
        }
        return gatewayGids;
    }
}

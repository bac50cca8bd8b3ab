/*
 * Persists the list of broadcast encryption keys to an app file. The keys are stored as JSON from
 * BroadcastKeyJson, encrypted with the SDK's AES helper and Base64-encoded. Loads and saves are
 * both posted to one background HandlerThread, so they run one at a time in posting order. A load
 * delivers its result through BroadcastKeysListener on that background thread, not on the caller's
 * thread.
 */
package com.taldera.sdk.data.encryption;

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

final class BroadcastKeyStore {

    /**
     * This handler is bound to the looper of the thread started in the static block, and every
     * disk task goes through it.
     */
    private static final Handler handler;

    static {
        HandlerThread thread = new HandlerThread("BroadcastEncryptionKeysCache Thread");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    interface BroadcastKeysListener {
        void onKeysLoaded(List<BroadcastEncryptionKey> keys);
    }

    static void loadBroadcastKeys(final BroadcastKeysListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String encodedKeys = FileUtils.loadFileSynchronously(TaldeRa.getContext(), "broadcast_keys.json", false);
                List<BroadcastEncryptionKey> keys = parseStoredKeys(encodedKeys);
                listener.onKeysLoaded(keys);
            }
        });
    }

    static void saveBroadcastKeys(final List<BroadcastEncryptionKey> keys) {
        // The list is snapshotted on the caller's thread before posting, so adding or removing
        // entries afterwards does not change what gets written.
        final List<BroadcastEncryptionKey> copyKeys = new ArrayList<>();
        for (BroadcastEncryptionKey key : keys) {
            copyKeys.add(new BroadcastEncryptionKey(key));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Context context = TaldeRa.getContext();
                // The steps are: keys, then JSON array text, then bytes, then AES encryption, then
                // Base64 text. parseStoredKeys reverses these steps in the opposite order.
                byte[] encryptedData = Aes128EncryptionUtils.encryptData(context, BroadcastKeyJson.toJSONArray(copyKeys).toString().getBytes());

                final boolean saved = FileUtils.writeToFileSynchronously(context, "broadcast_keys.json",
                        Base64.encodeToString(encryptedData, Base64.DEFAULT));
                if (!saved) {
                    Logger.w("Error saving broadcast encryption keys to disk");
                }
            }
        });
    }

    private static List<BroadcastEncryptionKey> parseStoredKeys(String encodedKeys) {
        List<BroadcastEncryptionKey> keys = new ArrayList<>();
        // A null or empty string yields an empty list instead of an error.
        if ((encodedKeys == null) || (encodedKeys.equals(""))) {
            return keys;
        }

        try {
            byte[] keysData = Base64.decode(encodedKeys, Base64.DEFAULT);
            byte[] decryptedData = Aes128EncryptionUtils.decryptData(TaldeRa.getContext(), keysData);
            if (decryptedData == null) {
                Logger.w("Decrypted Data for Broadcast Keys was null");
            } else {
                String stringJsonArray = new String(decryptedData);
                JSONArray jsonArray = new JSONArray(stringJsonArray);
                keys.addAll(BroadcastKeyJson.parseKeys(jsonArray));
            }
        } catch (JSONException e) {
            Logger.w(e);
        }

        return keys;
    }
}

/*
 * Keeps a singleton in-memory map from group id to PublicKeyEntry and mirrors every change to
 * public_keys.json as encrypted, Base64-encoded JSON. Every mutating method ends in save, which
 * writes the whole map asynchronously. loadPublicKeyData reads the file back and merges its
 * entries into the map before calling the listener. Until that callback fires, lookups see only
 * entries added in memory since startup.
 */
package com.taldera.sdk.data.encryption;

import android.content.Context;
import android.util.Base64;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.FileUtils;
import com.taldera.sdk.utils.aes.Aes128EncryptionUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicKeyManager {




    /**
     * Keys are Long.toString(groupId); for example, group 42 is stored under "42". The same
     * strings become the field names in the saved JSON.
     */
    private final Map<String, PublicKeyEntry> entries;




    /**
     * The holder class delays creating the singleton until getInstance first touches it, and JVM
     * class initialization makes that creation happen exactly once.
     */
    private static class PublicKeyManagerHolder {
        private final static PublicKeyManager instance = new PublicKeyManager();
    }




    private PublicKeyManager() {
        entries = new HashMap<>();
    }




    private JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();

        for (Map.Entry<String, PublicKeyEntry> entry : entries.entrySet()) {
            object.put(entry.getKey(), entry.getValue().toJSONObject());
        }

        return object;
    }





    public static PublicKeyManager getInstance() {
        return PublicKeyManagerHolder.instance;
    }





    /**
     * Called when this device's key pair is replaced. Every entry loses its has-my-key flag, and
     * the whole map is saved once at the end.
     */
    void clearUserHasKeyFlags(Context context) {
        for (Map.Entry<String, PublicKeyEntry> entry : entries.entrySet()) {
            PublicKeyEntry publicKeyEntry = entry.getValue();
            publicKeyEntry.userHasMyPublicKey = false;
        }
        save(context);
    }




    /**
     * This overload keeps the existing flag. A new group starts with false, and a known group
     * keeps its flag, so updating only the key bytes does not reset it.
     */
    public void addPublicKey(Context context, long groupId, byte[] key) {
        String id = Long.toString(groupId);

        PublicKeyEntry entry = entries.get(id);
        boolean userHasKey = (entry != null) && entry.userHasMyPublicKey;
        addPublicKey(context, groupId, key, userHasKey);
    }




    public void addPublicKey(Context context, long groupId, byte[] key, boolean hasUserIncludedMine) {
        String id = Long.toString(groupId);

        PublicKeyEntry currentKey = entries.get(id);
        // Existing entries are changed in place, so a PublicKeyEntry previously returned by
        // getPublicKeyEntry sees the new values.
        if (currentKey == null) {
            entries.put(id, new PublicKeyEntry(key, hasUserIncludedMine));
        } else {
            currentKey.publicKey = key;
            currentKey.userHasMyPublicKey = hasUserIncludedMine;
        }
        save(context);
    }




    private void save(final Context context) {
        try {
            // Serializes the whole map each time. If a JSONException occurs, it is logged and
            // nothing is written.
            String jsonString = toJSON().toString();
            byte[] encryptedData = Aes128EncryptionUtils.encryptData(context, jsonString.getBytes());
            FileUtils.writeToFile(context, "public_keys.json", Base64.encodeToString(encryptedData, Base64.DEFAULT), new FileUtils.WriteToFileListener() {
                @Override
                public void didWriteToDisk(boolean successfullyWrittenToDisk) {
                    Logger.v("Saved to Disk: %s", successfullyWrittenToDisk);
                }
            });
        } catch (JSONException e) {
            Logger.w(e);
        }
    }




    public PublicKeyEntry getPublicKeyEntry(long groupId) {
        return entries.get(Long.toString(groupId));
    }




    public boolean hasDifferentExistingPublicKey(long groupId, byte[] publicKey) {
        PublicKeyEntry publicKeyEntry = getPublicKeyEntry(groupId);
        if (publicKeyEntry != null) {
            // Returns true only when an entry exists and its key bytes differ. With no stored
            // entry there is nothing to conflict with, so the result is false.
            return !ByteUtils.containsSameData(publicKeyEntry.publicKey, publicKey);
        }

        return false;
    }





    public void loadPublicKeyData(final Context context, final FileListener listener) {
        FileUtils.loadFile(context, "public_keys.json", new FileUtils.LoadFromFileListener() {
            @Override
            public void didLoadFileData(String data) {

                //Check that the data is non-null and non empty
                if ((data != null) && (!data.equals(""))) {
                    try {
                        byte[] encryptedData = Base64.decode(data, Base64.DEFAULT);
                        byte[] decryptedData = Aes128EncryptionUtils.decryptData(context, encryptedData);
                        if (decryptedData == null) {
                            Logger.w("Decrypted Data for Public Key was null");
                        } else {
                            String jsonString = new String(decryptedData);
                            JSONObject object = new JSONObject(jsonString);
                            Iterator<String> iterator = object.keys();
                            // Loaded entries overwrite in-memory entries with the same id, and ids
                            // present only in memory are kept.
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                // getJSONObject throws on a non-object value, which ends the loop.
                                // Entries already put stay in the map.
                                JSONObject entryObject = object.getJSONObject(key);
                                PublicKeyEntry entry = new PublicKeyEntry(entryObject);
                                entries.put(key, entry);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.w(e);
                    }
                }

                // Call the FileListener callback
                listener.didLoadData();
            }
        });
    }



    /**
     * Changes only the flag by re-adding the same key bytes, which also triggers a save. A group
     * with no entry is ignored and nothing is saved.
     */
    public void setPublicKeyState(Context context, long groupId, boolean state) {
        String id = Long.toString(groupId);
        PublicKeyEntry entry = entries.get(id);
        if (entry != null) {
            addPublicKey(context, groupId, entry.publicKey, state);
        }
    }
}

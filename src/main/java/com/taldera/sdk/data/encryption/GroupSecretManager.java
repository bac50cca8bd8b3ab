package com.taldera.sdk.data.encryption;

import android.content.Context;
import android.util.Base64;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.FileUtils;
import com.taldera.sdk.utils.aes.Aes128EncryptionUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A secret Manager to aid in encryption and decryption.
 */
public final class GroupSecretManager {

    /**
     * Keys are Long.toString(groupId) and values are hex-encoded secrets. The whole map is what
     * gets written to and read from group_keys.json.
     */
    private Map<String, String> groupSecrets;

    private final static SecureRandom random = new SecureRandom();

    /**
     * A static holder for the singleton instance
     */

    private static class GroupSecretManagerHolder {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation creates exactly one instance.
         */
        private final static GroupSecretManager instance = new GroupSecretManager();
    }

    private GroupSecretManager() {
        groupSecrets = new HashMap<>();
    }

    /**
     * Returns the singleton instance of this group manager
     *
     * @return The singleton instance
     */
    public static GroupSecretManager getInstance() {
        return GroupSecretManagerHolder.instance;
    }

    /**
     * Converts the groupSecrets hashmap to a Json Object
     *
     * @return The Json Object that represents the group secrets
     * @throws JSONException
     */
    private JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();

        for (Map.Entry<String, String> entry : groupSecrets.entrySet()) {
            object.put(entry.getKey(), entry.getValue());
        }

        return object;
    }

    /**
     * Saves the group secrets using the {@link FileUtils} asynchronously
     *
     * @param context The context
     */
    private void save(final Context context) {
        // The whole map is rewritten on every save. The write finishes asynchronously and its
        // result is only logged. A JSONException means nothing is written.
        try {
            String jsonString = toJSON().toString();
            byte[] encryptedData = Aes128EncryptionUtils.encryptData(context, jsonString.getBytes());
            FileUtils.writeToFile(context, "group_keys.json", Base64.encodeToString(encryptedData, Base64.DEFAULT), new FileUtils.WriteToFileListener() {
                @Override
                public void didWriteToDisk(boolean successfullyWrittenToDisk) {
                    Logger.v("Saved to Disk: %s", successfullyWrittenToDisk);
                }
            });
        } catch (JSONException e) {
            Logger.w(e);
        }
    }

    /**
     * Generates a secure random 256 bit secret
     *
     * @return the secret bytes
     */
    private static byte[] generateSecret() {
        // 32 bytes is 256 bits.
        byte[] out = new byte[32];
        random.nextBytes(out);
        return out;
    }

    /**
     * Clears all of the stored group secrets and saves the empty set. This cannot be undone.
     *
     * @param context The context
     */
    public void clearGroupSecrets(Context context) {
        // The map is replaced rather than cleared, then persisted as an empty JSON object.
        groupSecrets = new HashMap<>();
        save(context);
    }

    /**
     * Creates and Saves a random secret to storage for a given group id. This will replace any
     * existing random secret for a given group. The secret will be persisted to an encrypted file.
     *
     * @param context The context
     * @param groupId The group's id
     * @return The generated key
     */
    public byte[] createAndSaveSecretForGroup(Context context, long groupId) {
        // Any existing secret for this group is overwritten.
        byte[] secret = generateSecret();
        saveSecretForGroup(context, groupId, secret);
        Logger.d("CREATED GROUP SECRET");
        return secret;
    }

    /**
     * Delete a secret for a group
     *
     * @param context The application context
     * @param groupId The groupId
     */
    public void deleteGroupSecret(Context context, long groupId) {
        String id = Long.toString(groupId);
        // Removing an unknown id changes nothing but still rewrites the file.
        groupSecrets.remove(id);
        save(context);
    }

    /**
     * Returns the secret for a given group id.
     *
     * @param groupId The passed in group's id
     * @return The secret for the group, returns null if none exists
     */
    public byte[] getSecretForGroup(long groupId) {
        String id = Long.toString(groupId);
        String secret = groupSecrets.get(id);
        if (secret != null) {
            return ByteUtils.hexStringToByteArray(secret);
        }

        // No secret exists.
        return null;
    }

    /**
     * Load group secret data using the {@link FileUtils}
     * and calls an {@link FileListener} after it finishes loading
     *
     * @param context  The current context
     * @param listener The file listener
     */
    public void loadSecretData(final Context context, final FileListener listener) {
        // File entries are merged into the map, and an id present in both takes the file's value.
        // The listener is called in every case, including an empty file, a null decryption, or bad
        // JSON. If the JSON fails partway, ids read before the failure stay in the map.
        FileUtils.loadFile(context, "group_keys.json", new FileUtils.LoadFromFileListener() {
            @Override
            public void didLoadFileData(String data) {

                //Check that the data is non-null and non empty
                if ((data != null) && (!data.equals(""))) {
                    try {
                        byte[] encryptedData = Base64.decode(data, Base64.DEFAULT);
                        byte[] decryptedData = Aes128EncryptionUtils.decryptData(context, encryptedData);
                        if (decryptedData != null) {
                            String jsonString = new String(decryptedData);
                            JSONObject object = new JSONObject(jsonString);
                            Iterator<String> iterator = object.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                String secretKeyData = object.getString(key);
                                groupSecrets.put(key, secretKeyData);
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
     * Saves an existing secret
     *
     * @param context The application context
     * @param groupId The group id
     * @param secret  The secret to persist
     */
    public void saveSecretForGroup(Context context, long groupId, byte[] secret) {
        // The id must be built the same way as in getSecretForGroup, or lookups will miss it.
        String id = Long.toString(groupId);
        String keyString = ByteUtils.bytesToHexString(secret);
        groupSecrets.put(id, keyString);
        save(context);
    }
}

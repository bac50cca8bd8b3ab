/*
 * Converts broadcast encryption keys to and from a JSON array of objects. Each object holds a NAME
 * string and DATA, which is the key bytes as a hex string. parseKeys and toJSONArray are inverse
 * directions. Parsing drops an entry that cannot be read rather than failing the whole array.
 */
package com.taldera.sdk.data.encryption;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BroadcastKeyJson {

    private static BroadcastEncryptionKey parseKey(JSONObject jsonObject) {
        String name = jsonObject.optString("NAME");
        String hexData = jsonObject.optString("DATA");
        if ((name != null) && (hexData != null)) {
            byte[] data = ByteUtils.hexStringToByteArray(hexData);
            return new BroadcastEncryptionKey(name, data);
        }
        return null;
    }

    static List<BroadcastEncryptionKey> parseKeys(JSONArray jsonArray) {
        List<BroadcastEncryptionKey> keys = new ArrayList<>();
        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            try {
                // getJSONObject throws if element i is not an object. The catch logs it and moves
                // on to the next index, so one bad element loses only that key.
                JSONObject keyObject = jsonArray.getJSONObject(i);
                BroadcastEncryptionKey key = parseKey(keyObject);
                if (key != null) {
                    keys.add(key);
                }
            } catch (JSONException e) {
                Logger.w(e);
            }
        }

        return keys;
    }

    static JSONArray toJSONArray(List<BroadcastEncryptionKey> keys) {
        JSONArray retVal = new JSONArray();

        for (BroadcastEncryptionKey key : keys) {
            JSONObject serializedKey = toJSON(key);
            retVal.put(serializedKey);
        }

        return retVal;
    }

    /**
     * If put throws, the partly filled object is still returned and added to the array.
     */
    private static JSONObject toJSON(BroadcastEncryptionKey key) {
        JSONObject retVal = new JSONObject();
        try {
            retVal.put("NAME", key.getName());
            String dataHexString = ByteUtils.bytesToHexString(key.getData());
            retVal.put("DATA", dataHexString);
        } catch (JSONException e) {
            Logger.w(e);
        }

        return retVal;
    }
}

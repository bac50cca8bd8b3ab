/*
 * Holds one group's stored public key and a flag saying whether that party already has this
 * device's public key. It converts to and from a JSON object with the fields kPublicKey (hex) and
 * kUserHasMyPublicKey. PublicKeyManager stores these objects and serializes them through
 * toJSONObject.
 */
package com.taldera.sdk.data.encryption;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PublicKeyEntry {


    public byte[] publicKey;
    public boolean userHasMyPublicKey;



    PublicKeyEntry(JSONObject jsonObject) {
        if (jsonObject != null) {
            String keyHexString = jsonObject.optString("kPublicKey", null);
            // A missing kUserHasMyPublicKey reads as false, and a missing kPublicKey leaves
            // publicKey null.
            userHasMyPublicKey = jsonObject.optBoolean("kUserHasMyPublicKey");
            if (keyHexString != null) {
                publicKey = ByteUtils.hexStringToByteArray(keyHexString);
            }
        }
    }

    PublicKeyEntry(byte[] publicKey, boolean userHasMyPublicKey) {
        this.publicKey = publicKey;
        this.userHasMyPublicKey = userHasMyPublicKey;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kPublicKey", ByteUtils.bytesToHexString(publicKey));
            jsonObject.put("kUserHasMyPublicKey", userHasMyPublicKey);
        } catch (JSONException e) {
            Logger.w(e);
        }
        return jsonObject;
    }
}

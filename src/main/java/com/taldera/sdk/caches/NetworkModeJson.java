/*
 * Converts the six boolean flags of a NetworkMode to and from a JSONObject under fixed key names,
 * the form NetworkModeCache stores in shared preferences; both directions must use the same keys
 * for a saved mode to load back.
 */
package com.taldera.sdk.caches;

import com.taldera.sdk.data.NetworkMode;
import com.taldera.sdk.logs.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class NetworkModeJson {

    static NetworkMode fromJson(JSONObject jsonObject) {
        NetworkMode networkMode = new NetworkMode();

        // Each missing key falls back to its own default: meshing, transmitting, private and
        // emergency flooding true, shout and group flooding false.
        networkMode.isMeshing = jsonObject.optBoolean("IS_MESHING", true);
        networkMode.isTransmitting = jsonObject.optBoolean("IS_TRANSMITTING", true);
        networkMode.isFloodingShout = jsonObject.optBoolean("IS_FLOODING_SHOUT", false);
        networkMode.isFloodingGroup = jsonObject.optBoolean("IS_FLOODING_GROUP", false);
        networkMode.isFloodingPrivate = jsonObject.optBoolean("IS_FLOODING_PRIVATE", true);
        networkMode.isFloodingEmergency = jsonObject.optBoolean("IS_FLOODING_EMERGENCY", true);
        return networkMode;
    }

    static JSONObject toJson(NetworkMode networkMode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IS_MESHING", networkMode.isMeshing);
            jsonObject.put("IS_TRANSMITTING", networkMode.isTransmitting);
            jsonObject.put("IS_FLOODING_SHOUT", networkMode.isFloodingShout);
            jsonObject.put("IS_FLOODING_GROUP", networkMode.isFloodingGroup);
            jsonObject.put("IS_FLOODING_PRIVATE", networkMode.isFloodingPrivate);
            jsonObject.put("IS_FLOODING_EMERGENCY", networkMode.isFloodingEmergency);
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            Logger.e(e);
        }
        return jsonObject;
    }
}

/*
 * Converts a User to and from the JSON object stored by UserDataStore. toJson writes every key
 * that fromJson reads, leaving out lastConnectedTime when it is null, so a saved user reads back
 * with the same fields. Both directions catch and log errors and return whatever they had built so
 * far.
 */
package com.taldera.sdk.data.user;

import android.location.Location;

import com.taldera.sdk.logs.Logger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserJson {
    static User fromJson(JSONObject jsonObject) {
        User user = new User();
        // A null object yields a blank user with gid 0, which UserDataStore.hasValidUser rejects.
        if (jsonObject != null) {
            try {
                // gid, name, latitude, longitude and kGroupGIDs are required; a missing one
                // throws, the catch logs it, and the user keeps only the fields set before that
                // point.
                user.setGID(jsonObject.getLong("gid"));
                user.setName(jsonObject.getString("name"));
                user.updateLocation(
                        jsonObject.getDouble("latitude"),
                        jsonObject.getDouble("longitude"),
                        (float) jsonObject.optDouble("locationAccuracy", 0),
                        jsonObject.optLong("locationTimestamp")
                );

                // Stored data may not have this key
                if (jsonObject.has("lastConnectedTime")) {
                    user.setLastConnectedTime(new Date(jsonObject.getLong("lastConnectedTime")));
                }

                final JSONArray groupsArray = jsonObject.getJSONArray("kGroupGIDs");
                for (int i = 0, len = groupsArray.length(); i < len; i++) {
                    // Adding through addGroupGID drops repeated entries, so a stored [5, 5] reads
                    // back as one gid.
                    user.addGroupGID(groupsArray.getLong(i));
                }

                if (jsonObject.has("kMulticastGroupGIDs")) {
                    final JSONArray multicastGroupsArray = jsonObject.getJSONArray("kMulticastGroupGIDs");
                    for (int i = 0, len = multicastGroupsArray.length(); i < len; i++) {
                        user.addMulticastGroupGID(multicastGroupsArray.getLong(i));
                    }
                }
            } catch (Exception e) {
                Logger.w(e);
            }
        }
        return user;
    }

    static JSONObject toJson(User user) {
        final JSONObject json = new JSONObject();
        try {
            json.put("gid", user.getGID());
            json.put("name", user.getName());

            final Location loc = user.getLastLocation();
            // org.json throws on NaN or infinite doubles, which skips every key after this one,
            // including kGroupGIDs, so fromJson would later stop at that missing key.
            json.put("latitude", loc.getLatitude());
            json.put("longitude", loc.getLongitude());
            // Accuracy is a float and is read back through optDouble and a cast, defaulting to 0
            // when the key is absent.
            json.put("locationAccuracy", loc.getAccuracy());
            json.put("locationTimestamp", loc.getTime());

            final Date lastConnectedTime = user.getLastConnectedTime();
            if (lastConnectedTime != null) {
                json.put("lastConnectedTime", lastConnectedTime.getTime());
            }

            final JSONArray groupsArray = new JSONArray();
            for (final Long gid : user.getGroupGIDs()) {
                groupsArray.put(gid);
            }
            json.put("kGroupGIDs", groupsArray);

            final JSONArray multicastGroupsArray = new JSONArray();
            for (final Long gid : user.getMulticastGroupGIDs()) {
                multicastGroupsArray.put(gid);
            }
            json.put("kMulticastGroupGIDs", multicastGroupsArray);
        } catch (Exception e) {
            Logger.w(e);
        }
        return json;
    }
}

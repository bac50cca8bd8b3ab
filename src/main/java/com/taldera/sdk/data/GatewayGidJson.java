package com.taldera.sdk.data;

import com.taldera.sdk.logs.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of methods for converting a {@link GatewayGidData} object into a {@link JSONObject}
 * and back again.
 */
final class GatewayGidJson
{
    // Gateway gid JSON key constants
    private static final String ORIGIN_GID = "ORIGIN_GID";
    /**
     * These keys are the field names in the saved file. Renaming them makes old entries read as 0
     * and get dropped on load.
     */
    private static final String REMOTE_GID = "REMOTE_GID";
    private static final String DESCRIPTION = "DESCRIPTION";

    /**
     * Parse a {@link GatewayGidData} from a {@link JSONObject}
     *
     * @param jsonObject to parse
     * @return a {@link GatewayGidData} or null if parsing failed
     */
    private static GatewayGidData parseGatewayGid(JSONObject jsonObject)
    {
        // optLong gives 0 for a missing or non-numeric key, so 0 counts as absent. optString gives
        // "" when the key is missing.
        long originGid = jsonObject.optLong(ORIGIN_GID);
        long remoteGid = jsonObject.optLong(REMOTE_GID);
        String description = jsonObject.optString(DESCRIPTION);
        // An entry is kept only when both gids are non-zero.
        if (originGid != 0 && remoteGid != 0)
        {
            return new GatewayGidData(originGid, remoteGid, description);
        }
        return null;
    }

    /**
     * Parse a {@link List<GatewayGidData>} from a {@link JSONArray}
     *
     * @param jsonArray to parse
     * @return a {@link List<GatewayGidData>}
     */
    static List<GatewayGidData> parseGatewayGids(JSONArray jsonArray)
    {
        List<GatewayGidData> gatewayGids = new ArrayList<GatewayGidData>();
        int numEntries = jsonArray.length();
        for (int i = 0; i < numEntries; i++)
        {
            try
            {
                // getJSONObject throws for a non-object element. The catch is per entry, so one
                // bad element does not discard the others.
                GatewayGidData gatewayGid = parseGatewayGid(jsonArray.getJSONObject(i));
                if (gatewayGid != null)
                {
                    gatewayGids.add(gatewayGid);
                }
            }
            catch (JSONException e)
            {
                Logger.w(e);
            }
        }
        return gatewayGids;
    }

    /**
     * Convert a {@link List<GatewayGidData>} into a {@link JSONArray}
     *
     * @param gatewayGids to convert
     * @return a {@link JSONArray}
     */
    static JSONArray toJsonArray(List<GatewayGidData> gatewayGids)
    {
        JSONArray gidsJsonArray = new JSONArray();
        for (GatewayGidData entry : gatewayGids)
        {
            gidsJsonArray.put(toJsonObject(entry));
        }
        return gidsJsonArray;
    }

    /**
     * Convert a {@link GatewayGidData} into a {@link JSONObject}
     *
     * @param gatewayGid to convert
     * @return a {@link JSONObject}
     */
    private static JSONObject toJsonObject(GatewayGidData gatewayGid)
    {
        // A null description is not stored, because JSONObject.put with null removes the key; it
        // reads back as "". A put failure is logged and the partly filled object is still
        // returned.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put(ORIGIN_GID, gatewayGid.getOriginGid());
            jsonObject.put(REMOTE_GID, gatewayGid.getRemoteGid());
            jsonObject.put(DESCRIPTION, gatewayGid.getDescription());
        }
        catch (JSONException e)
        {
            Logger.w(e);
        }
        return jsonObject;
    }
}

package com.taldera.sdk.connection;

import android.net.Uri;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.networking.GetRequestAsyncTask;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the server to see if the given device is upgradeable
 */
final class UpgradeEligibilityChecker {


    interface EligibilityListener {
        /**
         * Called on success. 'eligible' is true if the device is eligible for an upgrade.
         */
        void onResult(boolean eligible);

        /**
         * Called when a failure has occurred.
         */
        void onError();
    }

    /**
     * Checks if the given device is eligible for a firmware upgrade.
     *
     * @param serialNumber serial number of the device
     * @param listener listener to report success or failure
     */
    static void checkUpgradeEligibility(final String serialNumber, final EligibilityListener listener) {
        // This checks whether a given user's device is upgradeable or not.
        final String deviceUpgradeableURLString = String.format(Locale.US, "%s%s?%s=%s",
                "https://portal.acmelink.example",
                "/api/device_upgrade",
                "serial_number", Uri.encode(serialNumber));

        // The serial number is URL-encoded above so reserved characters survive in the query
        // string.
        final GetRequestAsyncTask getRequestAsyncTask = new GetRequestAsyncTask(new GetRequestAsyncTask.GetRequestTaskListener() {
            @Override
            public void onResponseReceived(byte[] responseBytes, final int responseCode) {
                parseEligibilityResponse(responseCode, responseBytes, listener);
            }
        });
        getRequestAsyncTask.execute(deviceUpgradeableURLString);
    }

    /**
     * This is the method that parses out the response from the server for the upgrade eligibility call.
     *
     * @param responseCode  response code from server
     * @param responseBytes response bytes from server
     */
    static private void parseEligibilityResponse(final int responseCode, final byte[] responseBytes, final EligibilityListener listener) {
        boolean eligible = false;
        boolean ok = false;

        // With no body, onError is reported and nothing is parsed.
        if (responseBytes == null) {
            Logger.w("No response data");
        } else {
            try {
                final JSONObject response = new JSONObject(new String(responseBytes));

                // optBoolean gives false when the key is missing or not a boolean. Any parseable
                // JSON object counts as success whatever the response code, so a body without the
                // key reports not eligible.
                eligible = response.optBoolean("upgradeable");
                ok = true;
            } catch (final JSONException exception) {
                Logger.w(exception);
                Logger.w("Failure with response code: %d", responseCode);
            }
        }

        // Report either success or failure once we've parsed out the response
        if (ok) {
            // Exactly one of onResult or onError is called per request.
            listener.onResult(eligible);
        } else {
            listener.onError();
        }
    }
}

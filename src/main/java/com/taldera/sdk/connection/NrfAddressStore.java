/*
 * Stores the NRF device address as a string under "kNRFDeviceAddress" in the private
 * "com.taldera.sdk" preferences, through static package-level save, get and clear helpers. Each
 * call reopens the preferences through TaldeRa.getContext().
 * ConnectedAddressStore.clearConnectedAddress also calls the clear here, so dropping the connected
 * address drops this one as well.
 */
package com.taldera.sdk.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;

/**
 * Keeps the NRF device address under its own key in the same "com.taldera.sdk" preferences file as
 * ConnectedAddressStore.
 */
final class NrfAddressStore
{
    @SuppressLint("ApplySharedPref")
    /* package */ static void clearNrfAddress()
    {
        SharedPreferences preferences = TaldeRa.getContext().getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("kNRFDeviceAddress");
            // commit() returns only after the removal has been written to storage.
            editor.commit();
            Logger.d("Cleared NRF Device address");
        }
    }

    @SuppressLint("ApplySharedPref")
    /* package */ static void saveNrfAddress(String address)
    {
        SharedPreferences preferences = TaldeRa.getContext().getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("kNRFDeviceAddress", address);
            editor.commit();
        }
    }

    /* package */ static String getNrfAddress()
    {
        String nrfDeviceAddress = null;

        SharedPreferences preferences = TaldeRa.getContext().getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Null means no address was saved or it has been cleared.
            nrfDeviceAddress = preferences.getString("kNRFDeviceAddress", null);
        }

        return nrfDeviceAddress;
    }
}

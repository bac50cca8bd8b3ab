/*
 * Stores the connected device address as a string under "kConnectedTalderaAddress" in the private
 * "com.taldera.sdk" preferences. It offers static package-level save, get and clear helpers, and
 * each call reopens the preferences through TaldeRa.getContext(). Clearing also clears the NRF
 * address kept by NrfAddressStore in the same file, so the two are removed together, while saving
 * leaves the NRF address alone.
 */
package com.taldera.sdk.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.logs.Logger;

/**
 * Keeps the last connected address in the "com.taldera.sdk" preferences file, which
 * NrfAddressStore also uses.
 */
final class ConnectedAddressStore
{
    @SuppressLint("ApplySharedPref")
    /* package */ static void clearConnectedAddress()
    {
        SharedPreferences preferences = TaldeRa.getContext().getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("kConnectedTalderaAddress");
            // commit() writes synchronously, so this key is already removed from storage before
            // clearNrfAddress runs.
            editor.commit();
            Logger.i("CLEARED TALDERA ADDRESS");
        }

        NrfAddressStore.clearNrfAddress();
    }

    @SuppressLint("ApplySharedPref")
    /* package */ static void saveConnectedAddress(String address)
    {
        SharedPreferences preferences = TaldeRa.getContext().getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("kConnectedTalderaAddress", address);
            editor.commit();
        }
    }

    /* package */ static String getConnectedAddress()
    {
        String address = null;

        SharedPreferences preferences = TaldeRa.getContext().getSharedPreferences("com.taldera.sdk", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Returns null when nothing was saved yet or after a clear.
            address = preferences.getString("kConnectedTalderaAddress", null);
        }

        return address;
    }
}

package com.taldera.sdk.utils;

import android.util.Base64;

/**
 * This class provides helpers for Base64 encoding and decoding of strings.
 */

public final class Base64Utils
{
    private Base64Utils()
    {

    }

    public static String base64DecodeString(String data)
    {
        return new String(Base64.decode(data, Base64.DEFAULT));
    }

    public static String base64EncodeString(String data)
    {
        // With DEFAULT the encoder wraps long output and ends it with a newline.
        return new String(Base64.encode(data.getBytes(), Base64.DEFAULT));
    }
}

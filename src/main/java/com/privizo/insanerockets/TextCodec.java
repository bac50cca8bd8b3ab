package com.privizo.insanerockets;

import android.util.Base64;

/** The page's encoding of binary telemetry data as text: Base64. */
public class TextCodec {

    public static class Decoder {
        public static byte[] decode(String text) {
            return Base64.decode(text, Base64.DEFAULT);
        }
    }
}

/*
 * Small static helpers shared across the SDK: null-tolerant string equality, a main-thread check,
 * and extracting a message type from parsed TLV sections.
 */
package com.taldera.sdk.utils;

import android.os.Looper;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.logs.Logger;

import java.util.ArrayList;

public class Utils {
    public static final int BYTES_PER_MB = 1024 * 1024;

    /**
     * Two nulls compare equal; a null and a non-null compare unequal.
     */
    public static boolean compareStrings(String string1, String string2) {
        if (string1 == null) {
            return (string2 == null);
        } else {
            return string1.equals(string2);
        }
    }

    public static boolean isUIThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * Returns the value of the first type-1 section as a String, or null if there is none or the
     * list is empty; a section whose conversion throws is logged and the search continues.
     */
    public static String getMessageTypeFromTlvSections(ArrayList<TLVSection> tlvSections) {
        for (TLVSection section : tlvSections) {
            switch (section.getType()) {
                // TLV type 1 carries the message type
                case 1:
                    try {
                        return new String(section.getValue());
                    } catch (Exception e) {
                        Logger.w(e);
                    }
            };
        }
        return null;
    }

    private Utils() {
    }
}

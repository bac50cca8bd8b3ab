/*
 * Remembers the EncryptionInfoHeader registered under each resend id, in a singleton whose
 * SparseArray is guarded by synchronizing on the array itself. Each add also purges headers whose
 * timestamp is more than five minutes old. Purging runs only on add, so getHeader can still return
 * an old header until the next add.
 */
package com.taldera.sdk.data.encryption;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class ResendIdTracker {

    private static final ResendIdTracker instance = new ResendIdTracker();

    private final SparseArray<EncryptionInfoHeader> headers;



    private ResendIdTracker() {
        headers = new SparseArray<>();
    }




    /**
     * Ids are collected first and removed afterward, because removing inside the index loop would
     * shift positions and skip entries.
     */
    private void removeExpired() {
        synchronized(headers) {
            List<Integer> expiredIds = new ArrayList<>();
            for (int i = 0; i < headers.size(); ++i) {
                int id = headers.keyAt(i);
                EncryptionInfoHeader header = headers.get(id);
                // Headers expire five minutes after their timestamp
                if (header.getTimestampMillis() + 300000L < System.currentTimeMillis()) {
                    expiredIds.add(id);
                }
            }

            for (int expiredId : expiredIds) {
                headers.remove(expiredId);
            }
        }
    }




    public static ResendIdTracker getInstance() {
        return instance;
    }




    EncryptionInfoHeader getHeader(int resendId) {
        synchronized(headers) {
            return headers.get(resendId);
        }
    }




    public void addResendIdAndHeader(int resendId, EncryptionInfoHeader header) {
        synchronized(headers) {
            // A repeated resend id replaces its earlier header.
            headers.put(resendId, header);
        }
        removeExpired();
    }




    boolean containsResendId(int resendId) {
        synchronized(headers) {
            return headers.get(resendId) != null;
        }
    }
}

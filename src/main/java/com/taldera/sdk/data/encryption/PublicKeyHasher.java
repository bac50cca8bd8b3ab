/*
 * Builds three-byte hashes from a public key: an index byte followed by two adjacent key bytes
 * counted back from the end. A per-group counter in a static LongSparseArray advances the index on
 * each call, so successive hashes for a group walk backward through the key and then wrap to zero.
 * emptyHash and skipHash return fixed three-byte markers instead.
 */
package com.taldera.sdk.data.encryption;

import android.util.LongSparseArray;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PublicKeyHasher {

    private static final LongSparseArray<Integer> counters = new LongSparseArray<>();
    private static int emptyHashCounter = 0;




    private PublicKeyHasher() {
    }






    /**
     * Example: with a 49-byte key and start 3, indexFrom is 45, so the result is {3, key[44],
     * key[45]}. A start above length-2 falls back to 0, which takes the last two bytes.
     */
    private static byte[] buildHash(int start, byte[] publicKey) {
        int length = publicKey.length;

        // prevent array access errors if the start index is out of range
        if (start > (length - 2)) {
            start = 0;
        }

        int indexFrom = length - 1 - start;
        byte from = publicKey[indexFrom];
        byte to = publicKey[indexFrom - 1];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(EndianUtils.integerToBigEndianBytes(start, 1));
            byteArrayOutputStream.write(to);
            byteArrayOutputStream.write(from);
        } catch (IOException exception) {
            Logger.w(exception);
        }

        return byteArrayOutputStream.toByteArray();
    }






    private static byte[] hashWithCounter(long groupId, byte[] publicKey) {
        if (publicKey == null) {
            return emptyHash();
        }

        // A group seen for the first time starts at 0. The counter is stored after it is
        // incremented, so a 49-byte key cycles through indexes 0 to 47 before resetting to 0.
        int counter = counters.get(groupId, 0);

        // reset counter to zero if we reached the end of the key
        if (counter > (publicKey.length - 2)) {
            counter = 0;
        }
        byte[] hash = buildHash(counter, publicKey);
        counter++;
        counters.put(groupId, counter);
        return hash;
    }






    public static byte[] emptyHash() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);

        emptyHashCounter++;

        if (emptyHashCounter > 47) {
            emptyHashCounter = 0;
        }
        return byteArrayOutputStream.toByteArray();
    }





    public static byte[] hashPublicKey(long groupId, PublicKeyEntry entry) {
        // An empty hash is returned when there is no entry or the party lacks this device's key.
        // Only the other branch advances the group's counter.
        if (entry == null || (!entry.userHasMyPublicKey)) {
            return emptyHash();
        } else {
            return hashWithCounter(groupId, entry.publicKey);
        }
    }





    public static byte[] skipHash() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(EndianUtils.integerToBigEndianBytes(0xFF, 1));
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(0);
        } catch (IOException e) {
            Logger.w(e);
        }
        return byteArrayOutputStream.toByteArray();
    }
}

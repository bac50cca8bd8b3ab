/*
 * Holds a named broadcast key whose bytes are copied on construction and on every read, so no
 * caller can change the stored array; toString() shows only the name.
 */
package com.taldera.sdk.data.encryption;

final public class BroadcastEncryptionKey
{
    private final byte[] data;
    private final String name;

    /**
     * Used by BroadcastEncryptionKeyManager.getAllKeys to hand out copies.
     */
    BroadcastEncryptionKey(BroadcastEncryptionKey broadcastEncryptionKey)
    {
        this.name = broadcastEncryptionKey.name;
        this.data = broadcastEncryptionKey.data.clone();
    }

    public BroadcastEncryptionKey(String name, byte[] data)
    {
        this.name = name;
        this.data = data.clone();
    }

    public byte[] getData()
    {
        return data.clone();
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public String toString()
    {
        return String.format("Name: %s Data: %s", name, "<redacted>");
    }
}

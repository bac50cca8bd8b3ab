/*
 * Callback that BroadcastEncryptionKeyManager.loadKeys fires once loaded keys replace the list.
 */
package com.taldera.sdk.data.encryption;

public interface FileListener
{
    void didLoadData();
}

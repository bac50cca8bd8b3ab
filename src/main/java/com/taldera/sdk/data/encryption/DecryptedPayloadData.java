/*
 * Pairs a parsed encryption header with the payload bytes left after decryption and CRC removal.
 */
package com.taldera.sdk.data.encryption;

final public class DecryptedPayloadData
{
    public EncryptionInfoHeader encryptionInfoHeader;
    public byte[] plaintextPayloadData;

    DecryptedPayloadData(EncryptionInfoHeader header, byte[] payload)
    {
        encryptionInfoHeader = header;
        plaintextPayloadData = payload;
    }
}

/*
 * Carries an outgoing message's header together with the finished TLV bytes from
 * EncryptionDataHandler; the packet id hash and resend id come from the header.
 */
package com.taldera.sdk.data.encryption;

final public class EncryptionInfo
{
    private byte[] payload;
    private EncryptionInfoHeader header;

    EncryptionInfo(EncryptionInfoHeader header, byte[] payload)
    {
        this.header = header;
        this.payload = payload;
    }

    public String calculatePacketIdHash()
    {
        return this.header.calculatePacketIdHash();
    }

    public EncryptionInfoHeader getEncryptionInfoHeader()
    {
        return this.header;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public int getResendId()
    {
        return this.header.getResendId();
    }
}

/*
 * Message requesting a mesh public key, carrying the sender's key bytes in one TLV section after
 * the base sections. The section is written by buildTLVSections and read back by the TLV
 * constructor.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTMeshPublicKeyRequestMessageData extends GTBaseMessageData {
    protected byte[] publicKey;

    /**
     * Only the first TLV_TYPE_PUBLIC_KEY_DATA section is used, and publicKey stays null when none
     * is present.
     */
    public GTMeshPublicKeyRequestMessageData(ArrayList<TLVSection> tlvSections, GTMessageData messageData) throws GTDataMissingException {
        super(tlvSections, messageData);
        for (TLVSection section : tlvSections) {
            if (section.getType() == TLVTypes.TLV_TYPE_PUBLIC_KEY_DATA) {
                this.publicKey = section.getValue();
                break;
            }
        }
    }

    public GTMeshPublicKeyRequestMessageData(byte[] publicKey) throws GTDataMissingException {
        super();
        messageType = GTMessageDataType.kMessageTypeMeshPublicKeyRequest;
        // The array reference is stored as given, with no null or length check.
        this.publicKey = publicKey;
    }

    @Override
    protected ArrayList<TLVSection> buildTLVSections() {
        ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PUBLIC_KEY_DATA, this.publicKey));
        return tlvSections;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

}

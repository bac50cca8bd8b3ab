/*
 * Carries a user's public key as raw bytes. The byte[] constructor sets the key and the user
 * public-key response type for sending. The TLV constructor lets GTBaseMessageData read its
 * sections and then takes the first public-key section. buildTLVSections appends that key after
 * the base sections, matching what the decoder looks for.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTPublicKeyUserResponseMessageData extends GTBaseMessageData {

    protected byte[] publicKey; // bytes

    public GTPublicKeyUserResponseMessageData(ArrayList<TLVSection> tlvSections, GTMessageData data) throws GTDataMissingException {
        super(tlvSections, data);

        // Stops at the first public-key section, so later duplicates are ignored. If the section
        // is absent, publicKey stays null.
        for (TLVSection tlvSection : tlvSections) {

            if (tlvSection.getType() == TLVTypes.TLV_TYPE_PUBLIC_KEY_DATA) {
                this.publicKey = tlvSection.getValue();
                break;
            }
        }
    }

    public GTPublicKeyUserResponseMessageData(byte[] publicKey) throws GTDataMissingException {
        super();
        this.publicKey = publicKey;
        // Set after super() so that it replaces the type chosen by the base constructor.
        messageType = GTMessageDataType.kMessageTypeUserPublicKeyResponse;
    }

    @Override
    public ArrayList<TLVSection> buildTLVSections() {
        // The base sections come first and the key section is appended after them.
        ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());

        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PUBLIC_KEY_DATA, this.publicKey));

        return tlvSections;
    }

    public byte[] getPublicKey() {
        return this.publicKey;
    }
}

/*
 * A base message with no payload of its own whose only job is to set the public-key request type;
 * decoding goes straight to GTBaseMessageData.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTPublicKeyRequestMessageData extends GTBaseMessageData {

    public GTPublicKeyRequestMessageData() throws GTDataMissingException {
        super();
        // Assigned after super() so that it replaces whatever type the base constructor set.
        messageType = GTMessageDataType.kMessageTypePublicKeyRequest;
    }

    public GTPublicKeyRequestMessageData(ArrayList<TLVSection> tlvSections, GTMessageData data) throws GTDataMissingException {
        super(tlvSections, data);
    }
}

/*
 * A text-only message that differs from its parent only in the message type it sets on outgoing
 * messages. Parsing is left entirely to the GTTextOnlyMessageData TLV constructor.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTLogOnTextOnlyMessageData extends GTTextOnlyMessageData {
    public GTLogOnTextOnlyMessageData(String text) throws GTDataMissingException {
        super(text);
        // The parent constructor sets its own message type first, and this line replaces it.
        messageType = GTMessageDataType.kMessageTypeLogOnTextOnly;
    }

    public GTLogOnTextOnlyMessageData(ArrayList<TLVSection> tlvSections, GTMessageData messageData) throws GTDataMissingException {
        super(tlvSections, messageData);
    }
}

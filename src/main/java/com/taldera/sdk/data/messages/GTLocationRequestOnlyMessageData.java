/*
 * Message that asks for a location, carrying only the GID it concerns. That GID is appended as one
 * TLV section after the base sections and recovered from the first matching section on receipt.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.utils.EndianUtils;

import java.util.ArrayList;

public class GTLocationRequestOnlyMessageData extends GTBaseMessageData {
    protected long requestGID;

    public GTLocationRequestOnlyMessageData(long requestGID) throws GTDataMissingException {
        super();
        messageType = GTMessageDataType.kMessageTypeLocationRequestOnly;
        this.requestGID = requestGID;
    }

    /**
     * If no TLV_TYPE_REQUEST_GID section is present, requestGID stays 0.
     */
    public GTLocationRequestOnlyMessageData(ArrayList<TLVSection> tlvSections, GTMessageData messageData) throws GTDataMissingException {
        super(tlvSections, messageData);
        for (TLVSection tlvSection : tlvSections) {
            if (tlvSection.getType() == TLVTypes.TLV_TYPE_REQUEST_GID) {
                this.requestGID = EndianUtils.bytesToLong(tlvSection.getValue());
                break;
            }
        }
    }

    @Override
    protected ArrayList<TLVSection> buildTLVSections() {
        ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
        // Written with the TLVSection long constructor and read back with EndianUtils.bytesToLong.
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_REQUEST_GID, this.requestGID));
        return tlvSections;
    }

    public long getRequestGID() {
        return requestGID;
    }


}

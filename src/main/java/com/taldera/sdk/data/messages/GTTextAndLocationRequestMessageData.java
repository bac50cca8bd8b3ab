/*
 * A text message that also asks for a location, tagged with a request GID stored as a long. Text
 * handling comes from GTTextOnlyMessageData. This class adds one request-GID section after the
 * text when encoding and reads the first such section when decoding.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.utils.EndianUtils;

import java.util.ArrayList;

public class GTTextAndLocationRequestMessageData extends GTTextOnlyMessageData {
	
	protected long requestGID;
	
	public GTTextAndLocationRequestMessageData(long requestGID, String text) throws GTDataMissingException {
		super(text);
		// Set after super(text) so that it replaces the text-only type.
		messageType = GTMessageDataType.kMessageTypeLocationRequestAndText;
		this.requestGID = requestGID;
	}
	
	public GTTextAndLocationRequestMessageData(ArrayList<TLVSection> tlvSections, GTMessageData data) throws GTDataMissingException {
		super(tlvSections, data);
		
		for (TLVSection tlvSection : tlvSections) {
			// Converts the section bytes to a long with EndianUtils and stops at the first match.
			// If no section is found, requestGID stays 0.
			if (tlvSection.getType() == TLVTypes.TLV_TYPE_REQUEST_GID) {
				this.requestGID = EndianUtils.bytesToLong(tlvSection.getValue());
				break;
			}
		}
	}
	
	@Override
	protected ArrayList<TLVSection> buildTLVSections() {
		ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
		// The GID goes after the parent's text section, so its position in the list is fixed
		// relative to the text.
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_REQUEST_GID, this.requestGID));
		return tlvSections;
	}
	
	public long getRequestGID() {
		return requestGID;
	}
	
}

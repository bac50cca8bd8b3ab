/*
 * A message carrying a single string on top of the base fields. Subclasses reuse both constructors
 * and extend buildTLVSections.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTTextOnlyMessageData extends GTBaseMessageData {
	
	protected String text;
	
	public GTTextOnlyMessageData(String text) throws GTDataMissingException {
		super();
		this.text = text;
		messageType = GTMessageDataType.kMessageTypeTextOnly;
	}
	
	public GTTextOnlyMessageData(ArrayList<TLVSection> tlvSections, GTMessageData data) throws GTDataMissingException {
		super(tlvSections, data);
		
		for (TLVSection tlvSection : tlvSections) {
			
			// The first text section wins. If none is present, text stays null, which
			// buildTLVSections cannot encode.
			if (tlvSection.getType() == TLVTypes.TLV_TYPE_TEXT) {
				this.text = new String(tlvSection.getValue());
				break;
			}
			
		}
	}
	
	@Override
	protected ArrayList<TLVSection> buildTLVSections() {
		ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
		// getBytes() uses the platform default charset, and the decoding constructor uses new
		// String with that same default, so the text round-trips only when both sides use the same
		// charset.
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_TEXT, this.text.getBytes()));
		
		return tlvSections;
	}
	
	@Override
	public String getText() {
		return text;
	}
	
}

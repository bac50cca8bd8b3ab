/*
 * A frequency-slot message that also carries text. The slot itself is handled by
 * GTFrequencySlotData, and this class only adds the text field on the way in and out. Decoding
 * finds the first text section, and encoding appends a text section after the parent's sections.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.data.frequencies.FrequencySlot;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTTextAndFrequencySlotData extends GTFrequencySlotData {
	
	public GTTextAndFrequencySlotData(String text, FrequencySlot frequencySlot) throws GTDataMissingException {
		super(frequencySlot);
		// Set after super(frequencySlot) so it replaces the parent's type.
		messageType = GTMessageDataType.kMessageTypeTextAndFrequencySlot;
		this.text = text;
	}
	
	public GTTextAndFrequencySlotData(ArrayList<TLVSection> tlvSections, GTMessageData data) throws GTDataMissingException {
		super(tlvSections, data);
		
		// We iterate even if we have the frequency slots already set
		for (TLVSection tlvSection : tlvSections) {
			
			// The first text section wins. Without one, text stays unset. The text is decoded with
			// the platform default charset.
			if (tlvSection.getType() == TLVTypes.TLV_TYPE_TEXT) {
				this.text = new String(tlvSection.getValue());
				break;
			}
			
		}
	}
	
	@Override
	protected ArrayList<TLVSection> buildTLVSections() {
		ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
		// Uses the String form of the TLVSection constructor, unlike GTTextOnlyMessageData, which
		// passes the bytes from getBytes().
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_TEXT, this.text));

		return tlvSections;
	}
	
}

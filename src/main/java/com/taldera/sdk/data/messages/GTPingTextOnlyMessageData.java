/*
 * A text-only message with its text fixed to "P" and its type set to ping text-only; decoding from
 * sections is left entirely to GTTextOnlyMessageData.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTPingTextOnlyMessageData extends GTTextOnlyMessageData {

	public GTPingTextOnlyMessageData() throws GTDataMissingException {
		super("P");
		// Runs after super("P") and replaces the text-only type that the parent constructor set.
		messageType = GTMessageDataType.kMessageTypePingTextOnly;
	}

	public GTPingTextOnlyMessageData(ArrayList<TLVSection> tlvSections, GTMessageData data) throws GTDataMissingException {
		super(tlvSections, data);
	}
}

package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.TLVSection;

import java.util.ArrayList;

public interface GTMessageDataProtocol {
	
	/**
	 * The implementations shown return the encoding of getTLVSections().
	 */
	byte[] serializeToBytes();
	ArrayList<TLVSection> getTLVSections();
	
}

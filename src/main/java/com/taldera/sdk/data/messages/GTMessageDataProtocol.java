package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.TLVSection;

import java.util.ArrayList;

public interface GTMessageDataProtocol {
	
	/**
	 * Implementations return the encoding of getTLVSections().
	 */
	byte[] serializeToBytes();
	ArrayList<TLVSection> getTLVSections();
	
}

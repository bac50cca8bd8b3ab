/*
 * Carries a public key as raw bytes on top of the base message fields. The TLV constructor lets
 * the base class read its own sections and then picks out the key, while buildTLVSections appends
 * the key after the base sections, so the encode and decode paths mirror each other.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTPublicKeyFirmwareResponseMessageData extends GTBaseMessageData {

	protected byte[] publicKey; // bytes

	public GTPublicKeyFirmwareResponseMessageData() throws GTDataMissingException {
		super();
		messageType = GTMessageDataType.kMessageTypeFirmwarePublicKeyResponse;
	}

	public GTPublicKeyFirmwareResponseMessageData(ArrayList<TLVSection> tlvSections, GTMessageData data) throws GTDataMissingException {
		super(tlvSections, data);

		// Only the first public-key section is taken, and the loop stops there. With no such
		// section, publicKey stays null.
		for (TLVSection tlvSection : tlvSections) {

			if (tlvSection.getType() == TLVTypes.TLV_TYPE_PUBLIC_KEY_DATA) {
				this.publicKey = tlvSection.getValue();
				break;
			}

		}
	}

	@Override
	protected ArrayList<TLVSection> buildTLVSections() {
		// Copies the parent's sections first so that the key section always comes after them.
		ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());

		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PUBLIC_KEY_DATA, this.publicKey));

		return tlvSections;
	}

	public byte[] getPublicKey() {
		return this.publicKey;
	}

}

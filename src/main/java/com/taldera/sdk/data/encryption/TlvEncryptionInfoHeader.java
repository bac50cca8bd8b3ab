package com.taldera.sdk.data.encryption;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * This is the encryption info header that gets placed in the message's TLV section.
 */
final class TlvEncryptionInfoHeader extends EncryptionInfoHeader {
	// Properties specific to the TLV version of this object
	private int messageId;

	/**
	 * Constructor containing properties necessary for an encryption info header that
	 * will be sent outbound
	 */
	TlvEncryptionInfoHeader(boolean isEncrypted, long senderGID, short encryptionCounter) {
		super(isEncrypted, senderGID, encryptionCounter);

		this.messageId = ResendIdCounter.nextResendId();
	}

	/**
	 * Constructor that parses out an encryption info header out of a TLV section.
	 * Contains properties that come from an inbound taldeRa message.
	 * The section is ignored unless its value is exactly 16 bytes long.
	 */
	TlvEncryptionInfoHeader(TLVSection section) {

		if (section != null && section.getValue() != null && section.getValue().length == 16) {

			ByteBuffer buffer = ByteBuffer.allocate(16);
			buffer.put(section.getValue());
			((Buffer) buffer).rewind();

			byte[] isEncrypted = new byte[1];
			byte[] senderGID = new byte[8];
			byte[] timestamp = new byte[4];
			byte[] encryptionCounter = new byte[2];
			byte[] resendId = new byte[1];

			buffer.get(isEncrypted);
			buffer.get(senderGID);
			buffer.get(timestamp);
			buffer.get(encryptionCounter);
			buffer.get(resendId);

			this.isEncrypted = EndianUtils.bytesToInteger(isEncrypted) == 1;
			this.senderGID = EndianUtils.bytesToLong(senderGID);
			this.timestamp = EndianUtils.bytesToInteger(timestamp);
			this.encryptionCounter = EndianUtils.bytesToShort(encryptionCounter);
			this.messageId = EndianUtils.bytesToInteger(resendId);
		}
	}

	/**
	 * @return a byte array that represents the value of the encryption info header TLV
	 */
	@Override
	public byte[] toBytes() {

		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.put(EndianUtils.integerToBigEndianBytes(isEncrypted ? 1 : 0, 1));
		buffer.put(EndianUtils.longToBigEndianBytes(this.senderGID));
		buffer.put(EndianUtils.integerToBigEndianBytes(this.timestamp));
		buffer.put(EndianUtils.shortToBigEndianBytes(this.encryptionCounter));
		buffer.put(EndianUtils.integerToBigEndianBytes(this.messageId, 1));
		return buffer.array();
	}

	/**
	 * Regenerate the message ID that is pushed into the TLV section.
	 */
	void regenerateMessageId() {
		this.messageId = ResendIdCounter.nextResendId();
	}

	/**
	 * @return the full byte length of the TLV section
	 */
	@Override
	public int getFullTlvLength() {
		return 18;
	}

	/**
	 * @return the messageId
	 */
	@Override
	public int getResendId() {
		return this.messageId;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "isEncrypted: %b senderGID: %d timestamp: %d encryptionCounter: %d messageId: %d", this.isEncrypted,
		                     this.senderGID, this.timestamp, this.encryptionCounter, this.messageId);
	}
}

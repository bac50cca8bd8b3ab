package com.taldera.sdk.data.encryption;

import com.taldera.sdk.utils.ByteUtils;

/**
 * A shared secret computed by the KeyExchange class.
 */
final class SharedSecret {
	byte[] secret;

	SharedSecret(byte[] secret) {
		this.secret = secret;
	}

	@Override
	public String toString() {
		return String.format("Shared Secret: %s", ByteUtils.bytesToHexString(this.secret));
	}
}

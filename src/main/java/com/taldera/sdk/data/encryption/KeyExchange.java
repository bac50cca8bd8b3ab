package com.taldera.sdk.data.encryption;

import com.taldera.sdk.logs.Logger;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;

import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

final class KeyExchange {
	static {
		/**
		 * Register SpongyCastle as the preferred security provider.
		 * It is used for ECDH and for the compressed encoding of public keys.
		 */
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Generates an elliptic curve key pair.
	 *
	 * @return the key pair, or null if generation failed
	 */
	static GTKeyPair generateKeyPair() {
		try {
			ECGenParameterSpec ecParameterSpec = new ECGenParameterSpec("secp384r1");
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDH", "SC");
			keyPairGenerator.initialize(ecParameterSpec);
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			BCECPublicKey publicKey = (BCECPublicKey) keyPair.getPublic();
			BCECPrivateKey privateKey = (BCECPrivateKey) keyPair.getPrivate();
			byte[] publicKeyNative = publicKey.getQ().getEncoded(true);
			byte[] privateKeyNative = privateKey.getD().toByteArray();
			return new GTKeyPair(publicKeyNative, privateKeyNative);
		} catch (Exception e) {
			Logger.w(e);
		}
		return null;
	}

	/**
	 * Performs elliptic curve diffie-hellman key exchange computation for the
	 * public/private key pair provided.
	 * Input of theirPublicKey is an elliptic curve point, encoded as a byte
	 * array.
	 * Input of myPrivateKey is an elliptic curve scalar, as a byte array.
	 *
	 * @return the shared secret, or null if the computation failed
	 */
	static SharedSecret computeSharedSecret(byte[] theirPublicKey, byte[] myPrivateKey) {
		try {
			KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
			// Set my private key
			PrivateKey myPrivateKeyObject = GTKeyPair.parsePrivateKey(myPrivateKey);
			keyAgreement.init(myPrivateKeyObject);
			// Set their public key, and compute the shared secret
			PublicKey theirPublicKeyObject = GTKeyPair.parsePublicKey(theirPublicKey);
			keyAgreement.doPhase(theirPublicKeyObject, true);
			// Retrieve the shared secret
			byte[] sharedSecretNative = keyAgreement.generateSecret();
			return new SharedSecret(sharedSecretNative);
		} catch (Exception e) {
			Logger.w(e);
		}
		return null;
	}
}

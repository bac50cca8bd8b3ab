package com.taldera.sdk.data.encryption;

import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;

/**
 * A class to represent an elliptic curve {@link java.security.KeyPair}.
 */
public class GTKeyPair {

    /**
     * The private and public key pair of the asymmetric cipher
     */
    byte[] privateKey;
    public byte[] publicKey;

    /**
     * Creates a GTKeyPair from encoded key data
     *
     * @param publicKey  The public key
     * @param privateKey The private key
     */
    GTKeyPair(byte[] publicKey, byte[] privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * Converts a byte[] to a {@link PrivateKey}
     *
     * @param data The privateKey data
     * @return The privatekey used to encrypt or decrypt with
     */
    static PrivateKey parsePrivateKey(byte[] data) {
        // Returns null on any failure, such as bad key data or a missing "SC" provider, so callers
        // must check for null.
        try {

            // Get the parameter spec of the elliptic curve
            ECNamedCurveParameterSpec keySpec = ECNamedCurveTable.getParameterSpec("secp384r1");

            // Create a privateKeySpec
            ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(new BigInteger(data), keySpec);
            return KeyFactory.getInstance("ECDH", "SC").generatePrivate(privateKeySpec);
        } catch (Exception e) {
            Logger.w(e);
        }
        return null;
    }

    /**
     * Converts a byte[] key to a Public Key
     *
     * @param data The public key data
     * @return The public key
     */
    static PublicKey parsePublicKey(byte[] data) {
        try {

            // Get the parameter spec of the elliptic curve
            ECParameterSpec keySpec = ECNamedCurveTable.getParameterSpec("secp384r1");

            // Decode the encoded point on the curve and build the public key spec from it
            ECCurve curve = keySpec.getCurve();
            // The data must be an encoded point on secp384r1. Anything else throws, which is
            // logged and becomes a null return.
            ECPoint point = curve.decodePoint(data);
            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(point, keySpec);
            return KeyFactory.getInstance("ECDH", "SC").generatePublic(publicKeySpec);
        } catch (Exception e) {
            Logger.w(e);
        }
        return null;
    }

    /**
     * A key pair is valid when both halves are present and the public key's last two bytes are not
     * both zero. A key ending in 0x12 0x00 passes, one ending in 0x00 0x00 fails.
     */
    boolean isValid() {
        // Public and private key should never be empty
        if (publicKey == null || privateKey == null) {
            return false;
        }

        // The last 2 bytes of the public key should not both be zero
        String publicKeyHex = ByteUtils.bytesToHexString(publicKey);
        // A hex string shorter than four characters makes substring throw.
        String lastFourCharacters = publicKeyHex.substring(publicKeyHex.length() - 4);
        return !lastFourCharacters.equals("0000");
    }

    @Override
    public String toString() {
        return String.format("Public Key: %s Private Key: %s",
                ByteUtils.bytesToHexString(publicKey), ByteUtils.bytesToHexString(privateKey));
    }
}

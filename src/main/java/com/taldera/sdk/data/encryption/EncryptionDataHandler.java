/*
 * Builds and reads encrypted message payloads: outgoing data gets a big-endian CRC16 appended, is
 * optionally encrypted, and is placed after an encryption header inside one TLV. Shout traffic
 * uses AES-CBC with broadcast keys from BroadcastEncryptionKeyManager; one-to-one and group
 * traffic go through HmacStreamCipher with a shared secret, the sender GID, a per-destination
 * counter from EncryptionCounterManager and a public-key value. The public create methods only
 * choose the sender GID and key inputs before calling createEncryptedPayload. On receipt,
 * parseEncryptionInfoHeader reads the header, then parseAndDecryptMessagePayload strips it,
 * decrypts and checks the CRC.
 */
package com.taldera.sdk.data.encryption;

import android.content.Context;

import com.taldera.sdk.data.GIDUtils;
import com.taldera.sdk.data.GTDeviceType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.data.user.User;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.CRC16Utils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final public class EncryptionDataHandler
{
    private EncryptionDataHandler()
    {
    }

    /**
     * Returns null only when a shout message has no usable broadcast key or AES encryption throws;
     * an IOException while writing is logged and whatever was written is still wrapped.
     */
    private static EncryptionInfo createEncryptedPayload(GTDeviceType deviceType, boolean encrypt, byte[] senderPublicKey, byte[] sharedSecret, long senderGID, byte[] data, long destinationGID, int resendId)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        final EncryptionInfoHeader header;
        short encryptionCounter;

        // A resend with a tracked id reuses the stored header and its counter, so the
        // retransmission uses the same counter value and does not consume a new one; TLV headers
        // also get a fresh message id.
        if (resendId != -1 && ResendIdTracker.getInstance().containsResendId(resendId))
        {
            Logger.d("Re-using encryption header with resend id: %d", resendId);

            EncryptionInfoHeader encryptionInfoHeader = ResendIdTracker.getInstance().getHeader(resendId);
            encryptionCounter = encryptionInfoHeader.getEncryptionCounter();

            if (encryptionInfoHeader instanceof TlvEncryptionInfoHeader)
            {
                ((TlvEncryptionInfoHeader) encryptionInfoHeader).regenerateMessageId();
            }

            header = encryptionInfoHeader;
        }
        else
        {
            encryptionCounter = EncryptionCounterManager.getInstance().getAndIncrementCounter(destinationGID);
            // V1 devices get the 15-byte header and every other type gets TlvEncryptionInfoHeader,
            // matching the 15- and 16-byte values parseEncryptionInfoHeader accepts.
            header = (deviceType != GTDeviceType.V1) ? new TlvEncryptionInfoHeader(encrypt, senderGID,encryptionCounter) : new EncryptionInfoHeader(encrypt, senderGID, encryptionCounter);
        }

        try
        {
            // The CRC is added before encryption, so the receiver checks it on the decrypted
            // bytes; plaintext messages carry it too.
            byte[] payload = appendCrc16(data);
            if (encrypt)
            {
                // Shout (broadcast) messages are addressed to this fixed GID
                if (destinationGID == GIDUtils.SHOUT_GID)
                {
                    String selectedKeyName = BroadcastEncryptionCache.getSelectedKeyName();

                    BroadcastEncryptionKey key = BroadcastEncryptionKeyManager.getInstance().getKeyWithName(selectedKeyName);
                    // No selected name, or no key with that name, yields null, so nothing is
                    // produced to send rather than an unencrypted shout.
                    if (key == null)
                    {
                        return null;
                    }

                    try
                    {
                        payload = AesCbcCipher.encrypt(key.getData(), payload);
                    } catch (Exception ex)
                    {
                        Logger.w(ex);
                        return null;
                    }
                } else
                {
                    // The counter written in the header is passed here too, and the receiver reads
                    // it back from the header to decrypt.
                    payload = HmacStreamCipher.encrypt(payload, sharedSecret, senderGID, senderPublicKey, encryptionCounter);
                }
            }

            Logger.v("Before Encryption: %d bytes", data.length);
            Logger.v("After Encryption: %s", ByteUtils.bytesToHexString(payload));

            outputStream.write(header.toTlvData());
            outputStream.write(payload);
        } catch (IOException e)
        {
            Logger.w(e);
        }

        // The header TLV followed by the payload goes inside one outer TLV of type 5, so a reader
        // skips the header's full TLV length to reach the payload, as
        // parseAndDecryptMessagePayload does.
        byte[] tlvData = TLVSection.createDataFromTLV(5, outputStream.toByteArray());

        return new EncryptionInfo(header, tlvData);
    }

    /**
     * HMAC-SHA256 of the GID as 8 big-endian bytes, keyed by the shared secret; any failure, such
     * as a null secret, is logged and gives null.
     */
    private static byte[] computeHmac(long destinationGID, byte[] sharedSecret)
    {
        byte[] hmac = null;

        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(sharedSecret, "HmacSHA256");
            mac.init(secret);

            byte[] gidBytes = EndianUtils.longToBigEndianBytes(destinationGID);
            hmac = mac.doFinal(gidBytes);
        } catch (Exception ex)
        {
            Logger.w(ex);
        }

        return hmac;
    }

    private static byte[] decryptPayload(Context context, byte[] payload, long senderGID, short encryptionCounter, boolean isGroupMessage, long destinationGID)
    {
        byte[] senderPublicKey = null;
        byte[] sharedSecret = null;

        // Group messages derive both inputs from the group secret; if no secret comes back,
        // computeHmac gives null and decryption is skipped.
        if (isGroupMessage)
        {
            sharedSecret = GroupSecretManager.getInstance().getSecretForGroup(destinationGID);
            senderPublicKey = computeHmac(destinationGID, sharedSecret);
        } else
        {
            PublicKeyEntry entry = PublicKeyManager.getInstance().getPublicKeyEntry(senderGID);
            byte[] personalPrivateKey = SecurityManager.getPersonalPrivateKey(context);
            // Without a stored public key for the sender, both inputs stay null and this returns
            // null, which the caller reports as a decryption error.
            if (entry != null)
            {
                senderPublicKey = entry.publicKey;
                sharedSecret = KeyExchange.computeSharedSecret(senderPublicKey, personalPrivateKey).secret;
            }
        }

        Logger.v("DECRYPTING USING - SenderGID: %d Counter: %d isGroup: %b groupGID: %d sharedSecret: %s senderPublicKey: %s", senderGID, encryptionCounter, isGroupMessage, destinationGID, sharedSecret == null ? "NULL" : "<redacted>", senderPublicKey != null ? ByteUtils.bytesToHexString(senderPublicKey) : "NULL");

        byte[] decryptedPayload = null;
        if (sharedSecret != null && senderPublicKey != null)
        {
            decryptedPayload = HmacStreamCipher.decrypt(payload, senderPublicKey, sharedSecret, senderGID, encryptionCounter);
            Logger.v("Before Decryption: %s", ByteUtils.bytesToHexString(payload));
            Logger.v("After Decryption: %d bytes", decryptedPayload == null ? 0 : decryptedPayload.length);
        }

        return decryptedPayload;
    }

    private static byte[] appendCrc16(byte[] data)
    {
        // Example: a 10-byte message becomes 12 bytes, the last two being the checksum in
        // big-endian order.
        int crc = CRC16Utils.generateCRC16Checksum(data);
        byte[] crcData = EndianUtils.integerToBigEndianBytes(crc, 2);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write(crcData);
        } catch (IOException e)
        {
            Logger.w(e);
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns the result of the first key, in list order, whose decryption does not throw; the
     * caller's CRC check then decides whether that result is accepted. Null when there are no keys
     * or every key throws.
     */
    private static byte[] decryptWithAnyKey(byte[] payload)
    {
        List<BroadcastEncryptionKey> keys = BroadcastEncryptionKeyManager.getInstance().getAllKeys();
        for (BroadcastEncryptionKey key : keys)
        {
            try
            {
                return AesCbcCipher.decrypt(key.getData(), payload);
            } catch (Exception ex)
            {
                // Not this key; try the next one
            }
        }
        return null;
    }

    /**
     * Creates a group encrypted payload
     *
     * @param deviceType    Type of device
     * @param groupGID      Destination/Group GID
     * @param sharedSecret  Shared Secret for current group
     * @param data          Plaintext data
     * @param resendId      Resend id
     *
     * @return An EncryptionInfo object
     */
    public static EncryptionInfo createGroupEncryptedMessagePayload(GTDeviceType deviceType, long groupGID, byte[] sharedSecret, byte[] data, int resendId)
    {
        User currentUser = UserDataStore.getInstance().getCurrentUser();

        long senderGID;
        if (currentUser != null)
        {
            senderGID = currentUser.getGID();
        } else
        {
            // With no current user the header carries sender GID 0; the other create methods do
            // the same.
            senderGID = 0;
        }

        // The HMAC of the group GID is passed as the sender public key argument; decryptPayload
        // computes the same value from the group secret when receiving.
        return createEncryptedPayload(deviceType, true, computeHmac(groupGID, sharedSecret), sharedSecret, senderGID, data, groupGID, resendId);
    }

    /**
     * Creates an encrypted payload
     *
     * @param context       Context of the activity
     * @param deviceType    Type of taldeRa device
     * @param recipientKey  Key used for the recipient device
     * @param data          Plaintext data
     * @param destinationGID Destination GID
     * @param resendId      Resend id
     *
     * @return An EncryptionInfo object
     */
    public static EncryptionInfo createOneToOneEncryptedMessagePayload(Context context, GTDeviceType deviceType, byte[] recipientKey, byte[] data, long destinationGID, int resendId)
    {
        byte[] senderPublicKey = SecurityManager.dataForPersonalPublicKey(context);
        byte[] senderPrivateKey = SecurityManager.getPersonalPrivateKey(context);
        // The secret comes from the sender's private key and the recipient's public key;
        // decryptPayload on the receiver uses the sender's stored public key and its own private
        // key.
        byte[] sharedSecret = KeyExchange.computeSharedSecret(recipientKey, senderPrivateKey).secret;

        User currentUser = UserDataStore.getInstance().getCurrentUser();

        long senderGID;
        if (currentUser != null)
        {
            senderGID = currentUser.getGID();
        } else
        {
            senderGID = 0;
        }

        return createEncryptedPayload(deviceType, true, senderPublicKey, sharedSecret, senderGID, data, destinationGID, resendId);
    }

    public static EncryptionInfo createPlaintextMessagePayload(GTDeviceType deviceType, byte[] data, long destinationGID, int resendId)
    {
        User currentUser = UserDataStore.getInstance().getCurrentUser();

        long senderGID;
        if (currentUser != null)
        {
            senderGID = currentUser.getGID();
        } else
        {
            senderGID = 0;
        }

        // With encrypt false the payload carries only the CRC, the header is marked not encrypted,
        // and no key inputs are needed.
        return createEncryptedPayload(deviceType, false, null, null, senderGID, data, destinationGID, resendId);
    }

    /**
     * Creates a global encrypted payload
     *
     * @param deviceType Device type
     * @param data       Plaintext data
     * @param resendId   Resend id
     *
     * @return An EncryptionInfo object
     */
    public static EncryptionInfo createShoutEncryptedMessagePayload(GTDeviceType deviceType, byte[] data, int resendId)
    {
        User currentUser = UserDataStore.getInstance().getCurrentUser();

        long senderGID;
        if (currentUser != null)
        {
            senderGID = currentUser.getGID();
        } else
        {
            senderGID = 0;
        }

        // SHOUT_GID as destination sends createEncryptedPayload down the AES route with the
        // selected broadcast key.
        return createEncryptedPayload(deviceType, true, null, null, senderGID, data, GIDUtils.SHOUT_GID, resendId);
    }

    /**
     * Returns null for a missing TLV or header, a failed decryption or a CRC mismatch; otherwise
     * the plaintext without its two CRC bytes.
     */
    public static DecryptedPayloadData parseAndDecryptMessagePayload(Context context, EncryptionInfoHeader encryptionInfoHeader, TLVSection chatOrMessagePayloadTLV, boolean isGroupMessage, long destinationGID)
    {
        DecryptedPayloadData decryptedPayloadData = null;

        if (chatOrMessagePayloadTLV != null)
        {
            byte[] messagePayload = chatOrMessagePayloadTLV.getValue();

            if (encryptionInfoHeader != null)
            {
                // The TLV value starts with the encryption header's TLV, so its full length, 17
                // for the 15-byte header, is skipped to reach the payload.
                int startIndex = encryptionInfoHeader.getFullTlvLength();
                messagePayload = ByteUtils.safeCopyOfRange(messagePayload, startIndex, messagePayload.length);

                if (encryptionInfoHeader.isEncrypted)
                {
                    if (destinationGID == GIDUtils.SHOUT_GID)
                    {
                        messagePayload = decryptWithAnyKey(messagePayload);
                    } else
                    {
                        messagePayload = decryptPayload(context, messagePayload, encryptionInfoHeader.senderGID, encryptionInfoHeader.encryptionCounter, isGroupMessage, destinationGID);
                    }
                }

                // Null here means no broadcast key worked, or the secret or public-key value was
                // unavailable.
                if (messagePayload == null)
                {
                    Logger.w("Decryption Error");
                    return null;
                }

                // The last two bytes are the big-endian CRC that appendCrc16 added.
                byte[] decryptedDataNoCrc = ByteUtils.safeCopyOfRange(messagePayload, 0, messagePayload.length - 2);
                byte[] crcData = ByteUtils.safeCopyOfRange(messagePayload, messagePayload.length - 2, messagePayload.length);
                int actualCrc = EndianUtils.bytesToInteger(crcData);

                int computedCrc = CRC16Utils.generateCRC16Checksum(decryptedDataNoCrc);
                // Passing the computed CRC through its 2-byte form keeps only what appendCrc16
                // would have written, so both sides compare the same 16 bits.
                byte[] crcChecksum = EndianUtils.integerToBigEndianBytes(computedCrc, 2);
                int expectedCrc = EndianUtils.bytesToInteger(crcChecksum);

                Logger.v("Message TLV Payload: %s", ByteUtils.bytesToHexString(chatOrMessagePayloadTLV.getValue()));
                Logger.v("Message Data with CRC: %d bytes", messagePayload.length);
                Logger.v("Running CRC over: %d bytes", decryptedDataNoCrc.length);
                Logger.v("Calculated CRC is: %s", ByteUtils.bytesToHexString(crcChecksum));
                Logger.v("Retrieved CRC is: %s", ByteUtils.bytesToHexString(crcData));

                if (actualCrc != expectedCrc)
                {
                    Logger.w("Checksums did not match");
                    return null;
                } else
                {
                    decryptedPayloadData = new DecryptedPayloadData(encryptionInfoHeader, decryptedDataNoCrc);
                }
            }
        }

        return decryptedPayloadData;
    }

    /**
     * The TLV value holds another TLV, which must be of the encryption-info type with a 16-byte
     * value for non-V1 devices or 15 bytes for V1; anything else returns null.
     */
    public static EncryptionInfoHeader parseEncryptionInfoHeader(GTDeviceType deviceType, TLVSection encryptionInfoHeaderTLV)
    {
        EncryptionInfoHeader header = null;

        if (encryptionInfoHeaderTLV != null)
        {
            TLVSection encryptionHeaderTLV;

            byte[] encryptionHeaderTLVData = encryptionInfoHeaderTLV.getValue();
            try
            {
                encryptionHeaderTLV = TLVSection.createTLVFromData(encryptionHeaderTLVData);
            } catch (TLVSection.TLVSectionException ex)
            {
                Logger.w(ex);
                return null;
            }

            byte[] headerData = encryptionHeaderTLV.getValue();

            boolean isTlv = deviceType != GTDeviceType.V1;

            int headerValueLength = isTlv ? 16 : 15;

            if (encryptionHeaderTLV.getType() == TLVTypes.TLV_TYPE_ENCRYPTION_INFO && headerData.length == headerValueLength)
            {
                if (isTlv)
                {
                    header = new TlvEncryptionInfoHeader(encryptionHeaderTLV);
                } else
                {
                    header = new EncryptionInfoHeader(encryptionHeaderTLV);
                }

            } else
            {
                Logger.w("ENCRYPTION INFO HEADER WRONG LENGTH");
            }
        }

        return header;
    }
}

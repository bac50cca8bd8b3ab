/*
 * Reads what a get-message pull returns from the device. parseMessageResponse splits the answer
 * into TLV sections. It passes any mesh ACK section to MeshAckTracker and reads the recipient GID.
 * It reads the payload's encryption header, skips packet ids PacketVerifier already knows, and
 * decrypts the rest. The resulting GTMessageData goes to the CommandWriter, and then the
 * CommandCallback is told. parseMessage is separate: it turns already-decrypted message bytes into
 * the message class for their type. Both methods are static and share no state here beyond what
 * PacketVerifier, MeshAckTracker and GTCommandCenter hold.
 */
package com.taldera.sdk.data;

import android.content.Context;

import com.taldera.sdk.data.encryption.DecryptedPayloadData;
import com.taldera.sdk.data.encryption.EncryptionDataHandler;
import com.taldera.sdk.data.encryption.EncryptionInfoHeader;
import com.taldera.sdk.data.messages.GTBaseMessageData;
import com.taldera.sdk.data.messages.GTFileTransferUnitMessageData;
import com.taldera.sdk.data.messages.GTFrequencySlotData;
import com.taldera.sdk.data.messages.GTGroupCreationMessageData;
import com.taldera.sdk.data.messages.GTLocationOnlyMessageData;
import com.taldera.sdk.data.messages.GTLocationRequestOnlyMessageData;
import com.taldera.sdk.data.messages.GTLogOnTextOnlyMessageData;
import com.taldera.sdk.data.messages.GTMeshPublicKeyRequestMessageData;
import com.taldera.sdk.data.messages.GTMeshPublicKeyResponseMessageData;
import com.taldera.sdk.data.messages.GTMessageData;
import com.taldera.sdk.data.messages.GTPingTextOnlyMessageData;
import com.taldera.sdk.data.messages.GTPublicKeyFirmwareResponseMessageData;
import com.taldera.sdk.data.messages.GTPublicKeyRequestMessageData;
import com.taldera.sdk.data.messages.GTPublicKeyUserResponseMessageData;
import com.taldera.sdk.data.messages.GTTextAndFrequencySlotData;
import com.taldera.sdk.data.messages.GTTextAndLocationMessageData;
import com.taldera.sdk.data.messages.GTTextAndLocationRequestMessageData;
import com.taldera.sdk.data.messages.GTTextOnlyMessageData;
import com.taldera.sdk.data.messages.gateway.GTGatewayAdvertisementData;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.util.ArrayList;

/**
 * Reads the messages pulled from the device. A pulled message is a list of TLV sections: 6 the recipient
 * (as a {@link Destination}), 5 the payload (encryption header 251, then the data and its CRC), and a mesh ACK
 * section (hop count, then the 2-byte request tag) for a message we sent.
 */
final class MessageParser {

    /**
     * Section type of the mesh ACK that comes with the answer to a message we sent.
     */
    static final int TLV_MESH_ACK = 56;

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private MessageParser() {
    }

    /**
     * The GID at the start of a {@link Destination}'s bytes (8 bytes, big-endian).
     */
    private static long readGid(byte[] destinationBytes) {
        // Only the first 8 bytes are read, so the type byte and any member data that follow the
        // GID in a destination are ignored.
        return EndianUtils.bytesToLong(ByteUtils.safeCopyOfRange(destinationBytes, 0, 8));
    }

    /**
     * Builds the message class for the message type in TLV 1, or null for an unknown type.
     */
    static GTBaseMessageData parseMessage(byte[] data, GTMessageData messageData) throws GTDataMissingException {
        // Sections are scanned in order. If none carries the message type, the method returns
        // null, just as it does for an unknown type.
        ArrayList<TLVSection> sections = TLVSection.tlvSectionsFromDataEmptyListIfException(data);
        String type = null;
        for (TLVSection section : sections) {
            if (section.getType() == TLVTypes.TLV_TYPE_MESSAGE_TYPE) {
                // The value bytes become a String in the platform's default charset, and the
                // switch below compares that String against the type constants.
                type = new String(section.getValue());
                // Only the first message-type section counts; any later one is ignored.
                break;
            }
        }
        if (type == null) {
            return null;
        }
        // Several shape types share one class: the text-with-shape types all build
        // GTTextAndLocationMessageData, and the shape-only types all build
        // GTLocationOnlyMessageData.
        switch (type) {
            case GTMessageDataType.kMessageTypeTextOnly:
                return new GTTextOnlyMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeTextAndLocation:
            case GTMessageDataType.kMessageTypeTextAndMapPerimeter:
            case GTMessageDataType.kMessageTypeTextAndMapRoute:
            case GTMessageDataType.kMessageTypeTextAndCircle:
            case GTMessageDataType.kMessageTypeTextAndSquare:
                return new GTTextAndLocationMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeLocationOnly:
            case GTMessageDataType.kMessageTypeMapPerimeterOnly:
            case GTMessageDataType.kMessageTypeMapRouteOnly:
            case GTMessageDataType.kMessageTypeCircleOnly:
            case GTMessageDataType.kMessageTypeSquareOnly:
                return new GTLocationOnlyMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeLocationRequestOnly:
                return new GTLocationRequestOnlyMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeLocationRequestAndText:
                return new GTTextAndLocationRequestMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeSetGroupGID:
                return new GTGroupCreationMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeLogOnTextOnly:
                return new GTLogOnTextOnlyMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypePingTextOnly:
                return new GTPingTextOnlyMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeFirmwarePublicKeyResponse:
                return new GTPublicKeyFirmwareResponseMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeUserPublicKeyResponse:
                return new GTPublicKeyUserResponseMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypePublicKeyRequest:
                return new GTPublicKeyRequestMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeFileTransfer:
                return new GTFileTransferUnitMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeMeshPublicKeyRequest:
                return new GTMeshPublicKeyRequestMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeMeshPublicKeyResponse:
                return new GTMeshPublicKeyResponseMessageData(sections, messageData);
            case GTMessageDataType.kMessageTypeTextAndFrequencySlot:
                return new GTTextAndFrequencySlotData(sections, messageData);
            case GTMessageDataType.kMessageTypeFrequencySlotOnly:
                return new GTFrequencySlotData(sections, messageData);
            case GTMessageDataType.kMessageTypeGatewayAdvertisement:
                return new GTGatewayAdvertisementData(sections, messageData);
            default:
                return null;
        }
    }

    /**
     * Reads the device's answer to a get-message command. A NEGATIVE answer means the device holds no
     * more messages and ends the pull. A message seen before (by its packet id) is dropped unless
     * deliverKnownPackets is set; either way the callback hears that the message was pulled.
     */
    static void parseMessageResponse(Context context, GTDeviceType deviceType, GTResponse response,
                                     CommandWriter receiver, CommandCallback callback, boolean deliverKnownPackets) {
        // Any answer that is not POSITIVE takes this path. It clears the pull flag and returns
        // early, so the callback is not told on this path.
        if (response.getResponseCode() != GTResponse.GTCommandResponseCode.POSITIVE) {
            Logger.d("NO MORE MESSAGES TO PULL");
            GTCommandCenter.getInstance().setPullInProgress(false);
            return;
        }

        TLVSection payloadSection = null;
        // Stays 0 when no recipient section is present, and 0 is what the group check below then
        // sees.
        long recipientGid = 0;
        // A later section of the same type replaces an earlier payload or recipient. Mesh ACKs are
        // handed on as soon as they are met, so they are handled even when the payload later turns
        // out unusable.
        for (TLVSection section : TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData())) {
            if (section.getType() == 5) {
                payloadSection = section;
            } else if (section.getType() == 6) {
                recipientGid = readGid(section.getValue());
            } else if (section.getType() == TLV_MESH_ACK) {
                MeshAckTracker.getInstance().handleMeshAck(section);
            }
        }

        // With no usable header there is nothing to deliver, but the callback below is still told
        // the message was pulled.
        EncryptionInfoHeader header = EncryptionDataHandler.parseEncryptionInfoHeader(deviceType, payloadSection);
        if (header != null) {
            String packetId = header.getPacketId();
            // With deliverKnownPackets set, the known-id check is skipped, so a repeated packet is
            // decrypted and delivered again.
            if (!deliverKnownPackets && PacketVerifier.isKnownPacket(packetId)) {
                Logger.d("DROPPING ALREADY PROCESSED PACKET %s", packetId);
            } else {
                // Whether the recipient is a group GID is passed to decryption, which takes the
                // group or direct path from it.
                boolean isGroupMessage = GTGIDType.gidTypeForGID(recipientGid) == GTGIDType.GROUP_GID;
                DecryptedPayloadData payloadData = EncryptionDataHandler.parseAndDecryptMessagePayload(
                        context, header, payloadSection, isGroupMessage, recipientGid);
                if (payloadData != null) {
                    // The id is added only after decryption succeeds. A copy that failed to
                    // decrypt is therefore not dropped as known if it is pulled again.
                    PacketVerifier.addPacketId(packetId);
                    Logger.d("PULLED MESSAGE FROM %d TO %d: %s", header.senderGID, recipientGid,
                            ByteUtils.bytesToHexString(payloadData.plaintextPayloadData));
                    // The plaintext, the recipient, the header and the raw response all travel
                    // together in the GTMessageData handed to the receiver.
                    receiver.onIncomingMessageData(new GTMessageData(payloadData.plaintextPayloadData, recipientGid, header, response));
                }
            }
        }

        // Reached for every POSITIVE answer, whether the message was delivered, dropped as known,
        // or could not be decrypted. A null callback is allowed.
        if (callback != null) {
            callback.onMessagePulled();
        }
    }
}

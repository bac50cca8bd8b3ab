package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

/**
 * The base of every message sent over the mesh: the message type (TLV 1, the type code as text,
 * see GTMessageDataType), the sender and recipient, and the fields the message kinds share.
 */
public class GTBaseMessageData implements GTMessageDataProtocol {

    protected String messageType;
    protected String text;
    protected long senderGID;
    protected long recipientGID;
    protected GTLocationMessageData locationMessageData;
    protected GTPerimeterMessageData perimeterMessageData;
    protected GTRouteMessageData routeMessageData;
    protected GTCircleShapeMessageData circleShapeMessageData;
    protected GTSquareShapeMessageData squareShapeMessageData;

    /**
     * For a message to send; the subclass sets messageType.
     */
    public GTBaseMessageData() throws GTDataMissingException {
    }

    /**
     * For a received message: the type from TLV 1, sender and recipient from the message data.
     *
     * @throws GTDataMissingException if there is no message type section
     */
    public GTBaseMessageData(ArrayList<TLVSection> tlvSections, GTMessageData messageData) throws GTDataMissingException {
        for (TLVSection tlvSection : tlvSections) {
            if (tlvSection.getType() == TLVTypes.TLV_TYPE_MESSAGE_TYPE) {
                this.messageType = new String(tlvSection.getValue());
                break;
            }
        }
        if (this.messageType == null) {
            throw new GTDataMissingException("Message type missing");
        }
        if (messageData != null) {
            this.senderGID = messageData.getSenderGID();
            this.recipientGID = messageData.getRecipientGID();
        }
    }

    protected ArrayList<TLVSection> buildTLVSections() {
        ArrayList<TLVSection> tlvSections = new ArrayList<>();
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_MESSAGE_TYPE, this.messageType));
        return tlvSections;
    }

    @Override
    public ArrayList<TLVSection> getTLVSections() {
        return buildTLVSections();
    }

    @Override
    public byte[] serializeToBytes() {
        return TLVSection.tlvSectionsToData(getTLVSections());
    }

    public String getText() {
        return text;
    }

    public GTLocationMessageData getLocationMessageData() {
        return locationMessageData;
    }

    public long getSenderGID() {
        return senderGID;
    }

    public long getRecipientGID() {
        return recipientGID;
    }
}

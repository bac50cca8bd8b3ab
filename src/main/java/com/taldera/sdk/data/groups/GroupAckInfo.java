package com.taldera.sdk.data.groups;

/**
 * The group acknowledgement data of a sent group message: the message id the device gave it and
 * the number of members that may acknowledge it.
 */
public final class GroupAckInfo {
    private final byte messageId;
    private final int groupSize;

    public GroupAckInfo(byte messageId, int groupSize) {
        this.messageId = messageId;
        this.groupSize = groupSize;
    }

    public byte getMessageId() {
        return messageId;
    }

    public int getGroupSize() {
        return groupSize;
    }
}

/*
 * Builds and parses the message that creates a group, carrying the group GID, a shared secret and
 * the member list as TLV sections appended to the base message's sections. Each member is packed
 * as 9 bytes, an 8-byte big-endian GID followed by a 1-byte member ID, by serializeGroupMember and
 * serializeGroupMembers. The same layout is unpacked by parseGroupMembers and parseGroupMember. On
 * the receiving side the sender is inserted into the member list ahead of the parsed members.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.data.groups.GroupMemberInfo;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GTGroupCreationMessageData extends GTBaseMessageData {
    protected long groupGID;
    protected List<GroupMemberInfo> groupMembersInfo;
    protected byte[] sharedSecret;

    /**
     * Fields are assigned before validation, so a GTDataMissingException is thrown only after they
     * are set. A null or empty member list is rejected, and so is a null shared secret. An empty
     * secret array is accepted.
     */
    public GTGroupCreationMessageData(long groupGID, List<GroupMemberInfo> groupMembersInfo, byte[] sharedSecret) throws GTDataMissingException {
        super();
        this.messageType = GTMessageDataType.kMessageTypeSetGroupGID;
        this.groupGID = groupGID;
        this.groupMembersInfo = groupMembersInfo;
        this.sharedSecret = sharedSecret;
        if (groupMembersInfo == null || groupMembersInfo.size() == 0) {
            throw new GTDataMissingException("Need at least 1 groupAddressee to send this message to.");
        }
        if (sharedSecret == null) {
            throw new GTDataMissingException("Shared secret required");
        }
    }

    /**
     * The list starts with the sender, taken from the senderGID inherited from the base class,
     * with member ID 0. The parsed members follow in wire order. A list of three serialized
     * members therefore yields four entries here. A missing GID section leaves groupGID at 0, and
     * a missing secret section leaves sharedSecret null.
     */
    public GTGroupCreationMessageData(ArrayList<TLVSection> tlvSections, GTMessageData messageData) throws GTDataMissingException {
        super(tlvSections, messageData);
        this.groupMembersInfo = new ArrayList<>();
        //Add Sender
        GroupMemberInfo senderInfo = new GroupMemberInfo(this.senderGID, 0);
        this.groupMembersInfo.add(senderInfo);
        for (TLVSection tlvSection : tlvSections) {
            if (tlvSection.getType() == TLVTypes.TLV_TYPE_GROUP_GID) {
                this.groupGID = EndianUtils.bytesToLong(tlvSection.getValue());
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_GROUP_SHARED_SECRET) {
                this.sharedSecret = tlvSection.getValue();
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_GROUP_MEMBER_LIST) {
                this.groupMembersInfo.addAll(parseGroupMembers(tlvSection.getValue()));
            }
        }
    }

    private List<GroupMemberInfo> parseGroupMembers(byte[] data) {
        List<GroupMemberInfo> groupMemberInfos = new ArrayList<>();
        // Chunks are 9 bytes, matching serializeGroupMember, so a 27-byte value yields three
        // members.
        byte[][] groupMemberArrays = ByteUtils.splitDataIntoChunks(data, 9);
        for (int i = 0; i < groupMemberArrays.length; i ++) {
            groupMemberInfos.add(parseGroupMember(groupMemberArrays[i]));
        }
        return groupMemberInfos;
    }

    private byte[] serializeGroupMember(long senderGID, int memberId) {
        // 8 bytes of GID followed by 1 byte of member id
        ByteBuffer byteBuffer = ByteBuffer.allocate(9);
        byteBuffer.put(EndianUtils.longToBigEndianBytes(senderGID));
        byteBuffer.put(EndianUtils.integerToBigEndianBytes(memberId, 1));
        return byteBuffer.array();
    }

    /**
     * The output is the members' 9-byte records back to back, so two members give 18 bytes.
     * ByteArrayOutputStream.write(byte[]) is declared to throw IOException, which is why the catch
     * is there. If it is reached, the bytes written so far are still returned.
     */
    private byte[] serializeGroupMembers(List<GroupMemberInfo> groupMemberInfos) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < groupMemberInfos.size(); i ++) {
                GroupMemberInfo groupMemberInfo = groupMemberInfos.get(i);
                byteArrayOutputStream.write(serializeGroupMember(groupMemberInfo.getGID(), groupMemberInfo.getMemberId()));
            }
        } catch (IOException e) {
            Logger.w(e);
        }
        return byteArrayOutputStream.toByteArray();
    }

    private GroupMemberInfo parseGroupMember(byte[] bytes) {
        byte[] senderGIDBytes = ByteUtils.safeCopyOfRange(bytes, 0, 8);
        byte[] memberIdBytes = ByteUtils.safeCopyOfRange(bytes, 8, 9);
        long senderGID = EndianUtils.bytesToLong(senderGIDBytes);
        int memberId = EndianUtils.bytesToInteger(memberIdBytes);
        return new GroupMemberInfo(senderGID, memberId);
    }

    @Override
    protected ArrayList<TLVSection> buildTLVSections() {
        ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
        // The GID uses the TLVSection long constructor and is decoded on receipt with
        // EndianUtils.bytesToLong.
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_GROUP_GID, this.groupGID));
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_GROUP_SHARED_SECRET, this.sharedSecret));
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_GROUP_MEMBER_LIST, serializeGroupMembers(groupMembersInfo)));
        return tlvSections;
    }

    public long getGroupGID() {
        return groupGID;
    }

    public List<GroupMemberInfo> getGroupMembersInfo() {
        return groupMembersInfo;
    }

    public byte[] getSharedSecret() {
        return sharedSecret;
    }
}

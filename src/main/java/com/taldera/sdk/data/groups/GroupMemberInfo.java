package com.taldera.sdk.data.groups;

/**
 * One member of a group: its GID and its member id within the group (the creator is 0).
 */
public final class GroupMemberInfo {
    private final long gid;
    private final int memberId;

    public GroupMemberInfo(long gid, int memberId) {
        this.gid = gid;
        this.memberId = memberId;
    }

    public long getGID() {
        return gid;
    }

    public int getMemberId() {
        return memberId;
    }
}

package com.taldera.sdk.data;

import com.taldera.sdk.utils.GTConfig;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A GID a command is addressed to, with its type. On the wire: the GID as 8 big-endian bytes,
 * then the type byte (GTConfig.privateGIDByteLength() bytes in all).
 */
final class Destination {
    final long gid;
    final GTGIDType gidType;

    private Destination(long gid, GTGIDType gidType) {
        this.gid = gid;
        this.gidType = gidType;
    }

    static Destination forGid(long gid) {
        return new Destination(gid, GTGIDType.gidTypeForGID(gid));
    }

    byte[] toBytes() {
        return toBytesWithMemberData(new byte[0]);
    }

    /**
     * The destination's bytes followed by the member data (hop count / member id byte).
     */
    byte[] toBytesWithMemberData(byte[] memberData) {
        return ByteBuffer.allocate(GTConfig.privateGIDByteLength() + memberData.length)
                .putLong(gid)
                .put(GTGIDType.getDataFromGIDType(gidType))
                .put(memberData)
                .array();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d (%s)", gid, gidType);
    }
}

package com.taldera.sdk.data;

import com.taldera.sdk.data.user.User;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.utils.ByteUtils;

/**
 * Enumerator that is used to hold information for the datatype of our GIDs
 *
 *
 */
public enum GTGIDType {

    /**
     * Each value is two hex digits, which decode to exactly one byte.
     */
    ONE_TO_ONE_GID("00"),
    GROUP_GID("01"),
    SHOUT_GID("02"),
    EMERGENCY_GID("03");

    private final String value;

    GTGIDType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the byte data for a GIDType in a byte array
     *
     * @param gidType - The GIDType to get data for
     * @return byte[] - data taken from the GIDType
     */
    public static byte[] getDataFromGIDType(GTGIDType gidType) {

        if (gidType == null) {
            return null;
        }

        // Only the first decoded byte is used. A null type gives null rather than an empty array.
        return new byte[] {ByteUtils.hexStringToByteArray(gidType.getValue())[0]};
    }

    /**
     * Returns the proper GIDType from the byte data
     *
     * @param data - bytes that relate to a GIDType
     * @return GTGIDType - The GIDType associated to the data given
     */
    public static GTGIDType getGIDTypeFromData(byte[] data) {
        // The match is on the whole hex string, so only a one-byte array can match. Any other
        // data, including 00, falls back to ONE_TO_ONE_GID.
        String dataString = ByteUtils.bytesToHexString(data);

        if (GROUP_GID.getValue().equals(dataString)) {
            return GROUP_GID;
        } else if (SHOUT_GID.getValue().equals(dataString)) {
            return SHOUT_GID;
        } else if (EMERGENCY_GID.getValue().equals(dataString)) {
            return EMERGENCY_GID;
        } else {
            return ONE_TO_ONE_GID;
        }
    }

    /**
     * Returns the proper GIDType for the given gid.
     *
     * @param gid - The gid to check
     * @return GTGIDType - The GIDType for this gid
     */
    public static GTGIDType gidTypeForGID(long gid) {

        // Check if the users' current group gids contains this gid
        User currentUser = UserDataStore.getInstance().getCurrentUser();

        // Group membership is checked first, so a gid in the user's groups is GROUP_GID even if it
        // equals a reserved value. With no current user, the group check is skipped.
        if (currentUser != null && (currentUser.hasGroupGID(gid) || currentUser.hasMulticastGroupGID(gid))) {
            return GROUP_GID;

        } else if (gid == GIDUtils.SHOUT_GID) {
            // Reserved shout gid
            return SHOUT_GID;

        } else if (gid == GIDUtils.EMERGENCY_GID) {
            // Reserved emergency gid
            return EMERGENCY_GID;

        } else {
            return ONE_TO_ONE_GID;
        }
    }
}

package com.taldera.sdk.data;

import java.util.Arrays;
import java.util.Locale;

/**
 * This class encapsulates the actual data used by the {@link GTGatewayManager} class and represents the address being mapped between the origin taldeRa and the remote taldeRa paired to the device.
 */
public final class GatewayGidData
{
    /**
     * This is the GID of the phone taldeRa that is paired with the device.
     */
    private long originGid;

    /**
     * This is the GID of the remote taldeRa, visible from the taldera Mesh network.
     */
    private long remoteGid;

    /**
     * A description of the paired session mapping the originGid and remoteGid.
     */
    private String description;

    /**
     * The constructor.
     *
     * @param originGid   The GID of the phone taldeRa paired with the device.
     * @param remoteGid   The GID of the remote taldeRa paired to the device.
     * @param description The description of the gateway session.
     */
    GatewayGidData(long originGid, long remoteGid, String description)
    {
        this.originGid = originGid;
        this.remoteGid = remoteGid;
        this.description = description;
    }

    /**
     * Copy constructor for a {@link GatewayGidData} instance.
     *
     * @param sourceGatewayGidData The {@link GatewayGidData} instance that needs to be copied to the new instance.
     */
    GatewayGidData(GatewayGidData sourceGatewayGidData)
    {
        // Field-by-field copy. The copy equals the source because equals compares only the two
        // GIDs.
        this.originGid = sourceGatewayGidData.originGid;
        this.remoteGid = sourceGatewayGidData.remoteGid;
        this.description = sourceGatewayGidData.description;
    }

    /**
     * Package-private, so the origin GID can be read only from within this package.
     */
    long getOriginGid()
    {
        return this.originGid;
    }

    /**
     * Gets the description of this GID mapping.
     *
     * @return The description of this GID mapping.
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Gets the taldeRa that the phone is paired with, which will be put on the mesh network.
     *
     * @return The GID for the taldeRa paired with the device.
     */
    public long getRemoteGid()
    {
        return this.remoteGid;
    }

    @Override
    public boolean equals(Object other)
    {
        // If it is the same instance, it is definitely equal
        if (this == other)
        {
            return true;
        }
        // If the instance isn't null and if the instance is of the same class
        else if (other != null && GatewayGidData.class == other.getClass())
        {
            // We only need to check the origin and remote gids
            GatewayGidData otherMapping = (GatewayGidData) other;

            // The description takes no part in equality, so two mappings between the same GIDs
            // with different descriptions are equal.
            return this.originGid == otherMapping.originGid && this.remoteGid == otherMapping.remoteGid;
        }
        // Otherwise we can conclude it is not the same
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the two fields that equals compares, so equal instances always have equal
        // hash codes.
        return Arrays.hashCode(new long[]{this.originGid, this.remoteGid});
    }

    @Override
    public String toString()
    {
        StringBuilder info = new StringBuilder();
        // Locale.US keeps the digits in ASCII whatever the device locale.
        info.append(String.format(Locale.US, "Origin: %d\n", this.originGid));
        info.append(String.format(Locale.US, "Remote: %d\n", this.remoteGid));
        info.append(String.format(Locale.US, "Description: %s", this.description));
        return info.toString();
    }
}

package com.taldera.sdk.data;

import com.taldera.sdk.data.groups.GroupAckInfo;

import java.util.Locale;

/**
 * This is the response object for any message that is sent to the taldeRa device and it returns certain metrics regarding the delivery of a packet
 *
 *
 */
public final class GTSendMessageResponse extends GTResponse {

    /**
     * Package-private fields are set by the parser. Until then quality is UNKNOWN, vswr is 0.0 and
     * busyResponse is false.
     */
    AntennaQuality antennaQuality = AntennaQuality.UNKNOWN;
    double vswr;
    /**
     * Stays 0 until setResendId is called.
     */
    int resendId;
    boolean busyResponse;

    private GroupAckInfo groupAckInfo;

    /**
     * Empty constructor
     */
    GTSendMessageResponse() {
        super();
    }

    /**
     * This returns the quality of the antenna for the taldeRa
     *
     * @return AntennaQuality
     * @see AntennaQuality
     */
    public AntennaQuality getAntennaQuality() {
        return antennaQuality;
    }

    /**
     * This returns the group ack info of the response
     *
     * @return GroupAckInfo
     * @see GroupAckInfo
     */
    public GroupAckInfo getGroupAckInfo() {
        return groupAckInfo;
    }

    /**
     * This returns the resend id used for messaging
     *
     * @return int
     */
    public int getResendId() {
        return resendId;
    }

    /**
     * This returns the antenna's VSWR
     *
     * @return double
     */
    public double getVSWR() {
        return vswr;
    }

    /**
     * Returns if taldeRa is busy
     *
     * @return boolean
     */
    public boolean isBusyResponse() {
        return busyResponse;
    }

    public void setGroupAckInfo(GroupAckInfo groupAckInfo) {
        this.groupAckInfo = groupAckInfo;
    }

    public void setResendId(int resendId) {
        this.resendId = resendId;
    }

    @Override
    public String toString() {
        // Only antenna quality is added to the base text. vswr, resendId, busy state and group ack
        // info never appear in it.
        StringBuilder builder = new StringBuilder(super.toString());

        if (antennaQuality != AntennaQuality.UNKNOWN) {
            builder.append(String.format(Locale.US, "Antenna Quality: %s ", antennaQuality.toString()));
        }

        return builder.toString();
    }
}

/*
 * Holds a single map location (coordinates, type, name, timestamp, accuracy and location-sharing
 * settings) and converts it to and from TLV sections. Unlike the message classes it is not a
 * GTBaseMessageData. It implements GTMessageDataProtocol directly and is nested as a payload by
 * wrappers such as GTLocationOnlyMessageData, which calls serializeToBytes on send and the TLV
 * constructor on receive. Optional fields are written only when they are non-zero or true, and the
 * reader leaves absent fields at their Java defaults.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.EndianUtils;

import java.util.ArrayList;

public class GTLocationMessageData implements GTMessageDataProtocol {
    protected short accuracyInMeters;
    protected long id;
    protected double latitude;
    protected double longitude;
    protected int gpsTimestamp;
    protected int locationType;
    protected String name;
    protected int sharingDurationIndex;
    protected int sharingFrequencyIndex;
    /**
     * This flag is emitted only when true, and it is read back from
     * TLV_TYPE_PERIODICALLY_AUTO_SHARED_LOCATION.
     */
    private boolean firstPeriodicallySharedLocation;

    /**
     * The ID, accuracy, sharing indices and periodic flag start at zero or false here and are set
     * later through the setters.
     */
    public GTLocationMessageData(int locationType, double latitude, double longitude, int gpsTimestamp, String name) {
        this.locationType = locationType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsTimestamp = gpsTimestamp;
        this.name = name;
    }

    /**
     * Every section is decoded in its own try block, so a malformed section is logged and skipped
     * while the remaining sections are still applied. Unknown types are ignored, and a repeated
     * type overwrites the earlier value.
     */
    public GTLocationMessageData(ArrayList<TLVSection> tlvSections) {
        for (TLVSection tlvSection : tlvSections) {
            try {

                if (tlvSection.getType() == TLVTypes.TLV_TYPE_ID) {
                    this.id = EndianUtils.bytesToLong(tlvSection.getValue());

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_NAME) {
                    this.name = new String(tlvSection.getValue());

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_LATITUDE) {
                    this.latitude = EndianUtils.bytesToDouble(tlvSection.getValue());

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_LONGITUDE) {
                    this.longitude = EndianUtils.bytesToDouble(tlvSection.getValue());

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_GPS_TIMESTAMP) {
                    this.gpsTimestamp = EndianUtils.bytesToInteger(tlvSection.getValue());

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_TYPE) {
                    // The location type travels as decimal text rather than binary, for example 3
                    // is sent as the characters "3", so a non-numeric value throws
                    // NumberFormatException, which the catch below logs.
                    this.locationType = Integer.parseInt(new String(tlvSection.getValue()));

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_SHARING_FREQUENCY) {
                    this.sharingFrequencyIndex = EndianUtils.bytesToInteger(tlvSection.getValue());

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_DURATION_FREQUENCY) {
                    this.sharingDurationIndex = EndianUtils.bytesToInteger(tlvSection.getValue());

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_PERIODICALLY_AUTO_SHARED_LOCATION) {
                    this.firstPeriodicallySharedLocation = EndianUtils.bytesToBoolean(tlvSection.getValue());

                } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_ACCURACY) {
                    this.accuracyInMeters = EndianUtils.bytesToShort(tlvSection.getValue());
                }

            } catch (Exception e) {
                Logger.w(e);
            }
        }
    }

    public short getAccuracyInMeters() {
        return accuracyInMeters;
    }

    public int getGpsTimestamp() {
        return gpsTimestamp;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLocationType() {
        return locationType;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getSharingDurationIndex() {
        return sharingDurationIndex;
    }

    public int getSharingFrequencyIndex() {
        return sharingFrequencyIndex;
    }

    /**
     * Name, latitude, longitude and type are always emitted, except that a null name is omitted.
     * The other fields are sent only when non-zero or true. Because an absent section decodes to 0
     * or false, skipping those values loses nothing on a round trip through the TLV constructor.
     */
    @Override
    public ArrayList<TLVSection> getTLVSections() {
        ArrayList<TLVSection> tlvSections = new ArrayList<>();
        if (this.name != null) {
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_NAME, this.name));
        }
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_LATITUDE, EndianUtils.doubleToBigEndianBytes(this.latitude)));
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_LONGITUDE, EndianUtils.doubleToBigEndianBytes(this.longitude)));
        tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_TYPE, Integer.toString(this.locationType)));
        if (gpsTimestamp != 0) tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_GPS_TIMESTAMP, EndianUtils.integerToBigEndianBytes(this
                .gpsTimestamp)));
        if (id != 0) tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ID, EndianUtils.longToBigEndianBytes(this.id)));
        // Both sharing indices are written as a single byte each.
        if (sharingFrequencyIndex != 0) tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_SHARING_FREQUENCY, EndianUtils
                .integerToBigEndianBytes(this.sharingFrequencyIndex, 1)));
        if (sharingDurationIndex != 0) tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_DURATION_FREQUENCY, EndianUtils
                .integerToBigEndianBytes(this.sharingDurationIndex, 1)));
        if (firstPeriodicallySharedLocation)
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PERIODICALLY_AUTO_SHARED_LOCATION, EndianUtils.boolToBigEndian
                    (firstPeriodicallySharedLocation)));
        if (accuracyInMeters != 0) tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_ACCURACY, EndianUtils.shortToBigEndianBytes
                (accuracyInMeters)));
        return tlvSections;
    }

    public boolean isAFirstPeriodicallySharedLocation() {
        return this.firstPeriodicallySharedLocation;
    }

    /**
     * Flattens the sections from getTLVSections into one byte array, the form that outer messages
     * embed as a section value.
     */
    @Override
    public byte[] serializeToBytes() {
        return TLVSection.tlvSectionsToData(getTLVSections());
    }

    public void setAccuracyInMeters(short accuracyInMeters) {
        this.accuracyInMeters = accuracyInMeters;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsAFirstPeriodicallySharedLocation(boolean firstPeriodicallySharedLocation) {
        this.firstPeriodicallySharedLocation = firstPeriodicallySharedLocation;
    }

    public void setSharingDurationIndex(int sharingDurationIndex) {
        this.sharingDurationIndex = sharingDurationIndex;
    }

    public void setSharingFrequencyIndex(int sharingFrequencyIndex) {
        this.sharingFrequencyIndex = sharingFrequencyIndex;
    }
}

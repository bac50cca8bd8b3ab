/*
 * Wraps exactly one map payload in a message: a point location, a perimeter, a route, a circle or
 * a square. Each typed constructor stores its payload in the matching inherited field and sets a
 * message type. The TLV constructor restores the first payload it finds from the nested bytes.
 * buildTLVSections appends each non-null payload as its own section after the base sections.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTLocationOnlyMessageData extends GTBaseMessageData {

    /**
     * The circle, location, perimeter, route and square constructors each fill only their own
     * payload field and set the matching message type, leaving the other four payload fields
     * unset.
     */
    public GTLocationOnlyMessageData(GTCircleShapeMessageData circleShapeMessageData) throws GTDataMissingException {
        super();
        this.circleShapeMessageData = circleShapeMessageData;
        messageType = GTMessageDataType.kMessageTypeCircleOnly;
    }

    public GTLocationOnlyMessageData(GTLocationMessageData locationMessageData) throws GTDataMissingException {
        super();
        this.locationMessageData = locationMessageData;
        messageType = GTMessageDataType.kMessageTypeLocationOnly;
    }

    public GTLocationOnlyMessageData(GTPerimeterMessageData perimeterMessageData) throws GTDataMissingException {
        super();
        this.perimeterMessageData = perimeterMessageData;
        messageType = GTMessageDataType.kMessageTypeMapPerimeterOnly;
    }

    public GTLocationOnlyMessageData(GTRouteMessageData routeMessageData) throws GTDataMissingException {
        super();
        this.routeMessageData = routeMessageData;
        messageType = GTMessageDataType.kMessageTypeMapRouteOnly;
    }

    public GTLocationOnlyMessageData(GTSquareShapeMessageData squareShapeMessageData) throws GTDataMissingException {
        super();
        this.squareShapeMessageData = squareShapeMessageData;
        messageType = GTMessageDataType.kMessageTypeSquareOnly;
    }

    /**
     * Only the first section among the five payload types is decoded, and the loop stops there.
     * Nested bytes that fail to parse become an empty section list, so the payload object is still
     * built, with default field values, instead of an exception reaching this constructor.
     */
    public GTLocationOnlyMessageData(ArrayList<TLVSection> tlvSections, GTMessageData messageData) throws GTDataMissingException {
        super(tlvSections, messageData);
        for (TLVSection tlvSection : tlvSections) {
            if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_MESSAGE_DATA) {
                ArrayList<TLVSection> locationMessageDataTLVSections = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
                this.locationMessageData = new GTLocationMessageData(locationMessageDataTLVSections);
                break;
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_PERIMETER_MESSAGE_DATA) {
                ArrayList<TLVSection> perimeterMessageDataTLVSections = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
                this.perimeterMessageData = new GTPerimeterMessageData(perimeterMessageDataTLVSections);
                break;
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_ROUTE_MESSAGE_DATA) {
                ArrayList<TLVSection> routeMessageDataTLVSections = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
                this.routeMessageData = new GTRouteMessageData(routeMessageDataTLVSections);
                break;
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_CIRCLE_SHAPE_MESSAGE_DATA) {
                ArrayList<TLVSection> circleSectionList = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
                this.circleShapeMessageData = new GTCircleShapeMessageData(circleSectionList);
                break;
            } else if (tlvSection.getType() == TLVTypes.TLV_TYPE_SQUARE_SHAPE_MESSAGE_DATA) {
                ArrayList<TLVSection> squareSectionList = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
                this.squareShapeMessageData = new GTSquareShapeMessageData(squareSectionList);
                break;
            }

        }
    }

    /**
     * Each non-null payload becomes one section holding that payload's own serialized TLV bytes.
     * Objects built through the typed constructors set one payload field here, so one section is
     * added.
     */
    @Override
    protected ArrayList<TLVSection> buildTLVSections() {
        ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
        if (this.locationMessageData != null) {
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_MESSAGE_DATA, this.locationMessageData.serializeToBytes()));
        }
        if (this.perimeterMessageData != null) {
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PERIMETER_MESSAGE_DATA, this.perimeterMessageData.serializeToBytes()));
        }
        if (this.routeMessageData != null) {
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ROUTE_MESSAGE_DATA, this.routeMessageData.serializeToBytes()));
        }
        if (this.circleShapeMessageData != null) {
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_CIRCLE_SHAPE_MESSAGE_DATA, this.circleShapeMessageData.serializeToBytes()));
        }
        if (this.squareShapeMessageData != null) {
            tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_SQUARE_SHAPE_MESSAGE_DATA, this.squareShapeMessageData.serializeToBytes()));
        }
        return tlvSections;
    }

    /**
     * Returns null when the message carries a perimeter, route or shape rather than a point
     * location.
     */
    @Override
    public GTLocationMessageData getLocationMessageData() {
        return locationMessageData;
    }


}

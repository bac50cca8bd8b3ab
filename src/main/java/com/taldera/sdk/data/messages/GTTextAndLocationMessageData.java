/*
 * A text message with exactly one geographic attachment: a point, circle, perimeter, route or
 * square. Each typed constructor stores its attachment in an inherited field and sets the matching
 * message type. On encode, every non-null attachment is serialized into its own TLV bytes and
 * wrapped as one nested section after the text. On decode, the first nested section found is split
 * back into sub-sections and handed to that shape's TLV constructor.
 */
package com.taldera.sdk.data.messages;

import com.taldera.sdk.data.GTMessageDataType;
import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;

public class GTTextAndLocationMessageData extends GTTextOnlyMessageData {
	
	/**
	 * Each of these constructors runs super(text) first and then overrides the text-only type with
	 * its own, so only the last assignment counts.
	 */
	public GTTextAndLocationMessageData(String text, GTCircleShapeMessageData circleShapeMessageData) throws GTDataMissingException {
		super(text);
		this.circleShapeMessageData = circleShapeMessageData;
		messageType = GTMessageDataType.kMessageTypeTextAndCircle;
	}
	
	public GTTextAndLocationMessageData(String text, GTLocationMessageData locationMessageData) throws GTDataMissingException {
		super(text);
		this.locationMessageData = locationMessageData;
		messageType = GTMessageDataType.kMessageTypeTextAndLocation;
	}
	
	public GTTextAndLocationMessageData(String text, GTPerimeterMessageData perimeterMessageData) throws GTDataMissingException {
		super(text);
		this.perimeterMessageData = perimeterMessageData;
		messageType = GTMessageDataType.kMessageTypeTextAndMapPerimeter;
	}
	
	public GTTextAndLocationMessageData(String text, GTRouteMessageData routeMessageData) throws GTDataMissingException {
		super(text);
		this.routeMessageData = routeMessageData;
		messageType = GTMessageDataType.kMessageTypeTextAndMapRoute;
	}
	
	public GTTextAndLocationMessageData(String text, GTSquareShapeMessageData squareShapeMessageData) throws GTDataMissingException {
		super(text);
		this.squareShapeMessageData = squareShapeMessageData;
		messageType = GTMessageDataType.kMessageTypeTextAndSquare;
	}
	
	/**
	 * GTTextOnlyMessageData has already read the text. This pass looks only at the nested
	 * attachment sections.
	 */
	public GTTextAndLocationMessageData(ArrayList<TLVSection> tlvSections, GTMessageData data) throws GTDataMissingException {
		super(tlvSections, data);
		
		// We iterate even if we have the text set already
		for (TLVSection tlvSection : tlvSections) {
			
			// Stops at the first attachment section in list order, so at most one attachment is
			// restored even if several were encoded. For example, sections [TEXT,
			// PERIMETER_MESSAGE_DATA] rebuild only perimeterMessageData. If the nested bytes parse
			// to an empty list, the attachment object is still created, with every field left at
			// its default.
			if (tlvSection.getType() == TLVTypes.TLV_TYPE_LOCATION_MESSAGE_DATA) {
				ArrayList<TLVSection> subTLVS = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
				this.locationMessageData = new GTLocationMessageData(subTLVS);
				break;
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_PERIMETER_MESSAGE_DATA) {
				ArrayList<TLVSection> subTLVS = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
				this.perimeterMessageData = new GTPerimeterMessageData(subTLVS);
				break;
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_ROUTE_MESSAGE_DATA) {
				ArrayList<TLVSection> subTLVS = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
				this.routeMessageData = new GTRouteMessageData(subTLVS);
				break;
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_CIRCLE_SHAPE_MESSAGE_DATA) {
				ArrayList<TLVSection> subTLVS = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
				this.circleShapeMessageData = new GTCircleShapeMessageData(subTLVS);
				break;
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_SQUARE_SHAPE_MESSAGE_DATA) {
				ArrayList<TLVSection> subTLVS = TLVSection.tlvSectionsFromDataEmptyListIfException(tlvSection.getValue());
				this.squareShapeMessageData = new GTSquareShapeMessageData(subTLVS);
				break;
			}
			
		}
	}
	
	@Override
	protected ArrayList<TLVSection> buildTLVSections() {
		// Attachments are appended in a fixed order: location, perimeter, route, circle, then
		// square. Any null attachment is skipped, so a message built by one typed constructor
		// produces exactly one nested section.
		ArrayList<TLVSection> tlvSections = new ArrayList<>(super.buildTLVSections());
		
		if (null != this.locationMessageData) {
			// Serialize with TLV
			tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_LOCATION_MESSAGE_DATA, this.locationMessageData.serializeToBytes()));
		}
		
		if (null != this.perimeterMessageData) {
			// Serialize with TLV
			tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_PERIMETER_MESSAGE_DATA, this.perimeterMessageData.serializeToBytes()));
		}
		
		if (null != this.routeMessageData) {
			// Serialize with TLV
			tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ROUTE_MESSAGE_DATA, this.routeMessageData.serializeToBytes()));
		}
		
		if (null != this.circleShapeMessageData) {
			// Serialize with TLV
			tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_CIRCLE_SHAPE_MESSAGE_DATA, this.circleShapeMessageData.serializeToBytes()));
		}
		
		if (null != this.squareShapeMessageData) {
			// Serialize with TLV
			tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_SQUARE_SHAPE_MESSAGE_DATA, this.squareShapeMessageData.serializeToBytes()));
		}
		
		return tlvSections;
	}
	
}

/*
 * Describes a titled, colored square-like shape given by two corner locations and a third location
 * named depth, and converts it to and from TLV sections. Each location is its own section holding
 * exactly 16 bytes, a big-endian latitude then longitude. locationToBytes writes those sections
 * and locationFromBytes reads them. getTLVSections emits id, title, corner one, corner two, depth
 * and color in that order. serializeToBytes passes that list to TLVSection.tlvSectionsToData.
 */
package com.taldera.sdk.data.messages;

import android.location.Location;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class GTSquareShapeMessageData implements GTMessageDataProtocol {
	
	private long id;
	private String title;
	private Location cornerOne;
	private Location cornerTwo;
	private Location depth;
	private int color;
	
	public GTSquareShapeMessageData(long id, String title, Location cornerOne, Location cornerTwo, Location depth, int color) {
		this.id = id;
		this.title = title;
		this.cornerOne = cornerOne;
		this.cornerTwo = cornerTwo;
		this.depth = depth;
		this.color = color;
	}
	
	/**
	 * Each recognized type fills one field, and a repeat of that type overwrites it. Unknown types
	 * are skipped, and a missing corner or depth stays null.
	 */
	public GTSquareShapeMessageData(ArrayList<TLVSection> tlvSections) {
		
		for (TLVSection tlvSection : tlvSections) {
			
			if (tlvSection.getType() == TLVTypes.TLV_TYPE_ID) {
				this.id = EndianUtils.bytesToLong(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_SQUARE_SHAPE_TITLE) {
				this.title = new String(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_SQUARE_CORNER_ONE) {
				this.cornerOne = locationFromBytes(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_SQUARE_CORNER_TWO) {
				this.cornerTwo = locationFromBytes(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_SQUARE_DEPTH) {
				this.depth = locationFromBytes(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_SQUARE_SHAPE_COLOR) {
				this.color = EndianUtils.bytesToInteger(tlvSection.getValue());
			}
			
		}
		
	}
	
	/**
	 * Reads only the first 16 bytes, so any extra bytes are ignored. An array shorter than 16
	 * bytes makes getDouble throw BufferUnderflowException.
	 */
	private Location locationFromBytes(byte[] locationBytes) {
		
		Location location = new Location("");
		
		ByteBuffer buffer = ByteBuffer.wrap(locationBytes);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		double lat = buffer.getDouble();
		double lon = buffer.getDouble();
		
		location.setLatitude(lat);
		location.setLongitude(lon);
		
		return location;
	}
	
	private byte[] locationToBytes(Location location) {
		// Always 16 bytes: one latitude double and one longitude double.
		ByteBuffer buffer = ByteBuffer.allocate(2 * 8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putDouble(location.getLatitude());
		buffer.putDouble(location.getLongitude());
		
		return buffer.array();
	}
	
	public int getColor() {
		return color;
	}
	
	public Location getCornerOne() {
		return cornerOne;
	}
	
	public Location getCornerTwo() {
		return cornerTwo;
	}
	
	public Location getDepth() {
		return depth;
	}
	
	public long getId() {
		return id;
	}
	
	@Override
	public ArrayList<TLVSection> getTLVSections() {
		// cornerOne, cornerTwo and depth must be non-null, because locationToBytes reads their
		// coordinates directly.
		ArrayList<TLVSection> tlvSections = new ArrayList<TLVSection>();
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ID, id));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_SQUARE_SHAPE_TITLE, title));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_SQUARE_CORNER_ONE, locationToBytes(cornerOne)));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_SQUARE_CORNER_TWO, locationToBytes(cornerTwo)));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_SQUARE_DEPTH, locationToBytes(depth)));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_SQUARE_SHAPE_COLOR, color));
		
		return tlvSections;
	}
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public byte[] serializeToBytes() {
		return TLVSection.tlvSectionsToData(getTLVSections());
	}
}

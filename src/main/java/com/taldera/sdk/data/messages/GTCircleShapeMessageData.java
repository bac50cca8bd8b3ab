/*
 * Carries a map circle in a mesh message, either built from fields for sending or read from
 * received TLV sections. It is turned back into sections in a fixed order of id, title, centre,
 * radius and color. The centre travels as latitude then longitude, each an eight-byte big-endian
 * double.
 */
package com.taldera.sdk.data.messages;

import android.location.Location;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * A circle on the map. Types are id 38, title 40, centre 41 (one 16-byte location), radius 42
 * (metres, a double) and color 43.
 */
public class GTCircleShapeMessageData implements GTMessageDataProtocol {
	
	private long id;
	private String title;
	private Location center;
	private double radius;
	private int color;
	
	public GTCircleShapeMessageData(long id, String title, Location center, double radius, int color) {
		this.id = id;
		this.title = title;
		this.center = center;
		this.radius = radius;
		this.color = color;
	}
	
	/**
	 * Sections of other types are ignored. A type that appears twice keeps its last value, and a
	 * missing one leaves its field at 0 or null.
	 */
	public GTCircleShapeMessageData(ArrayList<TLVSection> tlvSections) {
		
		for (TLVSection tlvSection : tlvSections) {
			
			if (tlvSection.getType() == TLVTypes.TLV_TYPE_ID) {
				this.id = EndianUtils.bytesToLong(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_CIRCLE_SHAPE_TITLE) {
				this.title = new String(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_CIRCLE_SHAPE_CENTER) {
				this.center = locationFromBytes(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_CIRCLE_SHAPE_RADIUS) {
				this.radius = EndianUtils.bytesToDouble(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_CIRCLE_SHAPE_COLOR) {
				this.color = EndianUtils.bytesToInteger(tlvSection.getValue());
			}
			
		}
		
	}
	
	/**
	 * Reads latitude then longitude as big-endian doubles. A value shorter than 16 bytes throws
	 * BufferUnderflowException, and bytes after the first 16 are ignored.
	 */
	private Location locationFromBytes(byte[] locationBytes) {
		
		Location location = new Location("");
		
		ByteBuffer buffer = ByteBuffer.wrap(locationBytes);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		location.setLatitude(buffer.getDouble());
		location.setLongitude(buffer.getDouble());
		
		return location;
	}
	
	private byte[] locationToBytes(Location location) {
		// Two doubles of 8 bytes each make 16 bytes, the layout locationFromBytes reads back. For
		// example, latitude 51.5 fills bytes 0 to 7 and longitude -0.1 fills bytes 8 to 15.
		ByteBuffer buffer = ByteBuffer.allocate(2 * 8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putDouble(location.getLatitude());
		buffer.putDouble(location.getLongitude());
		
		return buffer.array();
	}
	
	public int getColor() {
		return color;
	}
	
	public Location getCenter() {
		return center;
	}
	
	public double getRadius() {
		return radius;
	}
	
	public long getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * center must be non-null here, since locationToBytes reads its latitude and longitude.
	 */
	@Override
	public ArrayList<TLVSection> getTLVSections() {
		ArrayList<TLVSection> tlvSections = new ArrayList<TLVSection>();
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ID, id));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_CIRCLE_SHAPE_TITLE, title));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_CIRCLE_SHAPE_CENTER, locationToBytes(center)));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_CIRCLE_SHAPE_RADIUS, EndianUtils.doubleToBigEndianBytes(radius)));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_CIRCLE_SHAPE_COLOR, color));
		
		return tlvSections;
	}
	
	@Override
	public byte[] serializeToBytes() {
		return TLVSection.tlvSectionsToData(getTLVSections());
	}
}

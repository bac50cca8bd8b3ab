/*
 * Holds a named, colored path of geographic points and converts it to and from TLV sections. It
 * uses the same layout as GTPerimeterMessageData but with the route type codes. getTLVSections
 * emits id, title, points and color in that order, and serializeToBytes encodes them through
 * TLVSection.tlvSectionsToData. The points share one section as consecutive 16-byte big-endian
 * latitude/longitude pairs.
 */
package com.taldera.sdk.data.messages;

import android.location.Location;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.utils.EndianUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class GTRouteMessageData implements GTMessageDataProtocol {
	
	private long id;
	private String title;
	private List<Location> routePoints;
	private int color;
	
	public GTRouteMessageData(long id, String title, List<Location> routePoints, int color) {
		this.id = id;
		this.title = title;
		this.routePoints = routePoints;
		this.color = color;
	}
	
	/**
	 * Unrecognized types are skipped, later sections of the same type overwrite earlier ones, and
	 * absent fields stay 0 or null. The title bytes are decoded with the platform default charset.
	 */
	public GTRouteMessageData(ArrayList<TLVSection> tlvSections) {
		
		for (TLVSection tlvSection : tlvSections) {
			
			if (tlvSection.getType() == TLVTypes.TLV_TYPE_ID) {
				this.id = EndianUtils.bytesToLong(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_ROUTE_TITLE) {
				this.title = new String(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_ROUTE_POINTS) {
				this.routePoints = pointsFromBytes(tlvSection.getValue());
			} else if (tlvSection.getType() == TLVTypes.TLV_TYPE_ROUTE_COLOR) {
				this.color = EndianUtils.bytesToInteger(tlvSection.getValue());
			}
			
		}
		
	}
	
	/**
	 * Consumes 16 bytes per point until nothing remains. For example, 32 bytes give two points,
	 * and 0 bytes give an empty list. A trailing fragment shorter than 16 bytes makes getDouble
	 * throw BufferUnderflowException.
	 */
	private static List<Location> pointsFromBytes(byte[] pointsBytes) {
		
		List<Location> routePoints = new ArrayList<Location>();
		
		ByteBuffer buffer = ByteBuffer.wrap(pointsBytes);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		while (buffer.hasRemaining()) {
			double lat = buffer.getDouble();
			double lon = buffer.getDouble();
			
			Location location = new Location("");
			location.setLatitude(lat);
			location.setLongitude(lon);
			
			routePoints.add(location);
		}
		
		return routePoints;
	}
	
	private byte[] pointsToBytes(List<Location> routePoints) {
		
		// Allocates 16 bytes per point, written latitude first. A list of five points becomes an
		// 80-byte array, and a null list throws NullPointerException.
		ByteBuffer buffer = ByteBuffer.allocate(routePoints.size() * 2 * 8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		for (Location routePoint : routePoints) {
			buffer.putDouble(routePoint.getLatitude());
			buffer.putDouble(routePoint.getLongitude());
		}
		
		return buffer.array();
	}
	
	public int getColor() {
		return color;
	}
	
	public long getId() {
		return id;
	}
	
	public List<Location> getRoutePoints() {
		return routePoints;
	}
	
	@Override
	public ArrayList<TLVSection> getTLVSections() {
		ArrayList<TLVSection> tlvSections = new ArrayList<TLVSection>();
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ID, id));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ROUTE_TITLE, title));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ROUTE_POINTS, pointsToBytes(routePoints)));
		tlvSections.add(new TLVSection(TLVTypes.TLV_TYPE_ROUTE_COLOR, color));
		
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
